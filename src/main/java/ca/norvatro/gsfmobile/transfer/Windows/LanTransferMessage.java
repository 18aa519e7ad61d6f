package ca.norvatro.gsfmobile.transfer.Windows;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import ca.norvatro.gsfmobile.R;
import ca.norvatro.gsfmobile.transfer.ITransferSendCallback;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends one text message to a Windows computer found by broadcast on the LAN. Runs on its own
 * thread and is cancelled through stop().
 */
public class LanTransferMessage implements Runnable {

    private final AtomicBoolean _running = new AtomicBoolean(true);
    private final Activity _callingActivity;
    private final String _message;
    private final ITransferSendCallback _callback;
    private final WifiManager _wifiManager;
    private final ConnectivityManager _connectivityManager;

    public LanTransferMessage(Activity callingActivity, String message, ITransferSendCallback callback){
        _callingActivity = callingActivity;
        _message = message;
        _callback = callback;
        _wifiManager = (WifiManager)callingActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        _connectivityManager = callingActivity.getSystemService(ConnectivityManager.class);
    }

    @Override
    public void run() {
        // Setting the flag here means a stop() that lands before the thread starts is overridden.
        _running.set(true);

        try {
            LanTransfer.connectToGSFNAVWindowsWifi(_wifiManager,_callingActivity,_callback,_running);
            // Blocks until a host replies or _running turns false, which is checked right below.
            String hostAddress = LanTransfer.sendBroadcastUntilAddress(
                    _wifiManager,_callingActivity,_callback,_running,LanTransfer.BROADCAST_PORT_MESSAGE, LanTransfer.BROADCAST_RESPONSE_PORT);

            // If the process was stopped while waiting or if no Windows computer replied, break out.
            if(!_running.get())
                return;

            // If not, connect to the host and send it the Message. We are now the client.
            try (Socket host = connectToHost(hostAddress)) {
                // Reached only with a connected socket, because connectToHost throws rather than
                // return while stopped.
                sendMessage(host);
            }
        } catch (InterruptedException ignored) {

        } catch (Exception ex) {
            // TODO: Refactoriser l'envoi d'exceptions dans fichier de langue.
            _callback.onError(ex.getMessage(), true);
        } finally {
            // Cleanup runs on success, error and cancellation alike. A failure here skips the
            // remaining cleanup steps but never onFinish.
            try {
                LanTransfer.resetAfterTransfer(_callingActivity);
                // The network callback is released only after the reset and a 5 s pause.
                Thread.sleep(5000);
                _connectivityManager.unregisterNetworkCallback(LanTransfer.networkCallback);
                LanTransfer.networkCallback = null;
            } catch (Exception e) { /* ignore errors here */ }
            _callback.onFinish();
        }
    }

    /**
     * Connect to the host via its IP address. We will use the socket to send data from there on
     * @param hostAddress The IP address of the sender
     * @return A socket through which we can talk with the sender
     */
    private Socket connectToHost(String hostAddress) throws InterruptedException {
        _callback.showStatus(_callingActivity.getString(R.string.connexionAuPeripheriqueGSFNAV) + hostAddress);
        // Retries with no delay until connected or stopped. Each failed socket is closed.
        while (_running.get()) {
            Socket socket = new Socket();
            try {
                // bind(null) takes an ephemeral local port and address.
                socket.bind(null);

                socket.connect(new InetSocketAddress(hostAddress, LanTransfer.MESSAGE_PORT));
                return socket;
            } catch (Exception e) {
                /* ignored, retry until connected or stopped */
                try { socket.close(); } catch (IOException ignored) { }
            }
        }

        // Signals cancellation. run() catches InterruptedException without reporting an error.
        throw new InterruptedException();
    }

    /**
     * Send the message to the Windows computer
     * @param hostAddress The socket through which to send the message
     * @throws InterruptedException In case the transfer is interrupted
     */
    private void sendMessage(Socket hostAddress) throws InterruptedException {
        _callback.showStatus(_callingActivity.getString(R.string.send_message));

        if(!_running.get()) {
            throw new InterruptedException();
        }

        try {
            _callback.showStatus(_callingActivity.getString(R.string.send_message));
            OutputStream out = hostAddress.getOutputStream();
            // Wire format: an 8-byte big-endian length, then the message bytes, with no
            // terminator.
            sendMessageLength(out);
            sendMessageContent(out);
            out.flush();
        } catch (Exception ex) {
            // A write failure is reported as non-halting, and the acknowledge wait below still
            // runs.
            _callback.onError(ex.getMessage(),false);
        }
        // Read out the socket's data until we read an acknowledge value.
        _callback.showStatus(_callingActivity.getString(R.string.connection_established_waiting_for_acknowledge));
        try {
            InputStream in = hostAddress.getInputStream();
            // The host confirms receipt with a single 0xFF byte. This polls every 200 ms and gives
            // up once stopped.
            int value;
            while ((value = in.read()) != 0xFF)
                if (value == -1)
                    throw new IOException("Connection closed before acknowledge");
                else if (!_running.get())
                    throw new InterruptedException();
                else
                    Thread.sleep(200);
        } catch (IOException ex) {
            ex.printStackTrace();
            _callback.onError(ex.getMessage(), false);
            return;
        }
        _callback.showStatus(_callingActivity.getString(R.string.acknowledge_received));
    }

    private void sendMessageLength(OutputStream out) throws IOException {
        long messageLength = _message.getBytes().length;
        byte[] bytes = ByteBuffer.allocate(Long.BYTES)
                .order(ByteOrder.BIG_ENDIAN)
                .putLong(messageLength).array();
        out.write(bytes);
    }

    private void sendMessageContent(OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        InputStream stream = null;
        int bytesRead;
        try {
            stream = new ByteArrayInputStream(_message.getBytes());
            while ((bytesRead = stream.read(buffer, 0, buffer.length)) != -1) {
                // Writes in chunks of at most 1024 bytes. The last chunk uses bytesRead, not the
                // buffer length.
                out.write(buffer.clone(), 0, bytesRead);
            }
        } finally {
            if(stream != null) {
                stream.close();
            }
        }
    }

    /**
     * May be called from any thread. The worker reacts at its next check of _running.
     */
    public void stop() {
        _running.set(false);
    }
}
