package ca.norvatro.gsfmobile.transfer.Windows;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import ca.norvatro.gsfmobile.R;
import ca.norvatro.gsfmobile.transfer.ITransferSendCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends a list of files over one socket, then an end marker, then waits for an acknowledge byte.
 */
public class LanTransferSend implements Runnable {

    private final AtomicBoolean _running = new AtomicBoolean(true);
    private final Activity _callingActivity;
    private final ArrayList<String> _listOfFilesToTransfer;
    private final ITransferSendCallback _callback;
    private final WifiManager _wifiManager;

    public LanTransferSend(Activity callingActivity, ArrayList<String> listOfFilesToTransfer, ITransferSendCallback callback) {
        _callingActivity = callingActivity;
        _listOfFilesToTransfer = listOfFilesToTransfer;
        _callback = callback;
        _wifiManager = (WifiManager) callingActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void run() {
        // Setting the flag here means a stop() that lands before the thread starts is overridden.
        _running.set(true);

        try {
            LanTransfer.connectToGSFNAVWindowsWifi(_wifiManager,_callingActivity,_callback,_running);

            // If the process was stopped while waiting, break out.
            if (!_running.get())
                return;

            // Broadcasts until a host replies or the transfer is stopped.
            String hostAddress = LanTransfer.sendBroadcastUntilAddress(_wifiManager, _callingActivity, _callback, _running, LanTransfer.BROADCAST_PORT_SEND, LanTransfer.BROADCAST_RESPONSE_PORT);
            // If the process was stopped while waiting for the host address, return and call onFinish implicitly
            if (!_running.get())
                return;

            // The socket is closed whether sendFiles returns or throws.
            try (Socket host = connectToHost(hostAddress)) {
                sendFiles(host);
                _callback.showStatus(_callingActivity.getString(R.string.done));
            }
        } catch (InterruptedException ignored) {

        } catch (Exception ex) {
            // TODO: Refactoriser l'envoi d'exceptions dans fichier de langue.
            _callback.onError(ex.getMessage(), true);
        } finally {
            try {
                // Only the network state is reset here; no network callback is unregistered.
                LanTransfer.resetAfterTransfer(_callingActivity);
            } catch (Exception e) { /* ignore errors here */ }
            _callback.onFinish();
        }
    }

    /**
     * Connect to the host via its IP address. We will use the socket to send data from there on.
     * Failed attempts are retried until the connection succeeds or the transfer is stopped.
     * @param hostAddress The host's IP address
     * @return A socket for data exchange with the host
     */
    private Socket connectToHost(String hostAddress) throws InterruptedException {
        _callback.showStatus(_callingActivity.getString(R.string.connexionAuPeripheriqueGSFNAV) + hostAddress);
        // Retries with no delay until connected or stopped.
        while (_running.get()) {
            try {
                Socket socket = new Socket();
                socket.bind(null);

                // Connects to CONNECTION_PORT, whereas the message sender uses MESSAGE_PORT.
                socket.connect(new InetSocketAddress(hostAddress, LanTransfer.CONNECTION_PORT));
                return socket;
            } catch (Exception e) { /* ignored, retry until connected or stopped */ }
        }

        throw new InterruptedException();
    }

    /**
     * Send all the files to the host
     * @param hostAddress The socket through which to send the files
     * @throws InterruptedException In case the transfer is interrupted
     */
    private void sendFiles(Socket hostAddress) throws InterruptedException {
        // TODO: This method feels like it could be made slightly more robust. We could maybe use a task queue.
        _callback.showStatus(_callingActivity.getString(R.string.transfer));

        // Stopping between files throws InterruptedException. In that case no end marker is sent
        // and run() reports no error.
        for (String file : _listOfFilesToTransfer) {
            if(!_running.get())
            {
                throw new InterruptedException();
            }
            try {
                // A failed file is reported as non-halting, and the remaining files are still
                // sent.
                sendFile(file, hostAddress);
            } catch (Exception e) {
                // TODO: Refactoriser l'envoi d'exceptions dans fichier de langue.
                _callback.onError(e.getMessage(), false);
            }
        }
        // After all files have been sent, we need to let the Windows computer know.
        // We will send an empty file length and no file name, which means the Windows computer knows we're done.
        sendEndOfFilesMessage(hostAddress);

        // We have explicitly sent the shutdown signal, now read out the sockets data until
        // We read an acknowledge value, at that time close the connection gracefully

        try {
            // The host sends 0xFF once it has handled the end marker.
            InputStream in = hostAddress.getInputStream();
            // Stops on 0xFF, when the host closes the connection or when stopped, polling every
            // 200 ms.
            int ack;
            while ((ack = in.read()) != 0xFF && ack != -1 && _running.get())
                Thread.sleep(200);
        } catch (IOException ignored) {
            ignored.printStackTrace();
        }
        _callback.showStatus(_callingActivity.getString(R.string.done));
    }

    /**
     * Send an individual file to the host
     * @param filePathToTransfer the full path to the file we want to send
     * @param hostSocket The socket through with to send the file
     * @throws IOException In case the transfer is interrupted
     */
    private void sendFile(String filePathToTransfer, Socket hostSocket) throws IOException {
        final File fileToTransfer = new File(filePathToTransfer);

        _callback.showStatus(_callingActivity.getString(R.string.done) +"\n" +fileToTransfer.getName());
        // Now that we have a file, send its name and length so that the server can store it
        // properly and accurately. The length is needed to know when to stop reading,
        // The name so that it is stored with the correct name.

        // A length of 0 is the end marker, and the name has a fixed field, so such a file is
        // refused before anything is written and the stream stays in step for the next file.
        if (fileToTransfer.length() == 0 || fileToTransfer.getName().getBytes(StandardCharsets.UTF_8).length > LanTransfer.FILE_NAME_LENGTH) {
            throw new IOException(_callingActivity.getString(R.string.transfer_error) + ": " + fileToTransfer.getName());
        }

        OutputStream out = hostSocket.getOutputStream();
        // The order must match the receiver: length, then name, then content.
        sendFileLength(fileToTransfer, out);
        sendFileName(fileToTransfer, out);
        sendFileContent(fileToTransfer, out);
        out.flush();
        _callback.onFileSent(fileToTransfer.getName());
    }

    private void sendFileLength(File fileToTransfer, OutputStream out) throws IOException {
        Log.i("GSFNAV", String.valueOf(fileToTransfer.length()));

        byte[] bytes = ByteBuffer.allocate(Long.BYTES)
                .order(ByteOrder.BIG_ENDIAN)
                .putLong(fileToTransfer.length()).array();
        out.write(bytes);
    }

    private void sendFileName(File fileToTransfer, OutputStream out) throws IOException {
        byte[] fileNameBuffer = new byte[LanTransfer.FILE_NAME_LENGTH];
        // The UTF-8 name goes into a zero-filled FILE_NAME_LENGTH buffer, and the receiver trims
        // the NUL tail. sendFile refuses a longer name before anything is written.
        System.arraycopy(fileToTransfer.getName().getBytes(StandardCharsets.UTF_8), 0, fileNameBuffer, 0, fileToTransfer.getName().getBytes(StandardCharsets.UTF_8).length);
        out.write(fileNameBuffer);
    }

    // Send the actual binary data, 1K at a time
    private void sendFileContent(File fileToTransfer, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        FileInputStream fileInputStream = null;
        int bytesRead;
        try {
            fileInputStream = new FileInputStream(fileToTransfer);
            while ((bytesRead = fileInputStream.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer.clone(), 0, bytesRead);
            }
        } finally {
            if(fileInputStream != null) {
                fileInputStream.close();
            }
        }
    }

    private void sendEndOfFilesMessage(Socket hostAddress)
    {
            try {
                OutputStream out = hostAddress.getOutputStream();
                // Eight zero bytes, which the receiver reads as length 0, meaning end of transfer.
                out.write(new byte[Long.BYTES]);
                out.flush();
            } catch (Exception ignored) {
                // The Windows computer may have already terminated the connection, or something
                // else may have happened that makes this not work, but our file transfer
                // was still successful. We can safely ignore this failure.
            }
    }

    /**
     * May be called from any thread. The worker reacts at its next check of _running.
     */
    public void stop() {
        _running.set(false);
    }
}
