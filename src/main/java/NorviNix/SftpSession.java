/*
 * Wraps an SSH client session that carries four kinds of session channel (shell, exec, SCP and
 * SFTP); the integer channelType chooses which kind the command methods may use. String
 * configuration keys in handleConfig either get or set settings on the matching template channel,
 * or start commands. Each command checks channelType and then calls runOperation, which connects
 * when needed and dispatches on an operation code under the shared lock. When an operation returns
 * an id, runOperation records it in pendingOperations. Channel traffic from the base client is
 * forwarded to the channel objects, and channel reports are relayed to an optional
 * SftpEventListener2. Completion callbacks remove the matching pending entry, and shutdown waits
 * for that after cancelling everything still pending.
 */
package NorviNix;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Besides extending the SSH client, the session receives the channels' callbacks through
 * ChannelCallbacks and passes them on to its listener.
 */
public class SftpSession extends SshClient implements ChannelCallbacks
{
    /**
     * Set by closeChannel when channelType is 2; once it is true, later SCP close calls return at
     * once, and resetFields reports it.
     */
    private boolean closing                       = false;
    /**
     * Keeps a second concurrent SFTP close from starting another disconnect; it is set under the
     * lock and cleared once super.disconnect returns.
     */
    private boolean shutdownRequested             = false;
    /**
     * Channel kind in use, with the codes named by channelTypeName: 0 shell, 1 exec, 2 SCP, 3
     * SFTP; it starts as 3, so SFTP commands work before anything is set.
     */
    private int     channelType                   = 3;
    private String  ignoreDirChanges              = "";
    private PacketReassembler     pendingInput       = new PacketReassembler();
    private PacketReassembler     pendingOutput2     = new PacketReassembler();
    /**
     * Maps an operation id to the OperationInfo that pairs it with its channel; runOperation adds
     * entries and the completion callbacks at the end of the class remove them.
     */
    private Hashtable pendingOperations    = new Hashtable(); // currently pending operations
    /**
     * The counter only ever grows within one instance, so ids stay distinct for that session.
     */
    private int                   sequence               = 0; // used to build unique operation IDs

    /**
     * The four template channels opened by the constructor; synchronous operations run on them,
     * and asynchronous ones copy their settings into a fresh channel.
     */
    private ShellChannel          shellChannel           = null;
    private execChannelType             execChannel            = null;
    private ScpChannel            scpChannel             = null;
    private SftpChannel           sftpChannel            = null;
    /**
     * Holds the answer of the last directory check (operation 16).
     */
    private boolean               sftpFlag               = false;
    /**
     * Filled by operation 17 and sent back by operations 18 and 19; isGcmIncoming refuses to run
     * while it is null.
     */
    private SftpFileAttributes    fileAttributes         = null;
    /**
     * Collects directory entries from dirListingCallback; it is emptied when the directory changes
     * and before each listing starts.
     */
    private Vector                entries                = new Vector();
    /**
     * Names to leave out of listings, set through the IgnoreEntries key; the default empty array
     * drops nothing.
     */
    private String[]              ignoreEntries          = new String[0];

    /**
     * Only set when the first constructor argument implements SftpEventListener2; while it is null
     * every relayed callback is dropped.
     */
    private SftpEventListener2           listener               = null;

    public SftpSession(Object o1, Object o2)
    {
        // The base constructor runs first, so the channel table and next channel id are in place
        // before openChannel uses them.
        super(o1, o2);
        if (o1 instanceof SftpEventListener2) listener = (SftpEventListener2)o1;
        // Types 0 to 3 are opened in order, so each template takes the next free channel id and is
        // registered in channelMap by openChannel.
        shellChannel           = (ShellChannel)openChannel(0);
        execChannel            = (execChannelType)openChannel(1);
        scpChannel             = (ScpChannel)openChannel(2);
        sftpChannel            = (SftpChannel)openChannel(3);
    }

    /**
     * Changes no field; it only returns the closing flag set by an SCP close.
     */
    public boolean resetFields(){
        return closing;
    }

    @Override
    public String nextOperationId(){
        ++sequence;
        return hashCode() + "." + sequence;
    }

    @Override
    public void reset()
    {
        // The base session is reset before the four template channels, each of which is reset in
        // turn.
        super.reset();
        shellChannel.resetChannel();
        execChannel.resetChannel();
        scpChannel.resetChannel();
        sftpChannel.resetChannel();
    }

    @Override
    protected String handleConfig(ConfigAccessor ca)
    {
        if (ca.isKey("ShellPrompt"))
        {
            // The prompt is stored as bytes on the shell channel and converted to and from a
            // string through StringUtil.
            if (ca.isGet()) return StringUtil.bytesToString(shellChannel.getShellPrompt());
            else shellChannel.setShellPrompt(StringUtil.stringToBytes(ca.stringValue()));
        }
        else
            if (ca.isKey("ShellPromptExpression"))
            {
                if (ca.isGet()) return shellChannel.getShellPromptExpression();
                else shellChannel.setShellPromptExpression(ca.stringValue());
            }
        else
            if (ca.isKey("UseTerminal"))
            {
                if (ca.isGet()) return ""+shellChannel.isUseTerminal();
                else shellChannel.setUseTerminal(ca.boolValue());
            }
        else
            if (ca.isKey("TerminalType"))
            {
                if (ca.isGet()) return shellChannel.getTerminalType();
                else shellChannel.setTerminalType(ca.textValue());
            }
        else
            if (ca.isKey("ExtraUserPrompt"))
            {
                if (ca.isGet()) return StringUtil.bytesToString(shellChannel.getExtraUserPrompt());
                else shellChannel.setExtraUserPrompt(StringUtil.stringToBytes(ca.stringValue()));
            }
        else
            if (ca.isKey("ExtraUser"))
            {
                if (ca.isGet()) return StringUtil.bytesToString(shellChannel.getExtraUser());
                else shellChannel.setExtraUser(StringUtil.stringToBytes(ca.stringValue()));
            }
        else
            if (ca.isKey("ExtraPasswordPrompt"))
            {
                if (ca.isGet()) return StringUtil.bytesToString(shellChannel.getExtraPasswordPrompt());
                else shellChannel.setExtraPasswordPrompt(StringUtil.stringToBytes(ca.stringValue()));
            }
        else
            if (ca.isKey("ExtraPassword"))
            {
                if (ca.isGet()) return StringUtil.bytesToString(shellChannel.getExtraPassword());
                else shellChannel.setExtraPassword(StringUtil.stringToBytes(ca.stringValue()));
            }
        else
            if (ca.isKey("UpdateTerminalSize") && ca.isGet())
            {
                // Resizing is only attempted while a terminal is in use; the session is attached
                // first so that updateTerminalSize has a channel bound to this session.
                if (shellChannel.isUseTerminal())
                {
                    if (!shellChannel.hasSession()) shellChannel.setSession(this);
                    updateTerminalSize(shellChannel, shellChannel.getTerminalWidth(), shellChannel.getTerminalHeight(), shellChannel.isTerminalUsePixel());
                }
            }
        else
            if (ca.isKey("StripANSI"))
            {
                // The flag is the presence of a filter object: True installs a new
                // TerminalEscapeFilter on each set, and False removes it.
                if (ca.isGet()) return (shellChannel.getAnsiFilter() != null) ? "True" : "False";
                else if (ca.boolValue()) shellChannel.setAnsiFilter(new TerminalEscapeFilter());
                else shellChannel.setAnsiFilter((TerminalEscapeFilter)null);
            }
        else
            if (ca.isKey("CommandEOL"))
            {
                // Set for either the ShellChannel or execChannel, depending on ChannelType
                CommandChannel channel =
                    (channelType == 0) ? (CommandChannel)shellChannel : (CommandChannel)execChannel;

                // A channelType of 0 uses the shell channel; any other value, including SCP or
                // SFTP, reads or writes the exec channel's setting.
                if (ca.isGet()) return channel.getCommandEol();
                else channel.setCommandEol(ca.stringValue());
            }
        else
            if (ca.isKey("TerminalModes"))
            {
                // The stored modes are a run of pairs, each a mode byte followed by an int, ended
                // by a zero byte; they are rendered as "mode=value" items joined by commas.
                if (ca.isGet())
                {
                    PacketBuffer pb  = new PacketBuffer(shellChannel.getTerminalModes());
                    StringBuffer   sb  = new StringBuffer();
                    while(true) {
                        // A zero mode byte ends the list, and the text built so far is returned.
                        byte b = pb.readByte();
                        if (b == 0) {
                            return sb.toString();
                        } else {
                            if (sb.length() > 0)
                                sb.append(",");
                            // The byte is printed as a signed Java byte, so mode values above 127
                            // show as negative; Byte.parseByte on the set side accepts that same
                            // -128..127 range.
                            sb.append("" + b + "=" + pb.readInt());
                        }
                    }
                } else {
                    // Parses text such as "5=127,8=0" into mode 5 with int 127, then mode 8 with
                    // int 0, then the closing zero.
                    String[] modes = StringUtil.split(ca.stringValue(), ",", true);
                    PacketBuffer   pb = new PacketBuffer();

                    for(int i = 0; i < modes.length; i++) {
                        String[] fields = StringUtil.split(modes[i], "=", true);
                        // A non-numeric or out-of-range mode, or an entry with no "=value", throws
                        // here. The channel then keeps its old modes, because they are only
                        // replaced after the loop.
                        byte   mode   = Byte.parseByte(fields[0]);
                        // A mode of 0 stops parsing, and later items are ignored; the terminator
                        // is still appended after the loop.
                        if (mode == 0) {
                            break;
                        } else {
                            pb.appendByte(mode);
                            pb.appendInt(Integer.parseInt(fields[1]));
                        }
                    }
                    // Closes the list with the zero terminator, so the get side knows where to
                    // stop reading.
                    pb.appendByteInt(0);

                    shellChannel.setTerminalModes(pb.toArray());
                    // Returns from inside this branch rather than reaching the shared empty-string
                    // return.
                    return "";
                }
            }
        else
            if (ca.isKey("EncodedTerminalModes"))
            {
                // Gets or sets the encoded mode bytes directly as a string, with no parsing or
                // validation.
                if (ca.isGet()) return StringUtil.bytesToString(shellChannel.getTerminalModes());
                else shellChannel.setTerminalModes(StringUtil.stringToBytes(ca.stringValue()));
            }
        else
            if (ca.isKey("TerminalWidth"))
            {
                if (ca.isGet()) return ""+shellChannel.getTerminalWidth();
                else shellChannel.setTerminalWidth(ca.intValue());
            }
        else
            if (ca.isKey("TerminalHeight"))
            {
                if (ca.isGet()) return ""+shellChannel.getTerminalHeight();
                else shellChannel.setTerminalHeight(ca.intValue());
            }
        else
            if (ca.isKey("TerminalUsePixel"))
            {
                if (ca.isGet()) return ""+shellChannel.isTerminalUsePixel();
                else shellChannel.setTerminalUsePixel(ca.boolValue());
            }
        else
            if (ca.isKey("StdInFile") && !ca.isGet())
            {
                ((channelType == 0) ?
                    (CommandChannel)shellChannel : (CommandChannel)execChannel).setStdInFile(ca.stringValue());
            }
        else
            if (ca.isKey("CommandHasExited") && ca.isGet())
            {
                // Always reports on the exec channel, whatever channelType is.
                return ""+execChannel.hasExited();
            }
        else
            if (ca.isKey("CloseStdIn"))
            {
                // The finally block makes processPending run even when closeStdIn throws; the
                // exception still propagates afterwards. The key acts the same on get and set.
                try                       { execChannel.closeStdIn(); }
                finally { processPending(); }
            }
        else
            if (ca.isKey("RecursiveMode"))
            {
                // This key and the three below configure the SCP template channel only.
                if (ca.isGet()) return ""+scpChannel.isRecursive();
                else scpChannel.setRecursive(ca.boolValue());
            }
        else
            if (ca.isKey("DirectoryPermissions"))
            {
                if (ca.isGet()) return scpChannel.getDirectoryPermissions();
                else scpChannel.setDirectoryPermissions(ca.stringValue());
            }
        else
            if (ca.isKey("IgnoreWarning"))
            {
                if (ca.isGet()) return ""+scpChannel.isIgnoreWarning();
                else scpChannel.setIgnoreWarning(ca.boolValue());
            }
        else
            if (ca.isKey("ServerResponseWindow"))
            {
                if (ca.isGet()) return ""+scpChannel.getServerResponseWindow();
                else scpChannel.setServerResponseWindow(ca.intValue());
            }
        else
            if (ca.isKey("LastModifiedTime") && ca.isGet())
            {
                // Read-only; a set of this key falls through to the base class.
                return scpChannel.getLastModifiedTime();
            }
        else
            if (ca.isKey("LastAccessedTime") && ca.isGet())
            {
                return scpChannel.getLastAccessedTime();
            }
        else
            if (ca.isKey("PreserveFileTime"))
            {
                // For a get with channelType 2 or 3, the value is returned from this block. For a
                // get on any other type, control runs on through the setter tests, which both
                // fail, so an empty string is returned.
                if (ca.isGet()) {
                    if (channelType == 2)
                        return ""+scpChannel.isPreserveFileTime();
                    if (channelType == 3)
                        return ""+sftpChannel.isPreserveFileTime();
                }
                // A set with channelType 0 or 1 is silently ignored.
                if (channelType == 2)
                    scpChannel.setPreserveFileTime(ca.boolValue());
                if (channelType == 3)
                    sftpChannel.setPreserveFileTime(ca.boolValue());
                }
        else
            if (ca.isKey("FileTimeFormat"))
            {
                // From here down to MaxFileData and beyond, the keys act on the SFTP template
                // channel regardless of channelType.
                if (ca.isGet()) return sftpChannel.getFileTimeFormat();
                else sftpChannel.setFileTimeFormat(ca.textValue());
            }
        else
            if (ca.isKey("TransferMode"))
            {
                if (ca.isGet()) return ""+sftpChannel.getTransferMode();
                else sftpChannel.setTransferMode(ca.intValue());
            }
        else
            if (ca.isKey("DisableRealPath"))
            {
                // Stored inverted: setting DisableRealPath to True turns real-path resolution off
                // on the channel, and a get negates it back.
                if (ca.isGet()) return ""+!sftpChannel.isRealPathEnabled();
                else sftpChannel.setRealPathEnabled(!ca.boolValue());
            }
        else
            if (ca.isKey("MaxFileData"))
            {
                if (ca.isGet()) return ""+sftpChannel.getMaxFileData();
                else sftpChannel.setMaxFileData(ca.intValue());
            }
        else
            if (ca.isKey("ProtocolVersion"))
            {
                if (ca.isGet()) return ""+sftpChannel.getProtocolVersion();
                else sftpChannel.setProtocolVersion(ca.intValue());
            }
        else
            if (ca.isKey("IgnoreFileMaskCasing"))
            {
                if (ca.isGet()) return ""+sftpChannel.isIgnoreFileMaskCasing();
                else sftpChannel.setIgnoreFileMaskCasing(ca.boolValue());
            }
        else
            if (ca.isKey("TransferredDataLimit"))
            {
                if (ca.isGet()) return ""+sftpChannel.getTransferredDataLimit();
                else sftpChannel.setTransferredDataLimit(ca.longValue());
            }
        else
            if (ca.isKey("ResetRemotePath"))
            {
                // The get returns the current remote path, while the set calls resetRemotePath
                // with the given value.
                if (ca.isGet()) return sftpChannel.getRemotePath();
                else sftpChannel.resetRemotePath(ca.stringValue());
            }
        else
            if (ca.isKey("LocalEOL"))
            {
                if (ca.isGet()) return ""+sftpChannel.getLocalEol();
                else sftpChannel.setLocalEol(ca.textValue());
            }
        else
            if (ca.isKey("ServerEOL"))
            {
                if (ca.isGet()) return ""+sftpChannel.getServerEol();
                else sftpChannel.setServerEol(ca.textValue());
            }
        else
            if (ca.isKey("RealTimeUpload"))
            {
                if (ca.isGet()) return ""+sftpChannel.isRealTimeUpload();
                else sftpChannel.setRealTimeUpload(ca.boolValue());
            }
        else
            if (ca.isKey("RealTimeUploadAgeLimit"))
            {
                if (ca.isGet()) return ""+sftpChannel.getRealTimeUploadAgeLimit();
                else sftpChannel.setRealTimeUploadAgeLimit(ca.intValue());
            }
        else
            if (ca.isKey("IgnoreEntries"))
            {
                if (ca.isGet()) {
                    // The ignore list is stored as an array and joined with commas for a get; a
                    // set tokenizes the value on commas.
                    return StringUtil.join(ignoreEntries, ",");
                } else {
                    ignoreEntries =
                       StringUtil.tokenize(ca.stringValue(), ",", true, false);
                }
            }
        else
            if (ca.isKey("NegotiatedProtocolVersion") && ca.isGet())
            {
                return ""+sftpChannel.getNegotiatedProtocolVersion();
            }
        else
            if (ca.isKey("AllowBackslashInName"))
            {
                if (ca.isGet()) return ""+sftpChannel.isAllowBackslashInName();
                else sftpChannel.setAllowBackslashInName(ca.boolValue());
            }
        else
            if (ca.isKey("ReadLink") && !ca.isGet())
            {
                // A set that returns a result: the value is the path given to readLink, and its
                // answer is handed back as the key's string.
                return sftpChannel.readLink(ca.stringValue(), false);
            }
        else
            if (ca.isKey("MaxOutstandingPackets"))
            {
                if (ca.isGet()) return ""+sftpChannel.getMaxOutstandingPackets();
                else sftpChannel.setMaxOutstandingPackets(ca.intValue());
            }
        else
            if (ca.isKey("FileMaskDelimiter"))
            {
                if (ca.isGet()) return sftpChannel.getFileMaskDelimiter();
                else sftpChannel.setFileMaskDelimiter(ca.textValue());
            }
        else
            if (ca.isKey("GetSymLinkAttrs"))
            {
                // On a set, the channel's attributes are refreshed only when the value actually
                // changes, so setting the same value again does nothing.
                if (ca.isGet()) return ""+sftpChannel.isGetSymLinkAttrs();
                else if (sftpChannel.isGetSymLinkAttrs() != ca.boolValue())
                {
                    sftpChannel.setGetSymLinkAttrs(ca.boolValue());
                    sftpChannel.refreshAttributes();
                }
            } else
            if (ca.isKey("Append") && ca.isGet())
            {
                // A get of Append starts the append operation (code 30) through
                // sendKeepAliveIfDue.
                sendKeepAliveIfDue();
            } else
            if (ca.isKey("CreateFile") && !ca.isGet())
            {
                createFile(ca.stringValue());
            } else
            if (ca.isKey("DeleteFile") && !ca.isGet())
            {
                // A set of DeleteFile passes the path to isGcmCipher, which runs operation 12.
                isGcmCipher(ca.stringValue());
            } else
            if (ca.isKey("Download") && ca.isGet())
            {
                // A get of Download runs processPendingPackets, which downloads over SCP or SFTP
                // depending on channelType.
                processPendingPackets();
            } else
            if (ca.isKey("Execute") && !ca.isGet())
            {
                execute(ca.stringValue());
            } else
            if (ca.isKey("ListDirectory") && ca.isGet())
            {
                // A get of ListDirectory runs isGcmOutgoing, which starts listing operation 24.
                isGcmOutgoing();
            } else
            if (ca.isKey("MakeDirectory") && !ca.isGet())
            {
                makeDirectory(ca.stringValue());
            } else
            if (ca.isKey("RemoveDirectory") && !ca.isGet())
            {
                removeDirectory(ca.stringValue());
            } else
            if (ca.isKey("RenameFile") && !ca.isGet())
            {
                renameFile(ca.stringValue());
            } else
            if (ca.isKey("UpdateFileAttributes") && ca.isGet())
            {
                // A get of UpdateFileAttributes runs isGcmIncoming, which sends the stored
                // fileAttributes with operation 18.
                isGcmIncoming();
            } else
            if (ca.isKey("Upload") && ca.isGet())
            {
                upload();
            } else
            {
                // Keys not handled here, and handled keys used in a direction they do not accept,
                // are passed on to the base class.
                return super.handleConfig(ca);
            }
        // Shared result for every setter and command branch that did not return on its own.
        return "";
    }

    /**
     * Starts an append operation on the SFTP channel.
     */
    public void sendKeepAliveIfDue()
    {
        // Needs an SFTP channelType and runs synchronous operation 30, which asks the channel for
        // getHandleInfo with false and false.
        requireChannelType(3);
        runOperation(30, null);
    }

    /**
     * Creates a file on the remote host.
     *
     * @param path Name of the file to create.
     */
    public void createFile(String path)
    {
        requireChannelType(3);
        // An empty path is rejected with code 1107; a null path fails on the length call.
        if (path.length() == 0) {
            throw new SftpException(1107, "You must set RemoteFile before attempting a download or upload.");
        }
        // Operation 10 stores the path as the channel's target and then calls getRealPath
        // synchronously.
        runOperation(10, path);
    }

    /**
     * Deletes a file on the remote host.
     *
     * @param linkPath Path of the file to delete.
     */
    public void isGcmCipher(String linkPath)
    {
        requireChannelType(3);
        // Unlike createFile, no empty-path check is made here; operation 12 sets the target path
        // and calls getLinkTarget synchronously.
        runOperation(12, linkPath);
    }

    /**
     * Downloads a file from the server.
     */
    public void processPendingPackets()
    {
        // Both SCP (2) and SFTP (3) are accepted; any other channelType throws with code 1039.
        verifyChannelType(2, 3);

        if (channelType == 2) {
            // On SCP, missing settings are reported through logCallback with code 1101, and the
            // method returns without an exception.
            if (scpChannel.getDownloadStream() == null && StringUtil.isNullOrEmpty(scpChannel.getLocalFile())) {
                logCallback(1101, "You must set LocalFile or DownloadStream before attempting to download.");
                return;
            }
            if (StringUtil.isNullOrEmpty(scpChannel.getRemoteFile()) && StringUtil.isNullOrEmpty(scpChannel.getRemotePath())) {
                logCallback(1101, "You must set RemoteFile or RemotePath before attempting a download or upload.");
                return;
            }
            // Operation 5 builds the SCP download command and runs it on the template channel.
            runOperation(5, null);
        } else if (channelType == 3) {
            // On SFTP, a missing RemoteFile throws code 1107 instead of only logging it.
            if (StringUtil.isNullOrEmpty(sftpChannel.getRemoteFile())) {
                throw new SftpException(1107, "You must set RemoteFile before attempting a download or upload.");
            }
            // Operation 26 calls getSpaceInfo on the SFTP channel synchronously.
            runOperation(26, null);
        }
    }

    /**
     * Lists the current remote directory.
     */
    public void isGcmOutgoing() {
        requireChannelType(3);
        // RemotePath is only checked once the SFTP channel has a session; before that, the listing
        // goes ahead, and runOperation attaches the session.
        if (sftpChannel.hasSession()) {
            if (sftpChannel.getRemotePath().length() == 0) throw new SftpException(1106, "You must set RemotePath before attempting to list the directory.");
        }
        // Operation 24 empties entries before the listing starts, so dirListingCallback fills a
        // fresh list.
        runOperation(24, null);
    }

    /**
     * Creates a directory on the remote host.
     *
     * @param directoryPath Name of the directory to create.
     */
    public void makeDirectory(String directoryPath) {
        requireChannelType(3);
        // Operation 20 hands the path to the channel's makeDirectory with async set to false.
        runOperation(20, directoryPath);
    }

    /**
     * Removes a directory on the remote host.
     *
     * @param directoryPath Name of the directory to be removed.
     */
    public void removeDirectory(String directoryPath) {
        requireChannelType(3);
        // Operation 22 hands the path to the channel's removeDirectory with async set to false.
        runOperation(22, directoryPath);
    }

    /**
     * Rename a file on the remote host
     */
    public void renameFile(String destination)
    {
        requireChannelType(3);
        // Operation 14 passes only the destination; the channel's createFile call receives it with
        // async set to false.
        runOperation(14, destination);
    }

    /**
     * Updates the remote file properties for a given file or directory.
      */
    public void isGcmIncoming()
    {
        requireChannelType(3);
        // The attributes must already be set, for example from operation 17; otherwise this throws
        // code 1100 before anything is sent.
        if (fileAttributes == null)
        {
            throw new SftpException(1100, "FileAttributes must be set to a valid value before attempting to update remote file properties.");
        }
        runOperation(18, null);
    }

    /**
     * Uploads a file to the server.
     */
    public void upload()
    {
        // Same channel rules as processPendingPackets: SCP problems are logged with code 1101, and
        // a missing SFTP RemoteFile throws code 1107.
        verifyChannelType(2, 3);
        if (channelType == 2) {
            // On SCP the remote target is checked before the local source, so when both are
            // missing only the remote message is logged.
            if (StringUtil.isNullOrEmpty(scpChannel.getRemoteFile()) && StringUtil.isNullOrEmpty(scpChannel.getRemotePath())) {
                logCallback(1101, "You must set RemoteFile or RemotePath before attempting a download or upload.");
                return;
            }
            if (scpChannel.getUploadStream() == null && StringUtil.isNullOrEmpty(scpChannel.getLocalFile())) {
                logCallback(1101, "You must set LocalFile or DownloadStream before attempting to download.");
                return;
            }
            runOperation(7, null);
        } else if (channelType == 3) {
            if (StringUtil.isNullOrEmpty(sftpChannel.getRemoteFile())) {
               throw new SftpException(1107, "You must set RemoteFile before attempting a download or upload.");
            }
            // Operation 28 calls getHandleInfo with true and async false.
            runOperation(28, null);
        }
    }


    // ************************************************************************
    // SShell & SExec Methods
    // ************************************************************************

    /**
     * Runs the specified command on the server.
     *
     * @param command Command to be run on the server.
     */
    public void execute(String command)
    {
        // Needs the shell (0) or exec (1) channelType; a null or empty command is then ignored
        // without error.
        verifyChannelType(0, 1);
        if (StringUtil.isNullOrEmpty(command)) return;

        // Only the synchronous codes are used here: 1 runs on the template shell channel and 3 on
        // the template exec channel.
        if (channelType == 0) runOperation(1, command);
        if (channelType == 1) runOperation(3, command);
    }

    /**
     * Dispatches one operation code. Odd codes from 2 to 31, and 11 to 31 in general, are the
     * asynchronous twins of the preceding even code. Every branch runs under lock, so two
     * operations never interleave their setup. It returns the id produced by the channel, or an
     * empty string when the branch produces none. That includes shell, exec and SCP synchronous
     * runs and any unknown code, which only triggers the connect.
     */
    private String runOperation(int opCode, Object param0) {
        String    operationId = "";
        Channel2 channel = null;
        synchronized (lock) {
            // Every code except 9 (change directory) connects first when the session is down.
            if (opCode != 9 && !isConnected()) connect(true);
            // Codes 9 to 31 are the SFTP operations; the template SFTP channel is bound to this
            // session once the session is connected.
            if (opCode >= 9 && opCode <= 31) {
                if (!sftpChannel.hasSession() && isConnected()) {
                    sftpChannel.setSession(this); // Set the current session.
                }
            }
            switch (opCode) {
                case 18: {  // SftpClient_UpdateFileAttributes
                        // Sends the stored fileAttributes synchronously; code 19 below sends them
                        // asynchronously.
                        operationId = sftpChannel.setFileInfo(fileAttributes, false);
                        channel = sftpChannel;
                    }
                    break;
                case 19: {  // SftpClient_UpdateFileAttributesAsync
                        operationId = sftpChannel.setFileInfo(fileAttributes, true);
                        channel = sftpChannel;
                    }
                    break;
                case 1: {  // SShell_Execute
                        // Synchronous runs use the template channel itself and leave channel null,
                        // so no pending entry is recorded.
                        ShellChannel shellChannel = this.shellChannel;
                        shellChannel.setCommand((String)param0);
                        if (!shellChannel.hasSession()) shellChannel.setSession(this);
                        shellChannel.sendCommand();
                    }
                    break;
                case 2: {  // SShell_ExecuteAsync
                        // Asynchronous runs open a new channel and copy the template's settings
                        // into it before setting the command, so configuration made through keys
                        // also applies to them.
                        ShellChannel shellChannel = (ShellChannel)openChannel(0);
                        channel = shellChannel;
                        shellChannel.copySettings(this.shellChannel);
                        shellChannel.setCommand((String)param0);
                        shellChannel.setAsync(true);
                        if (!shellChannel.hasSession()) shellChannel.setSession(this);
                        // The id returned here is what the caller later uses with cancelOperation
                        // or sees in the completion callbacks.
                        operationId = shellChannel.sendCommand();
                    }
                    break;
                case 3: {  // SExec_Execute
                        execChannelType execChannel = this.execChannel;
                        execChannel.setCommand((String)param0);
                        if (!execChannel.hasSession()) execChannel.setSession(this);
                        execChannel.execute();
                    }
                    break;
                case 4: {  // SExec_ExecuteAsync
                        execChannelType execChannel = (execChannelType)openChannel(1);
                        channel = execChannel;
                        execChannel.copySettings(this.execChannel);
                        execChannel.setCommand((String)param0);
                        execChannel.setAsync(true);
                        if (!execChannel.hasSession()) execChannel.setSession(this);
                        operationId = execChannel.execute();
                    }
                    break;
                case 5: {  // ScpClient_Download
                        ScpChannel scpChannel = this.scpChannel;
                        // true builds the command for a download; the upload branches pass false.
                        scpChannel.buildCommand(true);
                        if (!scpChannel.hasSession()) scpChannel.setSession(this);
                        scpChannel.download();
                    }
                    break;
                case 6: {  // ScpClient_DownloadAsync
                        ScpChannel scpChannel = (ScpChannel)openChannel(2);
                        channel = scpChannel;
                        scpChannel.copySettings(this.scpChannel);
                        scpChannel.buildCommand(true);
                        scpChannel.setAsync(true);
                        if (!scpChannel.hasSession()) scpChannel.setSession(this);
                        operationId = scpChannel.download();
                    }
                    break;

               case 7: {  // ScpClient_Upload
                        ScpChannel scpChannel = this.scpChannel;
                        scpChannel.buildCommand(false);
                        if (!scpChannel.hasSession()) scpChannel.setSession(this);
                        scpChannel.upload();
                    }
                    break;
                case 8: {  // ScpClient_UploadAsync
                        ScpChannel scpChannel = (ScpChannel)openChannel(2);
                        channel = scpChannel;
                        scpChannel.copySettings(this.scpChannel);
                        scpChannel.buildCommand(false);
                        scpChannel.setAsync(true);
                        if (!scpChannel.hasSession()) scpChannel.setSession(this);
                        operationId = scpChannel.upload();
                    }
                    break;

                case 9: {  // SftpClient_ChangeDirectory
                        // The cached entries belong to the old directory, so they are dropped
                        // after the change.
                        sftpChannel.changeDirectory((String)param0);
                        entries.clear();
                    }
                    break;
                case 10:    // SftpClient_CreateFile
                case 11: {  // SftpClient_CreateFileAsync
                        sftpChannel.setTargetPath((String)param0);
                        // Codes 10 and 11 share this branch; the comparison with 11 selects
                        // asynchronous mode.
                        operationId = sftpChannel.getRealPath(opCode == 11);
                        channel = sftpChannel;
                    }
                    break;
                case 12:    // SftpClient_DeleteFile
                case 13: {  // SftpClient_DeleteFileAsync
                        sftpChannel.setTargetPath((String)param0);
                        // Codes 12 and 13 set the target path and then call getLinkTarget, async
                        // for 13.
                        operationId = sftpChannel.getLinkTarget(opCode == 13);
                        channel = sftpChannel;
                    }
                    break;
                case 14:    // SftpClient_RenameFile
                case 15: {  // SftpClient_RenameFileAsync
                        operationId = sftpChannel.createFile((String)param0, opCode == 15);
                        channel = sftpChannel;
                    }
                    break;
                case 16: {  // SftpClient_IsDirectory
                        // Synchronous only; the answer is kept in sftpFlag and no id is produced.
                        sftpFlag = sftpChannel.isDirectory(false);
                    }
                    break;
                case 17: {  // SftpClient_GetFileAttributes
                        // The result replaces fileAttributes, and codes 18 and 19 send that object
                        // back.
                        fileAttributes = sftpChannel.getFileInfo(false);
                    }
                    break;
                case 20:    // SftpClient_MakeDirectory
                case 21: {  // SftpClient_MakeDirectoryAsync
                        operationId = sftpChannel.makeDirectory((String)param0, opCode == 21);
                        channel = sftpChannel;
                    }
                    break;
                case 22:    // SftpClient_RemoveDirectory
                case 23: {  // SftpClient_RemoveDirectoryAsync
                        operationId = sftpChannel.removeDirectory((String)param0, opCode == 23);
                        channel = sftpChannel;
                    }
                    break;
                case 24:    // SftpClient_ListDirectory
                case 25: {  // SftpClient_ListDirectoryAsync
                        channel = sftpChannel;
                        // Entries are cleared before the request goes out, so callbacks arriving
                        // during the listing are not mixed with earlier ones.
                        entries.clear();
                        operationId = sftpChannel.listDirectory(opCode == 25);
                    }
                    break;
                case 26:    // SftpClient_Download
                case 27: {  // SftpClient_DownloadAsync
                        operationId = sftpChannel.getSpaceInfo(opCode == 27);
                        channel = sftpChannel;
                    }
                    break;
                case 28:    // SftpClient_Upload
                case 29: {  // SftpClient_UploadAsync
                        // The first argument is always true in this branch; the append codes below
                        // pass false there, and the second argument selects async.
                        operationId = sftpChannel.getHandleInfo((opCode == 28 || opCode == 29), opCode == 29);
                        channel = sftpChannel;
                    }
                    break;
                case 30:    // SftpClient_Append
                case 31: {  // SftpClient_AppendAsync
                        operationId = sftpChannel.getHandleInfo(false, opCode == 31);
                        channel = sftpChannel;
                    }
                    break;
            }
            // Any operation that named a channel and got a non-empty id is recorded, whether or
            // not it was asynchronous. This includes synchronous SFTP codes whose channel call
            // returned an id.
            if (channel != null && !StringUtil.isNullOrEmpty(operationId)) {
                OperationInfo operationInfo = new OperationInfo(operationId, channel);
                ArrayUtil.put(pendingOperations, operationId, operationInfo);
            }
        }
        return operationId;
    }

    /**
     * Cancels a pending asynchronous operation
     *
     * @param operationId Identifier for the asynchronous operation to be canceled.
     */
    public void cancelOperation(String operationId) {
        // An id that is not pending is ignored, and cancelling does not remove the entry; that
        // happens when the operation's completion callback arrives.
        OperationInfo operationInfo = (OperationInfo)ArrayUtil.get(pendingOperations, operationId);
        if (operationInfo != null) {
            // All SFTP operations run on the template channel, so cancellation goes through it by
            // id; other channels are aborted outright with code 1040.
            if (operationInfo.channel instanceof SftpChannel) {
                sftpChannel.cancelOperation(operationId);
            } else {
                operationInfo.channel.abort(1040, "Operation has been canceled.");
            }
        } // found operation
    }

    /**
     * Gives the display names used in channel-type errors; codes outside 0 to 3 read as "Unknown".
     */
    private String channelTypeName(int type) {
        String typeName = "";
        switch (type) {
            case 0: typeName = "SShell"; break;
            case 1: typeName = "SExec"; break;
            case 2: typeName = "SCP"; break;
            case 3: typeName = "Sftp"; break;
            default: typeName = "Unknown";
        }
        return typeName;
    }

    private void requireChannelType(int required) throws SftpException {
        // -1 as the second type means there is no alternative, so the message names only one type.
        verifyChannelType(required, -1);
    }

    private void verifyChannelType(int required1, int required2) throws SftpException {
        // With channelType 0, upload calls this with 2 and 3, and the thrown code 1039 message
        // says a channel of type 'SCP' or 'Sftp' is required.
        if (required1 != channelType && required2 != channelType) {
            String message = "This operation cannot be completed with the selected ChannelType. A channel of type '" + channelTypeName(required1);
            if (required2 != -1) {
                message += "' or '";
                message += channelTypeName(required2);
            }
            message += "' is required but does not exist. Set ChannelType and try again.";
            throw new SftpException(1039, message);
        }
    }

    public void reportInfo(PacketBuffer pb, boolean sending)
    {
        String sType = "Info";
        // Packets are only described above log level 1; above level 2 the description is asked for
        // its detailed form.
        if (getLogLevel() > 1)
            log(getLogLevel(),
                SftpClient.describePacket(pb, sending, getLogLevel() > 2, getLogFormat()),
                sType);
    }

    // ************************************************************************
    // Other Methods
    // ************************************************************************

    @Override
    protected void registerChannels()
    {
        // After the base registration, the four template channels are put back into channelMap
        // under their own ids.
        super.registerChannels();
        ArrayUtil.put(channelMap, shellChannel.getId(),  shellChannel);
        ArrayUtil.put(channelMap, execChannel.getId(),   execChannel);
        ArrayUtil.put(channelMap, scpChannel.getId(),    scpChannel);
        ArrayUtil.put(channelMap, sftpChannel.getId(),   sftpChannel);
    }

    @Override
    public void closeChannel() throws SftpException
    {
        // Closing depends on the channel kind. SCP only flags the close and finishes it, SFTP
        // disconnects the session through the base class, and the shell and exec kinds call
        // disconnect.
        if (channelType == 2) {
            synchronized (lock)
            {
                // The flag is tested and set under the lock, so only the first caller proceeds;
                // waiters on the lock are woken so they can see the change.
                if (closing) return;
                closing  = true;
                ArrayUtil.wakeAll(lock);
            }
             // finishClose runs outside the lock, so woken threads are not held up behind it.
             finishClose();
        } else if (channelType == 3) {
            if (!isConnected()) return; // Not connected, so there is nothing to close.
            synchronized (lock)
            {
                // A close already in progress makes later callers return instead of disconnecting
                // twice.
                if (shutdownRequested) return;
                shutdownRequested = true;
                ArrayUtil.wakeAll(lock);
            }
            super.disconnect();
            // Cleared after the disconnect returns, so a later close can run again.
            shutdownRequested = false;
        } else {
           disconnect();
        }
    }

    @Override
    public void doEvents() throws SftpException
    {
        // One receive pass with no wait. A failure is caught rather than thrown and reaches the
        // channels only through abort on each of them; doEvents itself then returns normally.
        SftpException closeException;
        try {
            receive(0);
            closeException = null;
        } catch (SftpException e) {
            closeException = e;
        }
        Hashtable channels = getChannelTable();
        Vector toRemove = new Vector();

        // Walks the ids in channelMap but looks each channel up in the table from getChannelTable.
        StringEnumeration en = ArrayUtil.keys(channelMap);
        while(en.hasNext()) {
            Channel2 channel = (Channel2)ArrayUtil.get(channels, (String)en.next());

            if (closeException != null)
                channel.abort(closeException.getCode(), closeException.getMessage());

            // Which open channels are closed depends on kind: exec channels only when they have a
            // non-zero timeout, shell and SCP channels whenever they are open, and SFTP channels
            // whenever they are not asynchronous.
            if (channel instanceof execChannelType) {
                if (channel != null && channel.isOpen() && channel.getTimeout() != 0) {
                    channel.close();
                }
            } else
            if (channel instanceof ShellChannel) {
                if (channel != null && channel.isOpen()) {
                    channel.close();
                }
            } else if (channel instanceof ScpChannel) {
                if (channel != null && channel.isOpen()) {
                    channel.close();
                    // Detached asynchronous SCP channels are only collected here, because removing
                    // them while the key enumeration is running would change the map under it.
                    if (channel.isAsync() && !channel.hasSession()) toRemove.add(channel.getId());
                }
            } else if (channel instanceof SftpChannel) {
                if (channel != null && !channel.isAsync()) {
                    channel.close();
                }
            }
        }

        // The collected ids are removed from channelMap after the walk.
        for(int i = toRemove.size()-1; i >= 0; i--) {
            channelMap.remove(toRemove.get(i));
        }
    }

    @Override
    public void shutdown(boolean waitForDisconnect)
    {
        // With nothing pending, the base shutdown runs at once.
        if (ArrayUtil.size(pendingOperations) > 0) {

            // Every pending operation is cancelled. doEvents then keeps pumping until completion
            // callbacks have removed each entry, which the loop needs because cancelOperation does
            // not remove anything itself.
            StringEnumeration en = ArrayUtil.keys(pendingOperations);
            while(en.hasNext()) cancelOperation((String)en.next());
            while(ArrayUtil.size(pendingOperations) > 0) doEvents();
        }
        super.shutdown(waitForDisconnect);
    }

    @Override
    protected void onChannelOpened(SshChannel channel)
    {
        // SCP channels are also added to the table from getChannelTable, which doEvents consults;
        // then the channel is told it is open.
        if (channel instanceof ScpChannel) ArrayUtil.put(getChannelTable(), channel.getId(), channel);
        ((Channel2)channel).onOpened();
    }

    /**
     * These three handlers forward the base client's channel events to the channel object; each
     * channel must be a Channel2 for the cast to succeed.
     */
    @Override
    protected void onChannelData(SshChannel channel, PacketBuffer pb)
    {
        ((Channel2)channel).handleData(pb);
    }

    @Override
    protected void onChannelExtendedData(SshChannel channel, PacketBuffer pb)
    {
        ((Channel2)channel).handleExtendedData(pb);
    }

    @Override
    protected void onChannelRequest(SshChannel channel, String channelId, PacketBuffer pb, boolean[] result)
    {
        ((Channel2)channel).handleRequest(channelId, pb, result);
    }

    /**
     * Finds a free channel id starting at nextChannelId and wrapping modulo getMaxChannels. With
     * nextChannelId 3, a maximum of 4 and ids 3 and 0 in use, it tries 3, then 0, then picks 1.
     * Coming back round to the start throws code 1020. nextChannelId is set to the chosen id
     * itself, so the next search begins at an id that is now taken and moves past it.
     */
    private Channel2 openChannel(int type) {
        Channel2 channel = null;
        int         c       = nextChannelId;
        while (ArrayUtil.get(channelMap, "" + c) != null) {
            ++c;
            c %= getMaxChannels();
            if (c == nextChannelId) throw new SftpException(1020, "No channels available.");
        }
        nextChannelId = c;
        logInfo("Attempting to open \"session\" channel ["+c+"].");
        switch (type) {
            case 0: {
                    channel = new ShellChannel("" + c);
                }
                break;
            case 1: {
                    channel = new execChannelType("" + c);
                }
                break;
            case 2: channel = new ScpChannel("" + c); break;
            case 3: channel = new SftpChannel("" + c); break;
        }
        // The new channel gets the session's window and packet sizes and is registered in
        // channelMap before being returned.
        channel.init(c, getWindowSize(), getMaxPacketSize());
        ArrayUtil.put(channelMap, "" + c, channel);
        return channel;
    }

    // Callbacks from the channels; each one is passed on to the listener, if any.

    @Override
    public void eventLogCallback(int bytesReceived, String data) {
        // Each relay copies listener into a local before the null check and call.
        SftpEventListener2        l = listener;
        if (l != null)
            l.onEventLog(bytesReceived, data);
    }

    @Override
    public void headerCallback(String type, int keyLength, String fingerprint, String key) {
        // The key argument is not passed on; the listener gets the type, key length and
        // fingerprint only.
        SftpEventListener2 l = listener;
        if (l != null) l.onHeader(type, keyLength, fingerprint);
    }

    @Override
    public void serverVersionCallback(int highestMessageId, String supportedMessages) {
        // On SFTP, the channel handles the version and resumes before the listener hears of it.
        if (channelType == 3) {
            sftpChannel.onVersion();
            sftpChannel.resume();
        }
        SftpEventListener2   l   = listener;
        if (l!=null) l.onServerVersion(highestMessageId, supportedMessages);
    }

    @Override
    public void logCallback(int messageId, String message) {
        SftpEventListener2  l  = listener;
        // Reports with an empty operation id and empty extra fields.
        if (l!=null) l.onLog("", messageId, message, "", "");
    }

    public void logCallback2(String operationId, int statusCode, String message) {
        SftpEventListener2  l  = listener;
        if (l!=null) l.onLog(operationId, statusCode, message, "", "");
    }

    @Override
    public void logCallback3(String operationId, int messageId, String operationName, String message, String localPath) {
        SftpEventListener2  l  = listener;
        if (l!=null) l.onLog(operationId, messageId, operationName, message, localPath);
    }

    public void sendData(String          operationId, SshChannel channel, byte[] data) {
        SftpEventListener2    l          = listener;
        if (l!=null) l.onSendData(operationId, data);
    }

    public void receiveData(String operationId, SshChannel channel, byte[] data) {
        SftpEventListener2        l          = listener;
        if (l!=null) l.onReceiveData(operationId, data);
    }

    /**
     * Records a received directory entry unless its name is in IgnoreEntries.
     */
    @Override
    public void dirListingCallback(String parentDir, DirEntry2 entry)
    {
        // An entry is dropped when its file name equals an IgnoreEntries item, compared in lowercase.
        // Dropped entries are neither stored nor reported.
        for(int i = 0; i < ignoreEntries.length; i++) {
            // Both sides are lowercased on each comparison, so "Thumbs.db" in IgnoreEntries also
            // drops "THUMBS.DB".
            if (entry.fileName.toLowerCase().equals(ignoreEntries[i].toLowerCase())) return;
        }

        // The entry is stored before the listener is told, so the listener already sees it in
        // entries.
        entries.addElement(entry);

        SftpEventListener2 l = listener;
        if (l!=null)
            l.onAttributes(parentDir,
                        entry.dirEntry, entry.fileName, entry.isDir,
                        entry.fileSize, entry.fileTime, entry.isSymlink);
    }

    @Override
    public void transferCallback(String operationId, int percentDone, String operationName, String totalSize, String localPath) {
        SftpEventListener2 l = listener;
        if (l!=null) l.onTransfer(operationId, percentDone, operationName, totalSize, localPath);
    }

    @Override
    public void transferListCallback(String operationId, int percentDone, String operationName, String localPath, String localName, String[] items) {
        SftpEventListener2        l          = listener;
        if (l!=null) l.onTransferList(operationId, percentDone, operationName, localPath, localName, items);

    }

    public void transferCallback3(String operationId, int percentDone, String operationName, String fileName, String remoteName, long totalSize, int numChunks, byte[] rawPath) {
        SftpEventListener2        l          = listener;
        // The listener gets a fresh one-element false array, so any cancel it sets there stays
        // with the listener and is not seen by the caller.
        if (l!=null) l.onTransferProgress(operationId, percentDone, operationName, fileName, remoteName, totalSize, numChunks, rawPath, new boolean[] {false});

    }

    @Override
    public void transferProgressCallback(String operationId, int percentDone, String operationName, String fileName, String remoteName, long totalSize, int numChunks,byte[] rawPath, boolean[] cancel) {
        SftpEventListener2        l          = listener;
        // The caller's own cancel array is passed through, so a value the listener writes into it
        // is visible to the channel that asked.
        if (l!=null) l.onTransferProgress(operationId, percentDone, operationName, fileName, remoteName, totalSize,numChunks,rawPath, cancel);
    }

    // The callbacks below also end the pending operation they belong to.

    public void renamedCallback(String operationId, int previousType, String remotePath, int cancel)
    {
        // Removing the id first means the listener already sees the operation as finished, and it
        // lets the wait loop in shutdown end; an id that is not pending is simply ignored.
        pendingOperations.remove(operationId);
        SftpEventListener2  l  = listener;
        if (l!=null) l.onRenamed(operationId, previousType, remotePath, cancel);
    }

    @Override
    public void renamedCallback2(String operationId, int entryType, String remoteName, String localPath, String newName, String newPath)
    {
        // Like each completion callback below, this drops the pending entry before notifying the
        // listener.
        pendingOperations.remove(operationId);
        SftpEventListener2  l  = listener;
        if (l!=null) l.onEntryRenamed(operationId, entryType, remoteName, localPath, newName, newPath);
    }

    @Override
    public void endTransferCallback(String operationId, int opertaionName, String remoteName, String localName, String localPath, String statusMessage) {
        // Ends a transfer's pending entry; the shutdown loop depends on this removal to finish.
        pendingOperations.remove(operationId);
        SftpEventListener2 l = listener;
        if (l!=null) {
            l.onEndTransfer(operationId, opertaionName, remoteName, localName, localPath, statusMessage);
        }
    }

    @Override
    public void endDirListingCallback(String operationId, int operationName, String parentDir, String entries, String rawPath, String statusMessage)
    {
        // The listing's pending entry is removed here, while the entries vector keeps what
        // dirListingCallback stored.
        pendingOperations.remove(operationId);
        SftpEventListener2 l = listener;
        if (l!=null) {
            l.onEndDirListing(operationId, operationName, parentDir, entries, rawPath, statusMessage);
        }
    }

    @Override
    public void endWriteFileCallback(String operationId, int numEntries, String attributes, String entries, String localPath, String remotePath)
    {
        // Removes the pending entry and relays the write-file result to the listener.
        pendingOperations.remove(operationId);
        SftpEventListener2 l = listener;
        if (l!=null) {
            l.onEndWriteFile(operationId, numEntries, attributes, entries, localPath, remotePath);
        }
    }

    @Override
    public void multipleFilesCallback(String operationId, int connectionResult, String sourcePath, String targetPath)
    {
        // Removes the pending entry and relays the multiple-files report to the listener.
        pendingOperations.remove(operationId);
        SftpEventListener2 l = listener;
        if (l!=null) {
            l.onMultipleFiles(operationId, connectionResult, sourcePath, targetPath);
        }
    }

    @Override
    public void multipleFilesEndCallback(String operationId, int connectionResult, String sourcePath, String targetPath)
    {
        // Removes the pending entry and relays the end of the multiple-files operation to the
        // listener.
        pendingOperations.remove(operationId);
        SftpEventListener2 l = listener;
        if (l!=null) {
            l.onMultipleFilesEnd(operationId, connectionResult, sourcePath, targetPath);
        }
    }

    @Override
    public void fileStatusCallback(String operationId, int statusCode, String operationName, String fileName, String remoteName)
    {
        // Removes the pending entry and relays the file status to the listener.
        pendingOperations.remove(operationId);
        SftpEventListener2 l = listener;
        if (l!=null) {
            l.onFileStatus(operationId, statusCode, operationName, fileName, remoteName);
        }
    }

    @Override
    public void remoteStatusCallback(String operationId, int statusCode, String operationName, String fileName, String remoteName)
    {
        // Removes the pending entry and relays the remote status to the listener.
        pendingOperations.remove(operationId);
        SftpEventListener2 l = listener;
        if (l!=null) {
            l.onRemoteStatus(operationId, statusCode, operationName, fileName, remoteName);
        }
    }

    @Override
    public void remotePathCallback(String operationId, int statusCode, String operationName, String remotePath, String statusMessage)
    {
        // Removes the pending entry and relays the remote path result to the listener.
        pendingOperations.remove(operationId);
        SftpEventListener2 l = listener;
        if (l!=null) {
            l.onRemotePath(operationId, statusCode, operationName, remotePath, statusMessage);
        }
    }

    @Override
    public void transferCompleteCallback(String operationId, int localPathIsFile, String localPath, String remotePath, String otherStuff)
    {
        // Removes the pending entry and relays the completed transfer to the listener.
        pendingOperations.remove(operationId);
        SftpEventListener2 l = listener;
        if (l!=null) {
            l.onTransferComplete(operationId, localPathIsFile, localPath, remotePath, otherStuff);
        }
    }

}
