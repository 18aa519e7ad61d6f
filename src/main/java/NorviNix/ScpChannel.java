/*
 * Copies files over an SSH exec channel by speaking the scp record protocol: buildCommand forms
 * the remote scp command line, dispatch sends it as an exec request, and download or upload then
 * drive a state machine kept in the inherited state and operation fields. During a download,
 * receive writes file bytes straight to the local stream and buffers all other data in incoming,
 * where readResponse and discardResponse parse records. An upload first builds a queue of
 * TransferEntry records (files plus directory start and end markers) and then sends them one at a
 * time. In async mode, process re-enters download or upload, and each call makes at most one pass
 * of the loop before returning.
 */
package NorviNix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

class ScpChannel
	extends Channel2
{
	/**
	 * A single zero byte is the scp acknowledgement; readResponse treats a leading zero byte the
	 * same way, as a plain OK with no text.
	 */
	private static final byte[] ACK = {0};

	/**
	 * Local separator, used to build local paths; appendSeparator and isPlainName also check for
	 * it alongside '/'.
	 */
	private static char fileSeparator = File.separatorChar;
	/**
	 * Within this class only copyFrom can make it true; while it is false, download refuses to
	 * write over an existing local file.
	 */
	private boolean overwrite = false;

	// flag to indicate whether recursive copy will take place.
	private boolean recursive = false;

	// flag to indicate whether errors should be ignored.
	private boolean ignoreErrors = true;

	// flag to indicate whether times of files are preserved.
	private boolean preserveTimes = false;

	// flag to indicate whether the local file has been opened.
	private boolean localOpened = false;

	// flag to indicate whether transfer is taking place.
	private boolean transferring = false;

	/**
	 * After each C record is accepted, upload calls component.doEvents waitTimeout / 20 times, so
	 * the default of 20 gives one call.
	 */
	private int waitTimeout = 20;
	/**
	 * Times in seconds, as carried in a T record: download fills them from the remote T record,
	 * and upload fills them from the local file.
	 */
	private int mtime = 0;
	private int atime = 0;

	/**
	 * Expected byte count of the current file, or -1 when none is in progress; receive compares
	 * bytesDone against it to separate file data from the control records that follow.
	 */
	private long fileSize = -1;
	private long bytesDone = 0; // number of bytes transferred so far.

	private String command = "";
	private String remoteDir = "";
	private String remoteFile = "";
	private String localPath = "";
	/**
	 * Octal permission strings sent in C and D records; download replaces them with the modes the
	 * server sends.
	 */
	private String fileMode = "0600";
	private String dirMode = "0700";
	private String localFile = "";
	private String fileName = "";
	private String remotePath = "";
	/**
	 * Last text record read during a download, such as a T, C, D or E line, without its line end.
	 */
	private String response = "";
	/**
	 * When serverOut is set it replaces the local file as the download target, and when serverIn
	 * is set it replaces local files as the upload source.
	 */
	private OutputStream serverOut = null;
	private InputStream serverIn = null;
	private OutputStream localOut = null;
	/**
	 * Bytes received but not yet used as file content; readResponse and discardResponse parse
	 * records from its front, and receive and readResponse touch it under lock.
	 */
	private ArrayUtils incoming = new ArrayUtils(); // buffered incoming Ssh
	// packets
	private java.util.Vector pathStack = new java.util.Vector();
	/**
	 * Pending upload entries in send order; upload treats null as the sign to start a new
	 * transfer. The pathStack above holds the directory names entered through D records during a
	 * download.
	 */
	private java.util.Vector queue = null;

	public ScpChannel(String name)
	{
		super(name);
	}

	public void setRecursive(boolean value)
	{
		recursive = value;
	}

	public void setIgnoreErrors(boolean value)
	{
		ignoreErrors = value;
	}

	public void setPreserveTimes(boolean value)
	{
		preserveTimes = value;
	}

	public void setWaitTimeout(int value)
	{
		waitTimeout = value;
	}

	public void setDirMode(String value)
	{
		dirMode = value;
	}

	public boolean getRecursive()
	{
		return recursive;
	}

	public boolean getIgnoreErrors()
	{
		return ignoreErrors;
	}

	public boolean getPreserveTimes()
	{
		return preserveTimes;
	}

	public int getWaitTimeout()
	{
		return waitTimeout;
	}

	public String getCommand()
	{
		return command;
	}

	public String getMtime()
	{
		return formatTime(mtime);
	}

	public String getAtime()
	{
		return formatTime(atime);
	}

	public String getRemoteDir()
	{
		return remoteDir;
	}

	public String getRemoteFile()
	{
		return remoteFile;
	}

	public String getLocalPath()
	{
		return localPath;
	}

	public String getDirMode()
	{
		return dirMode;
	}

	public OutputStream getOutputStream()
	{
		return serverOut;
	}

	public InputStream getInputStream()
	{
		return serverIn;
	}

	/**
	 * The -f flag runs the remote scp as a sender and -t as a receiver; p and r are added for
	 * preserveTimes and recursive. For an upload from local files where localPath is a directory
	 * or holds wildcards, the target becomes the remote parent with a trailing slash: remoteDir
	 * "/data" and remoteFile "x" give "scp -t /data/", while a download gives "scp -f /data/x".
	 */
	public void buildCommand(boolean sendFile)
	{
		String temp = appendSeparator(remoteDir, '/') + remoteFile;
		command = "scp " + (sendFile ? "-f" : "-t") + (preserveTimes ? "p" : "")
		        + (recursive ? "r " : " ")
		        + quote(!sendFile && serverIn == null && (hasWildcards(localPath) || new java.io.File(localPath).isDirectory()) ? appendSeparator(parentDir(temp), '/')
		                : temp);
	}

	/**
	 * Restores each field this class declares to its declared default, with a new incoming buffer
	 * and path stack, so a reused channel starts with no buffered bytes or queued uploads;
	 * inherited fields such as state are left to the base class.
	 */
	@Override
	public void reset()
	{
		overwrite = false;
		recursive = false;
		ignoreErrors = true;
		preserveTimes = false;
		localOpened = false;
		transferring = false;
		waitTimeout = 20;
		mtime = 0;
		atime = 0;
		fileSize = -1;
		bytesDone = 0;
		command = "";
		remoteDir = "";
		remoteFile = "";
		localPath = "";
		localFile = "";
		fileName = "";
		remotePath = "";
		response = "";
		fileMode = "0600";
		dirMode = "0700";
		serverOut = null;
		serverIn = null;
		localOut = null;
		incoming = new ArrayUtils();
		pathStack = new java.util.Vector();
		queue = null;
	}

	/**
	 * Copies configuration state from another {@code ScpChannel}.
	 */
	@Override
	public void copyFrom(Channel2 other)
	{
		// Copies only configuration and stream fields. Progress counters, buffers, the path stack
		// and times keep this channel's own values, and the streams become shared references. The
		// cast throws ClassCastException when other is not an ScpChannel.
		ScpChannel source = (ScpChannel)other;
		overwrite = source.overwrite;
		recursive = source.recursive;
		ignoreErrors = source.ignoreErrors;
		preserveTimes = source.preserveTimes;
		waitTimeout = source.waitTimeout;
		command = source.command;
		remoteDir = source.remoteDir;
		remoteFile = source.remoteFile;
		localPath = source.localPath;
		dirMode = source.dirMode;
		fileMode = source.fileMode;
		serverOut = source.serverOut;
		serverIn = source.serverIn;
		localOut = source.localOut;
	}

	/**
	 * Advances an async operation by one step. Operation 1 is the value download sets for itself
	 * and 2 the value upload sets. Upload also calls this after every 262144 bytes it sends.
	 */
	@Override
	public void process()
	{
		if(asyncMode)
		{
			if(operation == 1)
			{
				download();
			}
			else if(operation == 2)
			{
				upload();
			}
		}
	}

	/**
	 * Executes the generated SCP command on the given session.
	 * @param sess the connected SSH session to open the channel on
	 */
	@Override
	public void dispatch(SftpSession sess)
	{
		// The base class handling runs first; the exec request then starts the remote scp process
		// with the built command.
		super.dispatch(sess);
		component.log("SCP command: " + getCommand());
		sess.sendChannelRequest(this, "exec", getCommand());
	}

	/**
	 * Executes the configured SCP download through the remote SCP source
	 * protocol.
	 */
	public String download()
	{
		// State 0 clears per-file fields, 1 reads a record, 2 parses it, 3 opens the target,
		// TRANSFERRING waits while receive writes file bytes, and 5 closes the local stream and
		// applies times before returning to 0.
		final int TRANSFERRING = 4;
		long size = 0;
		String prompt = null;
		String mode = null;
		SftpException err = null;
		String path = appendSeparator(remoteDir, '/') + remoteFile;
		// Several entries can arrive when recursive is set or when the remote path has wildcards;
		// in that case some per-file failures are reported and skipped instead of ending the
		// download.
		boolean multipleEntries = (recursive || hasWildcards(path));
		// Operation 0 means no download is under way yet, so this call does the setup; later async
		// calls skip it and resume at the saved state. The first zero byte tells the remote sender
		// to start.
		if(operation == 0)
		{
			pathStack.clear();
			operation = 1;
			error = null;
			if(asyncMode)
			{
				transferId = component.nextTransferId();
			}
			send(ACK);
		}
		// Runs until the channel closes, the connection drops or the component is interrupted;
		// async mode leaves after one pass.
		while((component == null || component.isConnected()) && !isClosed() && !component.isInterrupted())
		{
			// Once an error is stored, the channel is closed and events are pumped until the close
			// completes, which ends the loop.
			if(error != null)
			{
				sendClose();
				while(true)
				{
					if(isClosed())
					{
						break;
					}
					component.doEvents();
				}
				break;
			}
			try
			{
				switch(state)
				{
				case 0:
					localOpened = false;
					transferring = false;
					fileSize = -1;
					bytesDone = 0;
					localFile = "";
					fileName = "";
					remotePath = "";
					response = "";
					state = 1;
					break;
				case 1:
					// A 1104 error record, the code readResponse gives to warning records, is only
					// reported when ignoreErrors is set and several entries are expected. An empty
					// response means a plain acknowledgement or no complete record yet, so state 1
					// is tried again on the next pass.
					try
					{
						response = readResponse(false);
					}
					catch(SftpException sftpException)
					{
						if(!ignoreErrors || !multipleEntries || sftpException.getCode() != 1104)
						{
							throw new SftpException(sftpException.getCode(),
							        sftpException.getMessage());
						}
						if(component != null)
						{
							component.fireError(transferId, sftpException.getCode(), sftpException.getMessage());
						}
					}
					if(ByteUtils.isEmpty(response))
					{
						break;
					}
					// If the channel closed meanwhile, one non-blocking read drains a final
					// status, and the closed check in the loop condition then ends the loop.
					if(isClosed())
					{
						try
						{
							readResponse(true);
							break;
						}
						catch(SftpException sftpException)
						{
							if(!ignoreErrors || !multipleEntries || sftpException.getCode() != 1104)
							{
								throw new SftpException(sftpException.getCode(),
								        sftpException.getMessage());
							}
							component.fireError(transferId, sftpException.getCode(), sftpException.getMessage());
							break;
						}
					}
					state = 2;
				case 2:
					// A T record is mtime, 0, atime, 0. For "T100 0 200 0", mtime becomes 100, the
					// "0" leaves atime at 0, 200 sets atime, and the last token hits the break.
					// Tokens that fail to parse are skipped.
					if(response.startsWith("T"))
					{
						StringTokenizer tokenizer = new StringTokenizer(
								response.substring(1), " ", false);
						atime = 0;
						mtime = 0;
						while(tokenizer.hasMoreTokens())
						{
							String token = tokenizer.nextToken();
							if(token.trim().length() == 0)
							{
								continue;
							}
							try
							{
								if(mtime == 0)
								{
									mtime = Integer.parseInt(token);
								}
								else if(atime == 0)
								{
									atime = Integer.parseInt(token);
								}
								else
								{
									break;
								}
							}
							catch(Exception e)
							{
							}
						}
						send(ACK);
						state = 0;
						break;
					}
					// An E record closes the directory last opened by a D record; the paths are
					// built before the pop, so the end event names that directory.
					if(response.startsWith("E"))
					{
						remotePath = joinPath(parentDir(path), pathStack, '/');
						localFile = joinPath(localPath, pathStack, fileSeparator);
						component.fireEndTransfer(transferId, 1, localFile, "", remotePath);
						pathStack.removeElementAt(pathStack.size() - 1);
						send(ACK);
						state = 0;
					}
					else
					{
						// C and D records hold the type letter, the mode, a space, the size, a
						// space and the name: "C0644 12 a.txt" gives mode "0644", size 12 and name
						// "a.txt". A record without both spaces makes substring throw, and the
						// catch below handles it as an error.
						String temp = response.trim();
						int indexOfSpace = temp.indexOf(' ');
						mode = temp.substring(1, indexOfSpace);
						temp = temp.substring(indexOfSpace + 1);
						indexOfSpace = temp.indexOf(' ');
						size = ByteUtils.parseLong(temp.substring(0, indexOfSpace), 10);
						temp = temp.substring(indexOfSpace + 1);
						prompt = temp;
						// Names that are empty, "." or "..", or that contain '/' or the local
						// separator, are rejected, because names are joined directly onto the
						// local and remote paths.
						if((response.startsWith("D") || response.startsWith("C")) && !isPlainName(temp))
						{
							throw new SftpException(1103,
							        ("SCP protocol error. Invalid file name: " + temp));
						}
						// A D record pushes its name, creates the matching local directory with
						// mkdirs and acknowledges, which asks for the directory's contents.
						if(response.startsWith("D"))
						{
							pathStack.add(temp);
							remotePath = joinPath(parentDir(path), pathStack, '/');
							localFile = joinPath(localPath, pathStack, fileSeparator);
							dirMode = mode;
							component.fireStartTransfer(transferId, 1, localFile, "", remotePath, new String[] {mode});
							new java.io.File(localFile).mkdirs();
							send(ACK);
							state = 0;
						}
						else if(response.startsWith("C"))
						{
							// For a single-file download, localPath itself is the target unless it
							// is an existing directory; otherwise the record's name is appended to
							// localPath plus the stack. With '/' as separator, "out", [sub] and
							// "a.txt" give "out/sub/a.txt".
							remotePath = joinPath(parentDir(path), pathStack, '/');
							fileName = prompt;
							boolean localIsDir = false;
							if(!multipleEntries)
							{
								// LocalFile may name either the target file or an
								// existing target directory.
								localFile = localPath;
								localIsDir = new java.io.File(localFile).isDirectory();
							}
							if(multipleEntries || localIsDir)
							{
								localFile = joinPath(localPath, pathStack, fileSeparator);
								localFile += fileName;
							}
							component.fireStartTransfer(transferId, 1, localFile, fileName, remotePath, new String[] {mode});
							fileSize = size;
							fileMode = mode;
						}
						else
						{
							throw new SftpException(1103,
							        ("SCP protocol error. " + response.substring(1)));
						}
					}
					// An interrupt stops before the local file is opened; the loop condition then
					// ends the download.
					if(component.isInterrupted())
					{
						break;
					}
					state = 3;
				case 3:
					// When serverOut is set it becomes the target, localOpened stays false, and
					// state 5 does not close it. An existing file while overwrite is false, or an
					// open failure, ends a single-file download; in multi-entry mode the problem
					// is reported, an error record is sent back, and the next record is read.
					if((localOut = serverOut) == null)
					{
						java.io.File file = new java.io.File(localFile);
						if(!overwrite && file.exists())
						{
							if(!multipleEntries)
							{
								throw new SftpException(1102,
								        "Cannot download file:" + " LocalFile exists and Overwrite"
								                + " is set to false.");
							}
							String message = "Cannot download file: LocalFile exists and Overwrite is set to false.";
							component.fireError(transferId, 1102, message);
							sendError(message);
							state = 0;
							break;
						}
						try
						{
							// The second argument opens the file for appending while overwrite is
							// false; the exists check above means that case only reaches files
							// that did not exist.
							localOut = new java.io.FileOutputStream(localFile, !overwrite);
						}
						catch(IOException e)
						{
							String message = "Cannot create file: " + SftpException.describe(e);
							if(!multipleEntries)
							{
								throw new SftpException(306, message);
							}
							component.fireError(transferId, 306, message);
							sendError(message);
							state = 0;
							break;
						}
						localOpened = true;
					}
					// Setting transferring before the acknowledgement makes receive route the file
					// bytes that the acknowledgement triggers into localOut rather than incoming.
					transferring = true;
					send(ACK);
					state = TRANSFERRING;
				case TRANSFERRING:
					// Pumps events so that receive can write arriving data; once the file is
					// complete or an error is stored, the final acknowledgement is sent and state
					// 5 closes the file.
					component.doEvents();
					if(!component.isConnected())
					{
						throw new SftpException(1001,
						        "Encountered error while waiting for packet: "
						                + "server disconnected.");
					}
					// receive() clears the transferring flag once the whole file arrived.
					if(!transferring || error != null)
					{
						send(ACK);
						component.fireEndTransfer(transferId, 1, localFile, fileName, remotePath);
						state = 5;
					}
					break;
				}
			}
			catch(Exception e)
			{
				// A failure is stored in error, reported, and sent to state 5 so that the local
				// stream is closed; the error check at the top of the next pass then closes the
				// channel.
				if(e instanceof SftpException)
				{
					error = (SftpException)e;
				}
				else
				{
					error = new SftpException(e);
				}
				component.fireError(transferId, error.getCode(), error.getMessage());
				state = 5;
			}
			// Works under lock because receive writes to localOut under the same lock; the stream
			// is flushed and closed only if this method opened it. With preserveTimes set,
			// handleFileTimes then applies the received mtime.
			if(state == 5)
			{
				synchronized(lock)
				{
					if(localOut != null)
					{
						try
						{
							localOut.flush();
						}
						catch(IOException ioException)
						{
						}
						if(localOpened)
						{
							try
							{
								localOut.close();
							}
							catch(IOException ioException)
							{
							}
						}
						localOut = null;
					}
				}
				handleFileTimes(localFile, false);
				state = 0;
			}
			if(asyncMode)
			{
				break;
			}
		}
		// On a closed channel, the operation ends, serverOut is closed if the component asks for
		// it, the async completion event fires and release runs. In synchronous mode a stored
		// error is rethrown to the caller.
		boolean async = asyncMode;
		err = error;
		if(isClosed())
		{
			if(serverOut != null)
			{
				if(component != null && component.getCloseStreamAfterTransfer())
				{
					try
					{
						serverOut.close();
					}
					catch(IOException ioException)
					{
					}
				}
			}
			operation = 0;
			if(async)
			{
				int code = 0;
				String message = "";
				if(err != null)
				{
					code = err.getCode();
					message = err.getMessage();
				}
				component.fireDownloadComplete(transferId, code, message, localPath, remoteFile, remoteDir);
			}
			release();
		}
		if(!async && err != null)
		{
			throw err;
		}
		return transferId;
	}

	/**
	 * Executes the configured SCP upload through the remote SCP sink protocol.
	 */
	public String upload()
	{
		// State 0 loads the entry's size, 1 sends a D or E marker or the T and C headers,
		// TRANSFERRING streams file bytes, and 5 closes the entry stream and removes the entry
		// from the queue.
		final int TRANSFERRING = 4;
		String path = null;
		TransferEntry entry = null;
		SftpException err = null;
		String buffer = "";
		// A null queue marks the first call; later async calls resume with the queue and state
		// left by the previous call.
		if(queue == null)
		{
			path = appendSeparator(remoteDir, '/') + remoteFile;
			operation = 2;
			error = null;
			if(asyncMode)
			{
				transferId = component.nextTransferId();
			}
			queue = new java.util.Vector();
			// A stream supplied by the caller is sent as one file named after the last part of the
			// remote path, and its size is whatever available() reports at this point.
			if(serverIn != null)
			{
				entry = new TransferEntry();
				entry.stream = serverIn;
				try
				{
					entry.size = serverIn.available();
				}
				catch(IOException skipped)
				{
				}
				handleFileTimes(buffer, true);
				entry.localPath = buffer;
				entry.remoteName = baseName(path);
				entry.remoteDir = parentDir(path);
				entry.closeStream = component.getCloseStreamAfterTransfer();
				queue.add(entry);
			}
			else
			{
				boolean isDirectory = false;
				String parentPath = null;
				String pattern = null;
				if(hasWildcards(localPath))
				{
					parentPath = parentDir(localPath);
					pattern = baseName(localPath);
					isDirectory = true;
				}
				else
				{
					isDirectory = (new java.io.File(localPath)).isDirectory();
					parentPath = localPath;
					pattern = "*";
				}
				if(isDirectory)
				{
					queueDirectory(pattern, parentPath, parentDir(path));
				}
				else
				{
					queueFile(localPath, path);
				}
			}
		}
		// Each pass handles the head of the queue. The loop ends when the queue is empty or the
		// component is interrupted, and async mode leaves after one pass.
		while(queue.size() != 0 && !component.isInterrupted())
		{
			entry = (TransferEntry)queue.get(0);
			try
			{
				// A stored error is rethrown so that the catch reports it and state 5 drops the
				// current entry.
				if(error != null)
				{
					throw error;
				}
				switch(state)
				{
				case 0:
					fileSize = entry.size;
					bytesDone = 0;
					state = 1;
					break;
				case 1:
					// Directory entries carry a dirName: a start entry sends a D record with size
					// 0 and an end entry sends E. No reply is read at this point.
					if(entry.dirName.length() > 0)
					{
						if(entry.isDirectoryStart)
						{
							// buf[0] is read after fireStartTransfer, so any change made to the
							// array during that call is the mode that gets sent.
							String[] buf = new String[] {dirMode};
							component.fireStartTransfer(transferId, 0, entry.localPath, "", entry.remoteName, buf);
							send(ByteUtils.toBytes(("D" + buf[0] + " 0 " + entry.dirName + "\n")));
						}
						else
						{
							send(ByteUtils.toBytes("E\n"));
							component.fireEndTransfer(transferId, 0, entry.localPath, "", entry.remoteName);
						}
						state = 5;
						break;
					}
					handleFileTimes(entry.localPath, true);
					String[] argValues = new String[] {fileMode};
					component.fireStartTransfer(transferId, 0, entry.localPath, entry.remoteName, entry.remoteDir, argValues);
					// The T record carries mtime, 0, atime, 0. Each header must get a plain
					// acknowledgement, which readResponse returns as an empty string; any text
					// reply is treated as a protocol error.
					if(preserveTimes)
					{
						send(ByteUtils.toBytes(("T" + mtime + " 0 " + atime + " 0\n")));
						String reply = readResponse(false);
						if(!ByteUtils.isEmpty(reply))
						{
							throw new SftpException(1103,
							        ("SCP protocol error. " + reply + "."));
						}
					}
					send(ByteUtils.toBytes(("C" + argValues[0] + " " + entry.size + " " + entry.remoteName
					        + "\n")));
					String reply = readResponse(false);
					if(!ByteUtils.isEmpty(reply))
					{
						throw new SftpException(1103, ("SCP protocol error. " + reply + "."));
					}
					// With waitTimeout below 20, no events are pumped here.
					for(int slept = 0; slept < waitTimeout / 20; ++slept)
					{
						component.doEvents();
					}
					component.setIdleTime(0);
					bytesDone = 0;
					state = TRANSFERRING;
				case TRANSFERRING:
					if(!component.isConnected())
					{
						throw new SftpException(1001,
						        "Encountered error while waiting for packet: "
						                + "server disconnected.");
					}
					// Checks for a buffered status record without waiting, so an error the server
					// reports partway through a file stops the upload.
					try
					{
						discardResponse();
					}
					catch(SftpException ex)
					{
						throw new SftpException(ex.getCode(), ex.getMessage());
					}
					if(component.isInterrupted())
					{
						break;
					}
					// Reads at most 1024 bytes and never more than the bytes still owed: with size
					// 2500 after 2048 sent, it asks for 452. For an empty file it asks for 0 bytes
					// and goes straight on to finishing the file.
					byte[] data = new byte[1024];
					int nread = 0;
					try
					{
						nread = entry.stream.read(data, 0, (int)Math.min(data.length, fileSize - bytesDone));
					}
					catch(Exception exception)
					{
						throw new SftpException(exception);
					}
					if(nread < 0)
					{
						break;
					}
					sendBytes(data, 0, nread);
					component.setIdleTime(0);
					bytesDone += nread;
					if(nread > 0 && bytesDone % 262144 == 0)
					{
						process();
					}
					byte[] pdata = ByteUtils.copyOf(data, 0, nread);
					// Progress is a whole percentage, so 512 of 2048 bytes gives 25; a zero
					// fileSize reports -1.
					int progress = (fileSize != 0 ? ((int)(((double)bytesDone) / fileSize * 100))
					        : -1);
					component.fireTransfer(transferId, 0, entry.localPath, entry.remoteName, entry.remoteDir, bytesDone, progress, pdata);
					// The state stays at TRANSFERRING until the full size is sent. Then the end
					// event fires, a zero byte marks the end of the file data, and the server's
					// status is read.
					if(bytesDone < fileSize)
					{
						break;
					}
					component.fireEndTransfer(transferId, 0, entry.localPath, entry.remoteName, entry.remoteDir);
					send(ACK);
					readResponse(false);
					state = 5;
					break;
				}
			}
			catch(Exception e)
			{
				// A failure is stored in error, reported, and moved to state 5, so the entry's
				// stream is closed and the entry is dropped.
				if(e instanceof SftpException)
				{
					error = (SftpException)e;
				}
				else
				{
					error = new SftpException(e);
				}
				component.fireError(transferId, error.getCode(), error.getMessage());
				state = 5;
			}
			// Closes the streams an entry owns (files opened by queueFile, or serverIn when the
			// component asks) and removes the entry; once the queue is empty, the channel is
			// closed and events are pumped until the close completes.
			if(state == 5)
			{
				if(entry.closeStream)
				{
					try
					{
						entry.stream.close();
					}
					catch(IOException ioException)
					{
					}
				}
				queue.removeElementAt(0);
				if(queue.size() == 0)
				{
					sendClose();
					while(!isClosed())
					{
						component.doEvents();
					}
				}
				state = 0;
			}
			if(asyncMode)
			{
				break;
			}
		}
		// After a close, operation and queue are reset so that the next upload call starts over.
		// The async completion event carries the stored error's code and message, or code 0 and an
		// empty message.
		boolean async = asyncMode;
		err = error;
		if(isClosed())
		{
			operation = 0;
			queue = null;
			if(async)
			{
				int code = 0;
				String message = buffer;
				if(err != null)
				{
					code = err.getCode();
					message = err.getMessage();
				}
				component.fireUploadComplete(transferId, code, message, localPath, remoteFile, remoteDir);
			}
			release();
		}
		if(!async && err != null)
		{
			throw err;
		}
		return transferId;
	}

	/**
	 * Adds SCP upload entries for all matching files and, when recursive,
	 * subdirectories. A directory entry is queued before its descendants and a
	 * directory-close entry after them.
	 * @param fileMask the file mask to be used
	 * @param localDirPath the local path
	 * @param remoteDirPath the remote path
	 */
	private void queueDirectory(String fileMask, String localDirPath, String remoteDirPath)
	{
		// An empty directory path means the current directory.
		if(localDirPath.equals(""))
		{
			localDirPath = ".";
		}
		java.io.File dir = null;
		String[] names = null;
		try
		{
			// The canonical form is used only for listing; queued paths are built from
			// localDirPath as given.
			dir = new java.io.File(localDirPath).getCanonicalFile();
		}
		catch(IOException e)
		{
			String message = "Cannot open LocalFile: " + SftpException.describe(e);
			component.fireError(transferId, 303, message);
			dir = null;
		}
		if(dir == null)
		{
			return;
		}
		// list returns null when the path is not a readable directory, and then nothing is queued.
		names = dir.list();
		if(names == null)
		{
			return;
		}
		for(int x = 0; x < names.length; ++x)
		{
			try
			{
				String child = names[x];
				String localChild = appendSeparator(localDirPath, fileSeparator) + child;
				String remoteChild = appendSeparator(remoteDirPath, '/') + child;
				// Subdirectories are skipped unless recursive is set, and the mask applies to
				// files only, so every subdirectory is sent even if it holds no matching files.
				if((new java.io.File(localChild)).isDirectory())
				{
					if(recursive)
					{
						TransferEntry directoryEntry = new TransferEntry();
						directoryEntry.localPath = localChild;
						directoryEntry.remoteName = remoteChild;
						directoryEntry.dirName = child;
						directoryEntry.isDirectoryStart = true;
						queue.add(directoryEntry);
						queueDirectory(fileMask, localChild, remoteChild);
						TransferEntry directoryCloseEntry = new TransferEntry();
						directoryCloseEntry.localPath = localChild;
						directoryCloseEntry.remoteName = remoteChild;
						directoryCloseEntry.dirName = child;
						directoryCloseEntry.isDirectoryStart = false;
						queue.add(directoryCloseEntry);
					}
				}
				else
				{
					// The third argument is true only when the local separator differs from '/'.
					boolean matched = FileMatcher.matches(child, fileMask, ('/' != fileSeparator));
					if(matched)
					{
						queueFile(localChild, remoteChild);
					}
				}
			}
			catch(SftpException e)
			{
				// Code 1001, the code used above for a server disconnect, ends all queueing; any
				// other failure for one child is reported and the loop moves on.
				if(e.getCode() == 1001)
				{
					throw e;
				}
				component.fireError(transferId, e.getCode(), e.getMessage());
			}
		}
	}

	/**
	 * Adds an SCP upload entry for one file, reporting a missing file or an
	 * open failure as an error event.
	 * @param localFilePath the local path
	 * @param remoteFilePath the remote path
	 */
	private void queueFile(String localFilePath, String remoteFilePath)
	{
		java.io.File localFile = new java.io.File(localFilePath);
		if(!localFile.exists())
		{
			component.fireError(transferId, 305, ("Could not open file " + "\"" + localFilePath + "\"" + "."));
			return;
		}
		// The stream opens now and stays open in the queue until upload's state 5 closes it,
		// because closeStream is true.
		java.io.FileInputStream in = null;
		try
		{
			in = new java.io.FileInputStream(localFilePath);
		}
		catch(IOException e)
		{
			String message = "Cannot open LocalFile: " + SftpException.describe(e);
			component.fireError(transferId, 303, message);
			in = null;
			return;
		}
		TransferEntry entry = new TransferEntry();
		entry.stream = in;
		entry.localPath = localFilePath;
		entry.remoteName = baseName(remoteFilePath);
		entry.remoteDir = parentDir(remoteFilePath);
		// The size is taken at queue time; the C record announces this length, and reading stops
		// once it is reached.
		entry.size = localFile.length();
		entry.closeStream = true;
		queue.add(entry);
	}

	/**
	 * Sends the SCP error result.
	 * @param text the message
	 */
	private void sendError(String text)
	{
		// An error record is byte 1, then the message, then lineEnd; readResponse maps the same
		// leading byte to code 1104.
		ArrayUtils buffer = new ArrayUtils();
		buffer.appendByte((byte)1);
		buffer.appendString(text);
		buffer.appendString(lineEnd);
		send(buffer.toByteArray());
	}

	/**
	 * Reads and consumes the next SCP status or control record, throwing on an
	 * error record.
	 * @param pollOnce whether to check only once instead of waiting until the
	 *        channel closes
	 * @return the response; an empty String for a plain acknowledgement or if
	 *         no complete response is available
	 */
	private String readResponse(boolean pollOnce)
	{
		String response = "";
		// With pollOnce false, it loops, pumping events under lock, until a complete record is
		// buffered, the channel closes or the connection drops; with pollOnce true, it makes one
		// check.
		while(!isClosed() || pollOnce)
		{
			synchronized(lock)
			{
				component.doEvents();
				if(incoming.length() > 0)
				{
					// A leading zero byte is an acknowledgement: one byte is consumed and the
					// returned text is empty.
					if(incoming.byteAt(0) == 0)
					{
						incoming.removeRange(0, 1);
						return response;
					}
					// In scp, bytes 1 and 2 start warning and fatal records; both are thrown once
					// their line end is buffered, with 1104 for 1 and 1103 for 2.
					if(incoming.byteAt(0) == 1 || incoming.byteAt(0) == 2)
					{
						int recno = incoming.indexOf(lineEnd);
						// If no line end is found past the first byte, the bytes stay buffered and
						// the loop waits for more.
						if(recno > 0)
						{
							String message = ByteUtils.fromBytes((incoming.copyRange(1, recno)));
							int code = (incoming.byteAt(0) == 1 ? 1104 : 1103);
							incoming.removeRange(0, recno + 1);
							throw new SftpException(code, message);
						}
					}
					else
					{
						// Any other leading byte starts a text record such as T, C, D or E, which
						// is returned without its line end.
						int recno = incoming.indexOf(lineEnd);
						if(recno > 0)
						{
							response = ByteUtils.fromBytes((incoming.copyRange(0, recno)));
							incoming.removeRange(0, recno + 1);
							return response;
						}
					}
				}
			}
			if(pollOnce)
			{
				return "";
			}
			if(component != null && !component.isConnected())
			{
				throw new SftpException(1001,
				        ("Encountered error while waiting for packet: server disconnected."));
			}
		}
		// Reaching here means the channel closed before a complete record arrived, so the result
		// is empty.
		return response;
	}

	/**
	 * Consumes a pending SCP status record, if a complete one is buffered,
	 * throwing on an error record.
	 */
	private void discardResponse()
	{
		// Unlike readResponse, it neither waits nor takes lock; a buffered text record is dropped
		// and an incomplete one is left in place.
		String message = "";
		if(incoming.length() > 0)
		{
			if(incoming.byteAt(0) == 0)
			{
				incoming.removeRange(0, 1);
				return;
			}
			if(incoming.byteAt(0) == 1 || incoming.byteAt(0) == 2)
			{
				int recno = incoming.indexOf(lineEnd);
				if(recno > 0)
				{
					message = ByteUtils.fromBytes((incoming.copyRange(1, recno)));
					int code = (incoming.byteAt(0) == 1 ? 1104 : 1103);
					incoming.removeRange(0, recno + 1);
					throw new SftpException(code, message);
				}
			}
			else
			{
				int recno = incoming.indexOf(lineEnd);
				if(recno > 0)
				{
					incoming.removeRange(0, recno + 1);
				}
			}
		}
	}

	/**
	 * Reads the times to send from the local file for uploads, or applies the
	 * received modification time to the local file for downloads.
	 * @param fileName the local file
	 * @param read whether to read the times instead of setting them
	 */
	private void handleFileTimes(String fileName, boolean read)
	{
		// When reading, the times are zeroed first so that without preserveTimes the T fields stay
		// 0. Milliseconds from lastModified are cut to whole seconds (1500 ms gives 1), and atime
		// copies mtime. A missing file takes its time from a new DateFormatter instead.
		if(read)
		{
			mtime = 0;
			atime = 0;
			if(preserveTimes)
			{
				if((new java.io.File(fileName)).exists())
				{
					mtime = (int)((new java.io.File(fileName)).lastModified() / 1000);
					atime = mtime;
				}
				else
				{
					DateFormatter dt = new DateFormatter();
					mtime = (int)(dt.getTime() / 1000);
					atime = mtime;
				}
			}
		}
		else
		{
			try
			{
				if(preserveTimes)
				{
					// The seconds are widened to long before multiplying, so 3000000 becomes
					// 3000000000 ms without int overflow; a thrown failure is reported with code
					// 1105 rather than rethrown.
					long mtimeMillis = mtime * 1000L;
					(new java.io.File(fileName)).setLastModified(mtimeMillis);
				}
			}
			catch(Exception e)
			{
				component.fireError(transferId, 1105, "Failed to set the file time." + "(file:" + fileName + ")");
			}
		}
	}

	@Override
	public void receive(PacketBuffer packet)
	{
		// While a download is transferring, file bytes go to localOut; all other data is appended
		// to incoming for the record readers.
		byte[] data = packet.readSizedBytes();
		if(operation == 1 && transferring)
		{
			try
			{
				// Only the bytes still owed for this file are written and counted; with fileSize
				// 1000, bytesDone 900 and a 300-byte packet, n is 100 and the other 200 bytes are
				// buffered in incoming instead of written.
				int n = (int)Math.min(fileSize - bytesDone, data.length);
				bytesDone += n;
				synchronized(lock)
				{
					if(localOut != null)
					{
						localOut.write(data, 0, n);
					}
					if(n < data.length)
					{
						incoming.appendBytes(java.util.Arrays.copyOfRange(data, n, data.length));
					}
				}
				byte[] pdata = ByteUtils.copyOf(data, 0, n);
				int progress = (fileSize != 0 ? ((int)(((double)bytesDone) / fileSize * 100)) : -1);
				component.fireTransfer(transferId, 1, localFile, fileName, remotePath, bytesDone, progress, pdata);
				// Clearing the flag here is what lets download's TRANSFERRING state acknowledge
				// the file and move to state 5.
				if(bytesDone >= fileSize)
				{
					transferring = false;
				}
			}
			catch(IOException e)
			{
				// A write failure is reported and stored in error so that download closes the
				// channel; clearing transferring sends later packets to incoming.
				String message = "Cannot write LocalFile: " + SftpException.describe(e);
				component.fireError(transferId, 304, message);
				error = new SftpException(304, message);
				transferring = false;
			}
		}
		else if(data.length > 0)
		{
			incoming.appendBytes(data);
		}
	}

	/**
	 * Formats a Unix-style time value as a date.
	 * @param mtime the time to format
	 * @return the formatted date String
	 */
	private String formatTime(int mtime)
	{
		// The seconds are widened to long before scaling to milliseconds, then formatted with the
		// pattern shown.
		long diff = mtime * (long)1000;
		return new DateFormatter(diff).format("MM/dd/yyyy HH:mm:ss");
	}

	private static String joinPath(String parts, java.util.Vector dirs, char separator)
	{
		// Each stack entry is followed by separator, so "/r" with [a, b] and '/' gives "/r/a/b/";
		// an empty first part gives just "a/b/".
		String path = appendSeparator(parts, separator);
		for(int x = 0; x < dirs.size(); ++x)
		{
			path += ((String)(dirs.get(x))) + separator;
		}
		return path;
	}

	private static String appendSeparator(String path, char separator)
	{
		// Either '/' or the local separator already at the end is accepted, so no separator is
		// doubled; the separator argument is only what gets added, and empty input yields "".
		if(ByteUtils.isEmpty(path))
		{
			return "";
		}
		char last = path.charAt(path.length() - 1);
		if(last == fileSeparator || last == '/')
		{
			return path;
		}
		return (path + separator);
	}

	private static String quote(String word)
	{
		// Returns the word unchanged when it is empty, already wrapped in double quotes, or free
		// of spaces and backslashes; otherwise "my dir/x" becomes "\"my dir/x\"".
		if(ByteUtils.isEmpty(word))
		{
			return word;
		}
		if(word.charAt(0) == '\"' && word.charAt(word.length() - 1) == '\"')
		{
			return word;
		}
		if(word.indexOf(' ') < 0 && word.indexOf('\\') < 0)
		{
			return word;
		}
		return ("\"" + word + "\"");
	}

	private static boolean isPlainName(String name)
	{
		return name.length() > 0 && !name.equals(".") && !name.equals("..")
		        && name.indexOf('/') < 0 && name.indexOf(fileSeparator) < 0;
	}

	private static boolean hasWildcards(String word)
	{
		// A '?', '*' or '<' anywhere in the string makes it a pattern.
		for(int x = 0; x < word.length(); ++x)
		{
			switch(word.charAt(x))
			{
			case '?':
			case '*':
			case '<':
				return true;
			default:
				continue;
			}
		}
		return false;
	}

	private static int lastSeparatorIndex(String path)
	{
		// Takes whichever of the last '\' or '/' comes later, or -1 when neither occurs; "a/b\c"
		// gives 3.
		int i = path.lastIndexOf('\\');
		int j = path.lastIndexOf('/');
		return (i <= j ? j : i);
	}

	/**
	 * Returns the parent part of a path, accepting both '/' and '\' as
	 * separators.
	 */
	private static String parentDir(String path)
	{
		// A separator at index 0 keeps the root, so "/x" gives "/"; no separator gives "". A
		// separator right after a colon is kept, so "C:\dir" gives "C:\"; otherwise "/a/b" gives
		// "/a".
		int i = lastSeparatorIndex(path);
		if(i == 0)
		{
			return path.substring(0, 1);
		}
		if(i == -1)
		{
			return "";
		}
		if((i > 1) && (path.charAt(i - 1) == ':'))
		{
			return path.substring(0, i + 1);
		}
		return path.substring(0, i);
	}

	/**
	 * Returns the last part of a path, accepting both '/' and '\' as
	 * separators.
	 */
	private static String baseName(String path)
	{
		// Returns the text after the last separator, so "/a/b/" gives "" and "file" gives "file".
		int i = lastSeparatorIndex(path);
		if(i == -1)
		{
			return path;
		}
		return path.substring(i + 1);
	}
}
