/*
 * Runs an interactive shell over a channel, with optional terminal allocation and simple
 * expect/response automation. start opens the terminal when enabled and starts the "shell"
 * service; if expectPattern3 or expectText is set, it then waits for events until isDone. Incoming
 * data passes through the optional filter into processOutput. processOutput collects the data in
 * buffer and either answers the first or second pattern with its response or sets the waiting flag
 * from the third pattern or the regex text. readResponse sends the command and steps through its
 * states, reporting ids, errors and results to owner.
 */
package NorviNix;

class ShellChannel extends BaseChannel {
    /**
     * These defaults match resetState: a PTY is requested at 80 columns by 24 rows.
     */
    private boolean ptyEnabled = true;
    private boolean useAgentForward = false;
    private int columns = 80;
    private int rows = 24;
    private byte[] ptyModes;
    /**
     * Patterns 1 and 2 are each paired with the response of the same number; pattern 3 has no
     * response and only drives the waiting flag.
     */
    private byte[] expectPattern1;
    private byte[] response1;
    private byte[] expectPattern2;
    private byte[] response2;
    private byte[] expectPattern3;
    private String terminalType;
    private String expectText;
    /**
     * Collects output for matching; copyFrom makes channels share this same object.
     */
    private ByteBuilder buffer;
    private TerminalEscapeFilter listener;

    public ShellChannel(final String name) {
        super(name);
        ptyModes = BaseClient.EMPTY;
        expectPattern1 = BaseClient.EMPTY;
        response1 = BaseClient.EMPTY;
        expectPattern2 = BaseClient.EMPTY;
        response2 = BaseClient.EMPTY;
        expectPattern3 = BaseClient.EMPTY;
        terminalType = "vt100";
        expectText = "";
        buffer = new ByteBuilder();
        listener = null;
    }

    public void setPtyEnabled(final boolean ptyEnabled) {
        this.ptyEnabled = ptyEnabled;
    }

    public void setUseAgentForward(final boolean useAgentForward) {
        this.useAgentForward = useAgentForward;
    }

    public void setColumns(final int columns) {
        this.columns = columns;
    }

    public void setRows(final int rows) {
        this.rows = rows;
    }

    public void setPtyModes(final byte[] ptyModes) {
        this.ptyModes = ptyModes;
    }

    public void setExpectPattern1(final byte[] expectPattern1) {
        this.expectPattern1 = expectPattern1;
    }

    public void setResponse1(final byte[] response1) {
        this.response1 = response1;
    }

    public void setExpectPattern2(final byte[] expectPattern2) {
        this.expectPattern2 = expectPattern2;
    }

    public void setResponse2(final byte[] response2) {
        this.response2 = response2;
    }

    public void setExpectPattern3(final byte[] expectPattern3) {
        this.expectPattern3 = expectPattern3;
    }

    public void setTerminalType(final String terminalType) {
        this.terminalType = terminalType;
    }

    public void setExpectText(final String expectText) {
        this.expectText = expectText;
    }

    public boolean isPtyEnabled() {
        return ptyEnabled;
    }

    public boolean isUseAgentForward() {
        return useAgentForward;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public byte[] getPtyModes() {
        return ptyModes;
    }

    public byte[] getExpectPattern1() {
        return expectPattern1;
    }

    public byte[] getResponse1() {
        return response1;
    }

    public byte[] getExpectPattern2() {
        return expectPattern2;
    }

    public byte[] getResponse2() {
        return response2;
    }

    public byte[] getExpectPattern3() {
        return expectPattern3;
    }

    public String getTerminalType() {
        return terminalType;
    }

    public String getExpectText() {
        return expectText;
    }

    public ByteBuilder getBuffer() {
        return buffer;
    }

    public void setListener(final TerminalEscapeFilter listener) {
        this.listener = listener;
    }

    public TerminalEscapeFilter getListener() {
        return listener;
    }

    /**
     * Restores the constructor defaults but leaves listener in place. The buffer is cleared, not
     * replaced, so a channel sharing it through copyFrom also sees it emptied.
     */
    @Override
    public void resetState() {
        ptyEnabled = true;
        useAgentForward = false;
        columns = 80;
        rows = 24;
        ptyModes = BaseClient.EMPTY;
        expectPattern1 = BaseClient.EMPTY;
        response1 = BaseClient.EMPTY;
        expectPattern2 = BaseClient.EMPTY;
        response2 = BaseClient.EMPTY;
        expectPattern3 = BaseClient.EMPTY;
        terminalType = "vt100";
        expectText = "";
        buffer.clear();
        super.resetState();
    }

    @Override
    public void start(final SftpSession session) {
        super.start(session);
        if (ptyEnabled) {
            session.openTerminal(this, terminalType, columns, rows, useAgentForward, ByteUtils.toText(ptyModes));
        }
        session.startChannelService(this, "shell", null);
        // Same test as in processOutput: without expectPattern3 or expectText nothing is tracked,
        // so start returns right after starting the service.
        if (expectPattern3.length <= 0 && (expectText == null || expectText.length() <= 0)) {
            setWaiting(false);
            getBuffer().clear();
            state = 0;
            return;
        }
        // Blocks on owner events until isDone reports true, then clears the same state as the
        // early return.
        while (!isDone()) {
            owner.waitForEvent();
        }
        setWaiting(false);
        getBuffer().clear();
        state = 0;
    }

    @Override
    public void copyFrom(final Channel2 source) {
        // The cast throws ClassCastException for any other channel type. Arrays and the buffer are
        // assigned by reference, so both channels then share them.
        final ShellChannel other = (ShellChannel)source;
        ptyEnabled = other.ptyEnabled;
        useAgentForward = other.useAgentForward;
        columns = other.columns;
        rows = other.rows;
        ptyModes = other.ptyModes;
        expectPattern1 = other.expectPattern1;
        response1 = other.response1;
        expectPattern2 = other.expectPattern2;
        response2 = other.response2;
        expectPattern3 = other.expectPattern3;
        terminalType = other.terminalType;
        expectText = other.expectText;
        buffer = other.buffer;
        this.listener = other.listener;
        super.copyFrom(source);
    }

    @Override
    public void onIdle() {
        // Only synchronous channels are driven from idle ticks, one readResponse step per tick.
        if (synchronous) {
            readResponse();
        }
    }

    public String readResponse() throws SftpException {
        // states: 0 = idle, 2 = command sent, 3 = finished
        do {
            try {
                if (state != 0) {
                    if (state == 2) {
                        // Without expectPattern3 or expectText there is nothing to wait for, so
                        // the command counts as finished at once.
                        if (expectPattern3.length > 0 || (expectText != null && expectText.length() > 0)) {
                            while (true) {
                                owner.waitForEvent();
                                // A synchronous channel waits for just one event and returns,
                                // checking again on the next call; an asynchronous one keeps
                                // waiting until isDone.
                                if (synchronous || isDone()) {
                                    break;
                                }
                            }
                            if (isDone()) {
                                state = 3;
                            }
                        }
                        else {
                            state = 3;
                        }
                    }
                }
                else if (!ByteUtils.isEmpty(getCommand())) {
                    // A synchronous call takes a new request id from owner, and results, errors
                    // and output are reported under that id.
                    if (synchronous) {
                        response = owner.takeNextId();
                    }
                    final byte[] bytes = ByteUtils.toBytes(getCommand());
                    sendData(bytes, 0, bytes.length);
                    state = 2;
                }
            }
            catch (Exception ex) {
                // Any failure becomes an SftpException, is reported under the current id and ends
                // the command.
                if (ex instanceof SftpException) {
                    error = (SftpException)ex;
                }
                else {
                    error = new SftpException(ex);
                }
                owner.reportError(response, error.getCode(), error.getMessage());
                state = 3;
            }
            if (state == 3) {
                // Synchronous mode reports code 0 and an empty message when no error was recorded,
                // then sends an empty string on the channel.
                if (synchronous) {
                    int code = 0;
                    if (error != null) {
                        code = error.getCode();
                    }
                    String message = "";
                    if (error != null) {
                        message = error.getMessage();
                    }
                    owner.reportResult(response, code, message, getRequestId());
                    sendString("");
                }
                state = 0;
                break;
            }
        } while (!synchronous);
        // An asynchronous call loops until state 3, then throws any recorded error instead of
        // returning.
        if (!synchronous && error != null) {
            throw error;
        }
        return response;
    }

    @Override
    public void emit(final byte[] data) {
        if (owner != null) {
            owner.reportOutput(response, this, data);
        }
    }

    @Override
    public void processOutput(final byte[] data) {
        super.processOutput(data);
        // Expect handling is off unless expectPattern3 or expectText is set, even when patterns 1
        // and 2 are set.
        if (expectPattern3.length <= 0 && (expectText == null || expectText.length() <= 0)) {
            return;
        }
        buffer.append(data);
        // Only one branch runs per chunk, checked in order: pattern 1, then pattern 2, then the
        // waiting check.
        if (matchesPattern(buffer.contents(), expectPattern1)) {
            write(withLineEnding(response1));
        }
        else if (matchesPattern(buffer.contents(), expectPattern2)) {
            write(withLineEnding(response2));
        }
        else {
            setWaiting(matchesPattern(buffer.contents(), expectPattern3) || matchesText(buffer.contents(), expectText));
        }
        buffer.retainTail(data);
    }

    @Override
    public void onData(final PacketBuffer packet) {
        final byte[] payload = packet.readSizedBytes();
        // The filter, when set, sees the payload before processOutput does.
        processOutput((listener != null) ? listener.filter(payload) : payload);
    }

    @Override
    public void onExtendedData(final PacketBuffer packet) {
        final int dataType = packet.readInt();
        // Type 1 is stderr in the SSH connection protocol. It goes straight to emit, so it
        // bypasses processOutput and expect matching. Other types are reported as error 304
        // without reading their payload.
        if (dataType == 1) {
            final byte[] payload = packet.readSizedBytes();
            emit((listener != null) ? listener.filter(payload) : payload);
        }
        else {
            owner.reportError(response, 304, "Unexpected channel extended data type: " + dataType + ".");
        }
    }

    private byte[] withLineEnding(final byte[] data) {
        final String text = ByteUtils.toText(data);
        // Example: "yes" gets the line ending added, while text that already ends with it is sent
        // unchanged.
        return ByteUtils.toBytes(text.endsWith(getLineEnding()) ? text : (text + getLineEnding()));
    }

    private boolean matchesPattern(final byte[] data, final byte[] pattern) {
        // An empty pattern never matches, so an unset pattern turns its branch off.
        if (pattern.length <= 0) {
            return false;
        }
        boolean containsPattern = ByteBuilder.containsPattern(data, pattern);
        if (!containsPattern) {
            // retry without trailing spaces
            int length;
            // Counts back past trailing spaces (byte 32). The retry runs only when at least one
            // space was dropped and something remains, so all-space data is not retried.
            for (length = data.length; length > 0 && data[length - 1] == 32; --length) {}
            if (length > 0 && length < data.length) {
                final byte[] trimmed = new byte[length];
                System.arraycopy(data, 0, trimmed, 0, length);
                containsPattern = ByteBuilder.containsPattern(trimmed, pattern);
            }
        }
        return containsPattern;
    }

    private boolean matchesText(final byte[] data, final String pattern) {
        // Null or empty text never matches; otherwise the whole buffer is converted to text and
        // tested with RegexMatcher.
        return pattern != null && pattern.length() > 0 && new RegexMatcher(pattern, 2).matches(ByteUtils.toText(data));
    }
}
