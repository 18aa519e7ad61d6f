package NorviNix;

public class SshChannel extends ChannelBase
  {

    /* Variables */
    private SshTransport connection = null;

    private String channelType = null;
    private String channelName = "";

    private int localWindow = 0;
    private int window = 0;
    private int maxPacket = 0;
    private int initialWindow = 0;
    private long remoteWindow = 0;
    private int remoteMaxPacket = 0;

    private boolean closeSent = false;
    private boolean eofSent = false;

    private byte[] buffer = BaseParser.DEFAULT_BYTES;
    private boolean flowEnabled = true;
    private int minReadSize = 0;
    private ByteBuilder inputBuffer = new ByteBuilder();
    private boolean processing = false;
    private int pendingBytes = 0;
    private long lastActivity = 0;
    private int pendingCount = 0;
    private int pendingIncoming = 0;
    public boolean active = false;

    /* Constructors */
    SshChannel(SshTransport connection, String channelType, String channelName)
      {
        this.connection = connection;
        this.channelType = channelType;
        this.channelName = channelName;
      }


    public long getLastActivity()
      {
        return this.lastActivity;
      }

    public void setLastActivity(long value)
      {
        this.lastActivity = value;
      }

    public int getPendingBytes()
      {
        return this.pendingBytes;
      }

    public void setPendingBytes(int value)
      {
        this.pendingBytes = value;
      }


    /**
     * None of the window adjusters clamp, so window can drop below zero.
     */
    public void consumeWindow(int byteCount)
      {
        this.window -= byteCount;
      }


    public void consumeRemoteWindow(int byteCount)
      {
        this.remoteWindow -= byteCount;
      }


    public void addWindow(int byteCount)
      {
        this.window += byteCount;
      }


    public void addRemoteWindow(int byteCount)
      {
        this.remoteWindow += byteCount;
      }


    /**
     * Input is buffered. When minReadSize is above 0, only whole chunks of that size are
     * dispatched and the rest waits for later input; otherwise all buffered bytes go out as one
     * message.
     */
    public void processInput(byte[] incomingChunk)
      {
        processing = true;
        try
          {
            if (incomingChunk != null && incomingChunk.length > 0)
              {
                inputBuffer.append(incomingChunk);
              }

            // One PacketBuffer is reset and reused for every dispatch, so onPacket must not hold
            // on to it.
            PacketBuffer message = new PacketBuffer();
            while (inputBuffer.length() >= minReadSize && inputBuffer.length() > 0)
              {
                byte[] buffer;
                if (minReadSize > 0)
                  {
                    buffer = inputBuffer.peek(0, minReadSize);
                    inputBuffer = inputBuffer.subBuilder(minReadSize, inputBuffer.length() - minReadSize);
                  }
                else
                  {
                    buffer = inputBuffer.toBytes();
                    inputBuffer.clear();
                  }


                message.reset();
                message.appendBlock(buffer);
                message.clearPosition();

                if (connection != null)
                  {
                    connection.onPacket(this, message);
                  }
              }

          }
        finally
          {
            // Cleared even when onPacket throws.
            processing = false;
          }
      }


    public int getMinReadSize()
      {
        return this.minReadSize;
      }

    /* Properties */
    public void setWindowParams(int localWindow,
                                int window,
                                int maxPacket)
      {
        this.localWindow = localWindow;
        this.maxPacket = maxPacket;
        this.window = window;
      }

    public void setRemoteParams(int initialWindow,
                                long window,
                                int maxPacket)
      {
        this.initialWindow = initialWindow;
        this.remoteMaxPacket = maxPacket;
        this.remoteWindow = window;
      }

    public byte[] getBuffer()
      {
        return buffer;
      }

    /**
     * Stores a copy of the given range; getBuffer returns that stored array.
     */
    public void setBuffer(byte[] buffer, int offset, int length)
      {
        this.buffer = ByteUtils.copyRange(buffer, offset, length);
      }


    public String getChannelType()
      {
        return this.channelType;
      }

    public String getChannelName()
      {
        return this.channelName;
      }

    public int getLocalWindow()
      {
        return this.localWindow;
      }

    public int getWindow()
      {
        return this.window;
      }

    public int getMaxPacket()
      {
        return this.maxPacket;
      }

    public int getPendingIncoming()
      {
        return this.pendingIncoming;
      }


    public int getInitialWindow()
      {
        return this.initialWindow;
      }

    public long getRemoteWindow()
      {
        return this.remoteWindow;
      }

    public int getRemoteMaxPacket()
      {
        return this.remoteMaxPacket;
      }


    public void unregister()
      {
        this.connection.removeChannel(this);
      }


    public boolean isFlowEnabled()
      {
        return this.flowEnabled;
      }

    public void setFlowEnabled(boolean value)
      {
        // Changes are dropped, not deferred, while there is no connection or key exchange is
        // unfinished.
        if (this.flowEnabled == value)
          return;

        if (this.connection == null)
          return;

        if (!this.connection.isKeyExchangeDone())
          return;

        this.flowEnabled = value;
        // Re-enabling flow when no window is left unregisters the channel.
        if (value && this.getWindow() <= 0)
          unregister();
      }


    public boolean isIdle()
      {
        return (this.pendingCount == 0);
      }
      
      
    public int getPendingCount()
      {
        return this.pendingCount;
      }

    public boolean isEofSent()
      {
        return this.eofSent;
      }

    public void setEofSent(boolean value)
      {
        this.eofSent = value;
      }


    /* Methods */
    public void sendEof()
      {
        if (this.eofSent || this.connection == null)
          return;

        // Setting eofSent first makes this run only once.
        SshTransport currentConnection = this.connection;
        this.eofSent = true;

        PacketBuffer message = SshTransport.createMessage((byte) 96);
        message.appendInt(initialWindow);
        // eofSent is already set, so if the transport is disconnected nothing is ever sent.
        if (currentConnection.isConnected())
          {
            currentConnection.send(message);
          }
      }

    public void setCloseSent(boolean value)
      {
        this.closeSent = value;
      }

    public void sendCloseMessage()
      {
        if (!this.closeSent && this.connection != null)
          {
            PacketBuffer message = SshTransport.createMessage((byte) 97);
            message.appendInt(initialWindow);
            if (this.connection.isConnected())
              {
                this.connection.send(message);
              }
          }

        // Set even when nothing was sent, so no later call retries.
        this.closeSent = true;
      }

    /**
     * Requires connection to be set.
     */
    public void sendMessage(PacketBuffer message)
      {
        this.connection.send(message);
      }


    public void sendData(byte[] data, int offset, int length)
      {
        SshTransport currentConnection = this.connection;
        if (currentConnection != null)
          {
            // Writes directly while the transport has outgoing bytes pending; otherwise the data
            // is queued.
            if (currentConnection.getOutgoingBytes() > 0)
              {
                this.connection.writeChannelData(this, data, offset, length);
              }
            else
              {
                this.connection.queueChannelData(this, data, offset, length);
              }
          }
      }


    public void write(byte[] data)
      {
        sendData(data, 0, data.length);
      }


    public void receiveData(byte[] data, int offset, int length)
      {
        SshTransport currentConnection = this.connection;
        if (currentConnection != null)
          {
            currentConnection.writeChannelData(this, data, offset, length);
          }
      }


    public void setConnection(SshTransport value)
      {
        this.connection = value;
      }


    /**
     * Returns the smallest of maxDataSize, the peer's packet limit minus 48, and the remote
     * window. A limit of 32768, maxDataSize of 65536 and window of 10000 give 10000. A peer limit
     * under 48 falls back to maxBufferSize - 48.
     */
    public int getWritableLength(int maxDataSize, int maxBufferSize)
      {
        // 48 bytes are kept free for the packet overhead
        int maxPacketSize = this.getRemoteMaxPacket() - 48;
        if (maxPacketSize < 0)
          {
            maxPacketSize = maxBufferSize - 48;
          }
        long writable = (maxDataSize < maxPacketSize) ? maxDataSize : maxPacketSize;
        writable = writable < this.getRemoteWindow() ? writable : this.getRemoteWindow();

        return (int)writable;
      }


    public void setPendingIncoming(int value)
      {
        pendingIncoming = value;
      }

    public void setPendingCount(int value)
      {
        this.pendingCount = value;
      }

    protected void onMessage(PacketBuffer message)
      {

      }

    public Object clone()
      throws CloneNotSupportedException
      {
        // Channels are never cloned; this always throws.
        throw new CryptoException2(702, "Clone is not supported by SSHChannel.");
      }


    public SshTransport getConnection()
      {
        return connection;
      }


  }
