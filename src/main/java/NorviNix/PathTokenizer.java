package NorviNix;

import java.util.Vector;

class PathTokenizer
  {
    private Vector<String> tokens = null;
    private int tokenIndex = 0;


    public void setPath(String value)
      {
        tokens = tokenize(value);
        tokenIndex = 0;
      }

    /**
     * Returns null before setPath and once the tokens run out.
     */
    public String nextToken()
      {
        if (tokens == null || !hasMoreTokens())
          {
            return null;
          }

        return tokens.get(tokenIndex++);
      }


    public boolean hasMoreTokens()
      {
        return (tokens != null && tokenIndex < tokens.size());
      }


    /**
     * True for "$" paths, bracket-quoted names, or an inner dot followed by a name character.
     * "a.b" is true, while "/a.b", ".x" and "a..b" are false.
     */
    public static boolean isExpression(String value)
      {
        if (ByteUtils.isEmpty(value))
          {
            return false;
          }

        if (value.charAt(0) == '$')
          {
            return true;
          }

        if (value.charAt(0) == '/')
          {
            return false;
          }

        if (value.indexOf("['") >= 0 && value.indexOf("']") > 0)
          {
            return true;
          }

        int index = value.indexOf('.');
        if (index > 0 && value.length() > index + 1 && value.charAt(index + 1) != '.' && value.charAt(index + 1) != '/')
          {
            return true;
          }

        return false;
      }


    /**
     * Splits on dots and brackets. "a.b" gives a, b; "a..b" gives a, .., b; "a['x.y'][0]" gives a,
     * x.y, [0]. Quoted names lose their quotes and brackets, while plain indexes keep their
     * brackets.
     */
    private static Vector<String> tokenize(String expression)
      {
        Vector<String> list = new Vector<String>();
        int length = expression.length();
        if (length <= 0)
          return list;

        int position = 0;
        char previous = '0';
        final char QUOTE = '\'';

        for (int i = 0; i < length; i++)
          {
            char ch = expression.charAt(i);
            // Dots and brackets inside quotes do not split, and an unclosed quote is ignored.
            if (ch == QUOTE)
              {
                // skip the quoted text up to the closing quote
                for (int j = i + 1; j < length; j++)
                  if (expression.charAt(j) == QUOTE)
                    {
                      i = j;
                      break;
                    }
              }
            else if (ch == '.')
              {
                // double-dot is a special token
                if (previous == '.')
                  {
                    list.add("..");
                  }
                else
                  {
                    if (i - position > 0)
                      {
                        list.add(ByteUtils.substring(expression, position, i));
                      }
                  }

                position = i + 1;
              }
            else if (ch == '[')
              {
                if (i - position > 0)
                  {
                    list.add(ByteUtils.substring(expression, position, i));
                  }

                position = i;
              }
            else if (ch == ']')
              {
                if (previous == QUOTE)
                  {
                    // Skips the '[' and the opening quote; i - 1 drops the closing quote.
                    position += 2;
                    list.add(ByteUtils.substring(expression, position, i - 1));
                  }
                else
                  {
                    list.add(ByteUtils.substring(expression, position, i + 1));
                  }
                position = i + 1;
              }

            previous = ch;
          }

        // the right side of the expression
        if (position < length)
          {
            list.add(ByteUtils.substring(expression, position));
          }

        return list;
      }


  }
