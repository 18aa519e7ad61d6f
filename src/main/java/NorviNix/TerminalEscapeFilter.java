package NorviNix;

/**
 * State machine that scans a raw byte stream and strips out terminal escape sequences
 * so that only the remaining content reaches the caller.
 */
class TerminalEscapeFilter {

  private static final byte[] oscTitle0Prefix = new byte[] { ']', '0', ';' };
  private static final byte[] oscTitle2Prefix = new byte[] { ']', '2', ';' };

  private ByteBuilder buffer = new ByteBuilder();
  /**
   * The escape state, buffer and quote flag persist across filter calls. A sequence split between
   * two inputs is still consumed.
   */
  private boolean inEscape = false;
  private int sequenceStart = 0;
  private boolean inQuotes = false;

  /**
   * Process the input data and strip out any escape sequences.
   * @param input The input data.
   * @return The input data with escape sequences filtered out.
   */
  public byte[] filter(byte[] input) {
    ByteBuilder output = new ByteBuilder();

    // Indices are local to this input. If the last call ended inside a sequence, the bytes before
    // that sequence ends are dropped.
    sequenceStart = 0;
    for (int i = 0; i < input.length; i++) {
      if (inEscape) {
        // The buffer holds the bytes after ESC, never ESC itself, which is why patterns such as
        // "[7h" have no ESC.
        buffer.append(input[i]);
        if (processEscapeByte(input[i])) {
          sequenceStart = i + 1;
          setInEscape(false);
        }
      } else {
        // An ESC met while already in a sequence is only buffered, not treated as a new start.
        if (input[i] == 27) { // ESC
          // This copies the plain bytes up to the ESC. For "ab", ESC, "[2Jcd", "ab" is copied now,
          // sequenceStart becomes 6 at 'J', and "cd" is copied at the end.
          output.appendRange(input, sequenceStart, i);
          setInEscape(true);
        }
      }
    }

    // A sequence still open at the end of input holds back the trailing bytes, and nothing after
    // the ESC is emitted.
    if (!inEscape) {
      output.appendRange(input, sequenceStart, input.length);
    }
    return output.toByteArray();
  }

  /**
   * Process a byte from an escape sequence inside the input stream.
   * @param ch The next byte from the input stream.
   * @return True if the byte ends the escape sequence or false otherwise.
   */
  private boolean processEscapeByte(byte ch) {
    String commandName = "";

    // track if we're in an OSC title stream.
    if (ch == '"') {
      // Quotes toggle before any other check, so no byte inside quotes can end the sequence.
      inQuotes = !inQuotes;
    }
    if (inQuotes) {
      // there are no allowed escape sequences inside a quoted string in the OSC Title return.
      return false;
    }

    // an OSC title sequence only ends with BEL; its value is ignored.
    if (buffer.startsWith(oscTitle0Prefix) || buffer.startsWith(oscTitle2Prefix)) {
      if (ch == 7) {
        return true;
      }
      return false;
    }

    // parse the escape buffer to identify it.
    if (ch == 'c') {    // device reset or device code
      if (matchesSequence("c")) {
        commandName = "Reset Device";
      } else if (matchesSequence("[c")) {
        commandName = "Query Device Code";
      } else if (hasValidParams()) {
        commandName = "Report Device Code";
      }
    } else if (ch == 'n') { // device status report
      if (matchesSequence("[5n")) {
        commandName = "Query Device Status";
      }
      if (matchesSequence("[0n")) {
        commandName = "Report Device OK";
      }
      if (matchesSequence("[3n")) {
        commandName = "Report Device Failure";
      }
      if (matchesSequence("[6n")) {
        commandName = "Query Cursor Position";
      }
    } else if (ch == 'R') { // cursor position report
      if (hasValidParams()) {
        commandName = "Report Cursor Position";
      }
    } else if (ch == 'h') { // line wrap on.
      if (matchesSequence("[7h")) {
        commandName = "Enable Line Wrap";
      }
    } else if (ch == 'l') { // line wrap off.
      if (matchesSequence("[7l")) {
        commandName = "Disable Line Wrap";
      }
    } else if (ch == '(') { // font set g0
      if (matchesSequence("(")) {
        commandName = "Font Set G0";
      }
    } else if (ch == ')') { // font set g1
      if (matchesSequence(")")) {
        commandName = "Font Set G1";
      }
    } else if (ch == 'H') { // cursor home
      if (matchesSequence("H")) {
        commandName = "Set Tab";
      } else if (hasValidParams()) {
        commandName = "Cursor Home";
      }
    } else if (ch == 'A') { // Cursor Up
      if (hasValidParams()) {
        commandName = "Cursor Up";
      }
    } else if (ch == 'B') { // Cursor Down
      if (hasValidParams()) {
        commandName = "Cursor Down";
      }
    } else if (ch == 'C') { // Cursor Forward
      if (hasValidParams()) {
        commandName = "Cursor Forward";
      }
    } else if (ch == 'D') { // Cursor backward or scroll down
      if (matchesSequence("D")) {
        commandName = "Scroll Down";
      } else if (hasValidParams()) {
        commandName = "Cursor Backward";
      }
    } else if (ch == 'f') { // Force Cursor Pos
      if (hasValidParams()) {
        commandName = "Force Cursor Position";
      }
    } else if (ch == 's') { // save cursor position
      if (matchesSequence("[s")) {
        commandName = "Save Cursor";
      }
    } else if (ch == 'u') { // unsave cursor position
      if (matchesSequence("[u")) {
        commandName = "Unsave Cursor";
      }
    } else if (ch == '7') { // save cursor attr
      // '7' and '8' end the sequence only when bare. Otherwise they are parameter digits and the
      // sequence stays open.
      if (matchesSequence("7")) {
        commandName = "Save Cursor & Attrs";
      } else {
        return false;
      }
    } else if (ch == '8') { // unsave cursor attr
      if (matchesSequence("8")) {
        commandName = "Restore Cursor & Attrs";
      } else {
        return false;
      }
    } else if (ch == 'r') { // scroll screen
      if (matchesSequence("[r") || hasValidParams()) {
        commandName = "Scroll Screen";
      }
    } else if (ch == 'M') { // Scroll Up
      if (matchesSequence("M")) {
        commandName = "Scroll Up";
      }
    } else if (ch == 'g') { // clear tab
      if (matchesSequence("[g")) {
        commandName = "Clear Tab";
      } else if (matchesSequence("[3g")) {
        commandName = "Clear All Tabs";
      }
    } else if (ch == 'K') { // erase line
      if (matchesSequence("[K")) {
        commandName = "Erase End of Line";
      } else if (matchesSequence("[1K")) {
        commandName = "Erase Start of Line";
      } else if (matchesSequence("[2K")) {
        commandName = "Erase Line";
      }
    } else if (ch == 'J') { // erase screen
      if (matchesSequence("[J")) {
        commandName = "Erase Down";
      } else if (matchesSequence("[1J")) {
        commandName = "Erase Up";
      } else if (matchesSequence("[2J")) {
        commandName = "Erase Screen";
      }
    } else if (ch == 'i') { // print cmds
      if (matchesSequence("[i")) {
        commandName = "Print Screen";
      } else if (matchesSequence("[1i")) {
        commandName = "Print Line";
      } else if (matchesSequence("[4i")) {
        commandName = "Stop Print Log";
      } else if (matchesSequence("[5i")) {
        commandName = "Start Print Log";
      }
    } else if (ch == 'p') { // key assign
      // ends the sequence without a command name.
    } else if (ch == 'm') { // attr cmds
      if (hasValidParams()) {
        commandName = "Set Attribute Mode";
      }
    } else {
      // Digits, ';', '[' and any other unlisted byte keep the sequence open.
      return false;
    }

    // A known final byte with no matching pattern still ends the sequence; only the logged name
    // differs.
    if (commandName.length() == 0) {
      commandName = "Unknown Escape sequence '" + buffer.text() + "'";
    }
    logEscape(commandName);
    return true;
  }

  /**
   * Determine if the escape sequence from the input stream contains the correct parameters for a successful match.
   * @return True if the escape sequences parameters are valid, or false otherwise.
   */
  private boolean hasValidParams() {
    // make sure that the sequence starts with '['
    byte[] bytes = buffer.toByteArray();
    // The current byte is already appended, so the buffer is never empty here. For "[12;5H" the
    // text checked is "12;5".
    if (bytes[0] != '[') {
      return false;
    }

    // ensure there is one or more parameters.
    String params = StringUtil.textOf(bytes, 1, bytes.length-1);
    String paramArray[] = StringUtil.split(params, ";");
    if (paramArray.length <= 0) {
      return false;
    }
    for (int i = 0; i < paramArray.length; i++) {
    }

    return true;
  }

  /**
   * Determine if the current escape sequence matches the provided escape sequence.
   * @param target The escape sequence to match against.
   * @return True if the current escape sequence matches the provided escape sequence or false otherwise.
   */
  private boolean matchesSequence(String target) {
    // The lengths must be exactly equal, so "[c" matches only itself and not "[0c".
    if (buffer.length() != target.length()) {
      return false;
    }

    return StringUtil.equalBytes(buffer.toByteArray(), StringUtil.textBytes(target));
  }

  /**
   * Change to or from escape state, clearing the escape buffer.
   * @param inEscape If true then we are expecting inEscape state and false if we just completed an escape sequence.
   */
  private void setInEscape(boolean inEscape) {
    // The quote flag is cleared both when a sequence starts and when it ends, so an unbalanced
    // quote cannot leak into the next one.
    buffer.clear();
    this.inEscape = inEscape;
    this.inQuotes = false;
  }

  /**
   * Receives a description of the discovered escape sequence; currently does nothing.
   * @param command A description of the command that was identified.
   */
  private void logEscape(String command) {
  }
}
