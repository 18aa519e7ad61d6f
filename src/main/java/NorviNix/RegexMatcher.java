/*
 * Compiles a pattern once from option bits and tests whole strings against it or wraps a matcher
 * for them.
 */
package NorviNix;

import java.util.regex.Pattern;

class RegexMatcher
{
  private Pattern pattern = null;
  private int flags = 0;

  public RegexMatcher(String pat, int options) {
    // Bit 1 wins over bit 2, so DOTALL and MULTILINE are never set together. Bit 4 adds
    // case-insensitivity to either.
    if((options & 1) == 1)
      flags = Pattern.DOTALL;
    else if((options & 2) == 2)
      flags = Pattern.MULTILINE;

    if((options & 4) == 4)
      flags = flags | Pattern.CASE_INSENSITIVE;

    pattern = Pattern.compile(pat, flags);
  }

  public RegexMatcher(String pat) {
    this(pat, 0);
  }

  public boolean matches(String input) {
    return pattern.matcher(input).matches();
  }

  public PatternMatcher matcher(String input) {
    return new PatternMatcher(input, pattern.matcher(input));
  }
}
