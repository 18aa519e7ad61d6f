/*
 * Runs on a background thread as a Wi-Fi Direct receiver that accepts one TCP session on port
 * 62300 and saves the files it carries into the import directory. run sets up the P2P manager and
 * a connection broadcast receiver, then repeats startAndWaitForConnection until _running turns
 * false. When a session throws, it closes the sockets and the P2P group, reports an error that
 * does not cancel, toggles Wi-Fi and tries again. A session is a series of frames, each made of an
 * 8-byte big-endian length, a 256-byte zero-padded UTF-8 name and the file bytes, and it ends with
 * a zero length. stop, called from the UI thread, clears the volatile _running flag and closes the
 * server socket so that a blocked accept returns. run's finally block then restores the device
 * name and calls onFinish.
 */
package ca.norvatro.gsfmobile.transfer.Android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Handler;

import ca.norvatro.gsfmobile.R;
import ca.norvatro.gsfmobile.StorageManager;
import ca.norvatro.gsfmobile.transfer.ITransferReceiveCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class WifiDirectReceive implements Runnable {

    private final Activity     _callingActivity;
    private final ITransferReceiveCallback _callback;
    private WifiP2pManager              _wifiP2pManager;
    private WifiP2pManager.Channel      _channel;
    /**
     * Set once a group forms and reset at the start of each session; while it is false,
     * discoverPeers keeps rescheduling itself.
     */
    private Boolean                     _connected = false;
    /**
     * Listening socket of the current session; closing it in cleanUp is how stop interrupts a
     * blocked accept.
     */
    private ServerSocket                _socket;

    private final BroadcastReceiver _receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts that arrive after stop are ignored.
            if (!_running)
                return;

            String action = intent.getAction();

            if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {

                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                if (networkInfo.isConnected()) {

                    _callback.showStatus("Groupe Wifi Direct connecté");

                    // Get information on the group
                    _wifiP2pManager.requestConnectionInfo(_channel, info -> {

                        if (info.groupFormed)
                            _connected = true;

                        // When this device joined as a client rather than as group owner, it opens
                        // and closes a TCP connection to the owner on port 62301 so that the owner
                        // learns this device's address.
                        if (info.groupFormed && !info.isGroupOwner){

                            // Let the group owner know our address by connecting to it
                            AsyncTask.execute(() -> {
                                // Makes up to 10 attempts with a 500 ms pause before each. A
                                // failed attempt is logged and retried, and the first successful
                                // connect ends the loop.
                                for (int i = 0; i < 10; i++) {

                                    try {
                                        Thread.sleep(500);
                                        Socket socket = new Socket();

                                        socket.bind(null);
                                        socket.connect((new InetSocketAddress(info.groupOwnerAddress.getHostAddress(), 62301)));

                                        socket.close();
                                        break;
                                    } catch (IOException | InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
    };

    /**
     * Created during construction, so it posts to the looper of the thread that builds this
     * object.
     */
    private final Handler _discoverPeersHandler = new Handler();

    public WifiDirectReceive(Activity callingActivity, ITransferReceiveCallback callback) {
        _callingActivity = callingActivity;
        _callback = callback;
    }

    //region State over a program's lifespan

    private volatile Boolean _running = true;

    /**
     * Must run before anything that uses _wifiP2pManager or _channel. The device name is set by
     * reflection, and any failure, such as a missing method, is only logged. The receiver
     * registered here is removed only in stop.
     */
    private void initialize() {

        _callback.showStatus("Initialisation");
        _wifiP2pManager = (WifiP2pManager)_callingActivity.getSystemService(Context.WIFI_P2P_SERVICE);
        _channel = _wifiP2pManager.initialize(_callingActivity, _callingActivity.getMainLooper(), null);

        try {
            java.lang.reflect.Method m = _wifiP2pManager.getClass().getMethod(
                    "setDeviceName", new Class[] { WifiP2pManager.Channel.class, String.class,
                            WifiP2pManager.ActionListener.class });
            WifiP2pManager.ActionListener stateListener = new WifiP2pManager.ActionListener() {
                public void onSuccess() { }
                public void onFailure(int reason) { }
            };
            m.invoke(_wifiP2pManager, _channel, "GSFRECEIVE", stateListener);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        _callingActivity.registerReceiver(_receiver, intentFilter);
    }

    /**
     * Turns Wi-Fi off and on, then polls every 100 ms until it reports enabled again or stop
     * clears _running.
     */
    private void resetWifi() throws InterruptedException {

        WifiManager wifiManager = (WifiManager)_callingActivity
                .getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(false);

        Thread.sleep(500);
        wifiManager.setWifiEnabled(true);
        Thread.sleep(500);

        while (_running && !wifiManager.isWifiEnabled())
            Thread.sleep(100);
    }

    @Override
    public void run() {

        try {

            initialize();

            while (_running) {

                // Each session starts unconnected so that discovery runs until a new group forms.
                _connected = false;

                try {
                    // Wait for Wifi Direct connections
                    startAndWaitForConnection();
                }
                catch(Exception ex) {

                    cleanUp();
                    ex.printStackTrace();
                    _callback.onError(ex.getMessage(), false);

                    // Failures of the reset and the pause are ignored so the loop always reaches
                    // its next attempt.
                    try { resetWifi(); } catch (Exception e) { }
                    try { Thread.sleep(200); } catch (InterruptedException e) { }
                }
            }
        }
        catch(Exception ex) {
            // Catches failures outside a session, such as in initialize. The error does not
            // cancel, because the finally block reports onFinish anyway.
            _callback.onError(ex.getMessage(), false);
        }
        finally {

            // Restores the advertised name "GSF" however the loop ended; a failure is only logged.
            try {
                _wifiP2pManager.getClass().getMethod(
                        "setDeviceName",
                        WifiP2pManager.Channel.class, String.class,
                        WifiP2pManager.ActionListener.class
                ).invoke(_wifiP2pManager, _channel, "GSF",
                        new WifiP2pManager.ActionListener() {
                            public void onSuccess() { }
                            public void onFailure(int reason) { }
                        }
                );
            } catch (Exception e) {
                e.printStackTrace();
            }

            // May repeat work already done by stop; closing a closed socket has no effect, and P2P
            // failures are ignored.
            cleanUp();

            _callback.onFinish();
        }
    }

    /**
     * Handles one session: starts discovery, waits in accept for a single sender, then reads
     * frames until the zero-length marker. Returns quietly when stop closes the socket during
     * accept. Any other failure propagates to run, which retries.
     */
    private void startAndWaitForConnection() throws Exception {

        startPeerDiscovery();

        _callback.showStatus(_callingActivity.getString(R.string.waiting_autorization));
        // Each call opens a fresh listening socket. run only calls again after cleanUp has closed
        // the previous one.
        _socket = new ServerSocket(62300);

        Socket server;

        try {
            server = _socket.accept();
        }
        catch(SocketException e) {

            if (_running)
                throw(e);
            else
                return;
        }

        // Non-null only while a file is partly written; the finally block uses it to delete an
        // incomplete file.
        FileOutputStream fileoutputstream = null;
        Path target = null;

        try {
            _callback.showStatus(_callingActivity.getString(R.string.connected));
            PushbackInputStream inputstream = new PushbackInputStream(server.getInputStream());
            byte[] buffer = new byte[1024];

            int count;
            // Bytes still expected for the current file; -1 until the first header is read.
            long remainingLength = -1;
            String filename = "";

            while (_running) {

                // Polling available lets _running be checked between reads. When nothing is
                // waiting, a read with a 50 ms timeout detects a sender that closed the connection.
                try { count = inputstream.available(); } catch (Exception ex) { break; }

                if (count > 0) {

                    // New file: read 8 bytes for length and 256 for name
                    if (fileoutputstream == null) {

                        _callback.showStatus(_callingActivity.getString(R.string.transfer));

                        // A socket read may return fewer bytes than asked, so reads repeat at the
                        // running offset. If the first read returns 3 bytes, the next reads 5 into
                        // buffer[3..7].
                        int expectedReceivedLength = 8;
                        while (expectedReceivedLength != 0) {
                            int countRead = inputstream.read(buffer, 8 - expectedReceivedLength, expectedReceivedLength);
                            expectedReceivedLength -= countRead;
                        }
                        ByteBuffer wrapped = ByteBuffer.wrap(buffer);
                        wrapped.order(ByteOrder.BIG_ENDIAN);
                        // Big-endian: header bytes 00 00 00 00 00 00 04 00 give a length of 1024.
                        remainingLength = wrapped.getLong();

                        // A zero length marks the end of the session, not an empty file.
                        if (remainingLength == 0)
                        {
                            // Send back a byte as confirmation
                            OutputStream outputStream = server.getOutputStream();
                            outputStream.write(0xFF);

                            break;
                        }

                        expectedReceivedLength = 256;
                        while (expectedReceivedLength != 0) {
                            int countRead = inputstream.read(buffer, 256 - expectedReceivedLength, expectedReceivedLength);
                            expectedReceivedLength -= countRead;
                        }
                        // The whole buffer is decoded and then cut at the first NUL, which ends
                        // the padded name.
                        filename = new String(buffer, StandardCharsets.UTF_8);
                        filename = trimZerosFromString(filename);

                        Path importDir = Paths.get(
                                StorageManager.Companion.getImportPath()).toAbsolutePath().normalize();
                        // Normalizing and then checking the prefix rejects names that leave the
                        // import directory, such as "../x", and an empty name, which resolves to
                        // the directory itself.
                        target = importDir.resolve(filename).normalize();
                        if (!target.startsWith(importDir) || target.equals(importDir))
                            throw new IOException("Invalid file name: " + filename);

                        // An existing file with the same name is truncated and overwritten.
                        fileoutputstream = new FileOutputStream(target.toString());
                    }

                    // Continue reading file data
                    int rx = inputstream.read(buffer, 0, (int) Math.min(remainingLength, 1024));
                    remainingLength -= rx;
                    fileoutputstream.write(buffer.clone(), 0, rx);

                    if (remainingLength == 0)
                    {
                        fileoutputstream.flush();
                        fileoutputstream.close();

                        _callback.showStatus(_callingActivity.getString(R.string.connected));
                        _callback.onFileReceived(filename);

                        // Resetting to null makes the next bytes be parsed as a new header.
                        fileoutputstream = null;
                    }

                } else {
                    server.setSoTimeout(50);
                    try {
                        int next = inputstream.read();
                        if (next == -1)
                            throw new IOException("Connection closed before the end of the session");
                        // Pushing the byte back lets the next pass see it through available and
                        // read it as part of the frame.
                        inputstream.unread(next);
                    } catch (SocketTimeoutException e) {
                        // Nothing has arrived yet
                    } finally {
                        // Restores blocking reads so that header and data reads wait for their
                        // bytes.
                        server.setSoTimeout(0);
                    }
                }
            }

            _callback.showStatus(_callingActivity.getString(R.string.done));
            // Ends run's loop after this session, so each start handles one session.
            _running = false;
        } finally {
            // A file still open here was cut off by an error or by stop, so the partial file is
            // deleted.
            if (fileoutputstream != null) {
                fileoutputstream.close();
                Files.deleteIfExists(target);
            }
            server.close();
        }
    }

    /**
     * Returns s up to its first NUL, or s unchanged when it has none: "ab\0\0" gives "ab".
     */
    private String trimZerosFromString(String s) {

        int index = s.indexOf('\0');

        if (index != -1)
            return s.substring(0, index);

        return s;
    }

    //endregion
    //region Discover peers

    private void startPeerDiscovery() {
        discoverPeers();
    }

    /**
     * The first call runs on the worker thread, and later ones run through _discoverPeersHandler
     * every 5 seconds until a group forms or stop. Discovery failures are ignored.
     */
    private void discoverPeers() {

        _wifiP2pManager.discoverPeers(_channel, new WifiP2pManager.ActionListener() {

            public void onSuccess() { }
            public void onFailure(int reason) { }
        });

        // Continue discovering until we have a connection
        if (_running && !_connected)
            _discoverPeersHandler.postDelayed(this::discoverPeers, 5000);
    }

    //endregion
    //region Cleanup

    public void stop() {

        // The volatile write is seen by the worker's loops, and cleanUp closes the socket to wake
        // a blocked accept.
        _running = false;
        _connected = false;

        // Any exception from unregisterReceiver, as when the receiver was already removed, is
        // caught, so stop may run more than once.
        try {
            _callingActivity.unregisterReceiver(_receiver);
        } catch (Exception ex) { }

        cleanUp();
    }

    /**
     * Cleanup local resources
     */
    private void cleanUp() {

        // All steps share one try, so a failure, such as _wifiP2pManager still being null when
        // stop comes before initialize, is swallowed and skips the remaining steps.
        try {

            if (_socket != null)
                _socket.close();

            _wifiP2pManager.removeGroup(_channel, new WifiP2pManager.ActionListener() {

                public void onFailure(int reason) { }
                public void onSuccess() { }
            });

            _wifiP2pManager.clearLocalServices(_channel, new WifiP2pManager.ActionListener() {

                public void onFailure(int reason) { }
                public void onSuccess() { }
            });
        }
        catch(Exception ex) { }
    }

    //endregion
}
