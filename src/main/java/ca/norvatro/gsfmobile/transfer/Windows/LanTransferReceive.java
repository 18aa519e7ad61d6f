/*
 * Joins the Windows computer's Wi-Fi, broadcasts until that computer connects back, then reads a
 * stream of files from the socket into the import folder and reports progress through the
 * callback. run drives these steps in order, and receiveFiles calls receiveNextFile repeatedly;
 * each file is an 8-byte length, a fixed-width name field, then exactly that many content bytes.
 * _running is shared between the worker thread and stop(), and a zero length also clears it to end
 * the stream. The finally block resets the network, waits, unregisters the shared
 * LanTransfer.networkCallback and then always calls onFinish.
 */
package ca.norvatro.gsfmobile.transfer.Windows;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import ca.norvatro.gsfmobile.R;
import ca.norvatro.gsfmobile.StorageManager;
import ca.norvatro.gsfmobile.transfer.ITransferReceiveCallback;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

public class LanTransferReceive implements Runnable {

    /**
     * Written by stop() from another thread and by receiveNextFile on the end marker, and read by
     * the loops on the worker thread, so it needs to be atomic.
     */
    private final AtomicBoolean _running = new AtomicBoolean(true);
    private final ITransferReceiveCallback _callback;
    private final WifiManager _wifiManager;
    private final Activity _callingActivity;
    private final ConnectivityManager _connectivityManager;

    public LanTransferReceive(Activity callingActivity, ITransferReceiveCallback callback) {
        this._callback = callback;
        this._wifiManager = (WifiManager) callingActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this._callingActivity = callingActivity;
        this._connectivityManager = callingActivity.getSystemService(ConnectivityManager.class);
    }

    @Override
    public void run() {
        // A stop() that arrives before run starts is overwritten here.
        _running.set(true);

        try {
            LanTransfer.connectToGSFNAVWindowsWifi(_wifiManager,_callingActivity,_callback,_running);

            // If the process was stopped while waiting, return and call onFinish implicitly
            if (!_running.get())
                return;

            // try-with-resources closes the socket before the finally block resets the network.
            try (Socket host = LanTransfer.sendBroadcastUntilConnection(_wifiManager, _callingActivity, _callback, _running,
                    LanTransfer.BROADCAST_PORT_RECEIVE, LanTransfer.CONNECTION_PORT)) {
                // If the process was stopped while waiting or if no Windows computer connected, break out.
                if (!_running.get())
                    return;

                // Android reports the SSID of most networks wrapped in double quotes, so they are
                // stripped for display.
                _callback.showStatus(_callingActivity.getString(R.string.connected) + " " + _wifiManager.getConnectionInfo().getSSID().replace("\"", ""));
                receiveFiles(host); // This will block until we receive all files, or we receive the shutdown signal from the windows computer.
            }
        } catch (InterruptedException ignored) { /* the transfer was cancelled; ignored. */ }
        catch (Exception ex) {
            // TODO: Refactoriser l'envoi d'exceptions dans fichier de langue.
            _callback.onError(ex.getMessage(), true);
        } finally {
            // Reset the network state and release the network callback.
            try {
                LanTransfer.resetAfterTransfer(_callingActivity);
                // If this sleep is interrupted, the callback is not unregistered, but onFinish
                // below still runs.
                Thread.sleep(5000);
                _connectivityManager.unregisterNetworkCallback(LanTransfer.networkCallback);
                LanTransfer.networkCallback = null;

            } catch (Exception e) { /* ignore errors here */ }
            // Outside the inner try, so it runs on every exit path, including the early returns
            // when stopped.
            _callback.onFinish();
        }
    }

    private void receiveFiles(Socket host) throws IOException {
        InputStream in = host.getInputStream();
        // An error on one file is reported as non-halting and the loop reads the next header. A
        // zero length, stop() or a socket error ends the loop.
        while (_running.get()) {

            try {
                receiveNextFile(in);
            } catch (SocketException e) {
                // A socket failure is rethrown so run reports it as halting. Any other exception
                // is reported and the loop reads a new header. For example, after an EOFException
                // in readFileName, the next readFileLength hits end of stream and returns 0, which
                // ends the loop.
                throw e;
            } catch (Exception e) {
                // TODO: Refactoriser l'envoi d'exceptions dans fichier de langue.
                _callback.onError(e.getMessage(), false);
            }
        }
    }

    private void receiveNextFile(InputStream in) throws IOException {
        _callback.showStatus(_callingActivity.getString(R.string.transfer));
        long fileLength = readFileLength(in);

        // Zero is the end-of-files marker. Clearing _running makes the while loop in receiveFiles
        // exit without reading a name.
        if(fileLength==0)
        {
            _running.set(false);
            return;
        }

        String fileName = readFileName(in);


        _callback.showStatus(_callingActivity.getString(R.string.transfer) + "\n" + fileName);
        readFileContentAndWriteToDisk(fileLength, fileName, in);


        _callback.showStatus(_callingActivity.getString(R.string.waitingForResponse));

        _callback.onFileReceived(fileName);
    }

    private long readFileLength(InputStream in) throws IOException {
        int fileLengthLength = Long.BYTES;
        byte[] bytes = new byte[fileLengthLength];

        // read may return fewer bytes than asked. For example, reads of 3 and then 5 bytes fill
        // offsets 0–2 and 3–7. An end of stream before all 8 bytes yields 0, which is treated like
        // the end marker.
        while(fileLengthLength != 0) {
            int bytesRead = in.read(bytes, Long.BYTES - fileLengthLength, fileLengthLength);
            fileLengthLength -= bytesRead;
            if (bytesRead == -1 && fileLengthLength != 0)
                return 0;
        }

        ByteBuffer wrapped = ByteBuffer.wrap(bytes);
        // In little-endian order, the bytes 01 00 00 00 00 00 00 00 decode to a length of 1.
        wrapped.order(ByteOrder.LITTLE_ENDIAN); // TODO: Confirmer que c'était la bonne endianness
        return wrapped.getLong();
    }

    private String readFileName(InputStream in) throws IOException {
        // The name field is always read in full, because its unused tail is padding. An end of
        // stream inside it becomes an EOFException.
        int fileNameLength = LanTransfer.FILE_NAME_LENGTH;
        byte[] fileNameBytes = new byte[LanTransfer.FILE_NAME_LENGTH];

        while(fileNameLength != 0) {
            int bytesRead = in.read(fileNameBytes, LanTransfer.FILE_NAME_LENGTH - fileNameLength, fileNameLength);
            if (bytesRead == -1)
                throw new EOFException();
            fileNameLength -= bytesRead;
        }
        // For example, the bytes of "a.txt" followed by zero padding decode to "a.txt".
        return trimZerosFromString(new String(fileNameBytes, StandardCharsets.UTF_8));
    }

    private void readFileContentAndWriteToDisk(Long fileLength, String fileName, InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        long fileContentLengthRemaining = fileLength;
        // Rejected before the output file is created, so a bad header leaves no file behind.
        if (fileContentLengthRemaining < 0)
            throw new IOException("Invalid file length: " + fileContentLengthRemaining);
        int chunkLength;
        // Only the last path component is used, so a received name cannot leave the import folder.
        FileOutputStream fileOutputStream = new FileOutputStream(Paths.get(StorageManager.Companion.getImportPath(), new File(fileName).getName()).toAbsolutePath().toString());

        // A do-while is safe here because a zero length never reaches this method. With fileLength
        // 2500 the requested chunks are 1024, 1024 and 452, and the remaining count drops by the
        // bytes actually read.
        do {
            try {
                chunkLength = (int) Math.min(fileContentLengthRemaining, 1024);
                int bytesRead = in.read(buffer, 0, chunkLength);
                if (bytesRead == -1)
                    throw new EOFException();
                fileContentLengthRemaining -= bytesRead;
                fileOutputStream.write(buffer.clone(), 0, bytesRead);
            }
            catch (Throwable e) {
                fileOutputStream.flush();
                fileOutputStream.close();
                throw e;
            }
        } while (fileContentLengthRemaining > 0);

        fileOutputStream.flush();
        fileOutputStream.close();
    }

    /**
     * Swaps elements from both ends toward the middle, so the middle element of an odd-length
     * array stays in place. A null array is left alone.
     */
    public static void reverse(byte[] array) {
        if (array == null) {
            return;
        }
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

    private String trimZerosFromString(String str)
    {
        // Cuts at the first NUL character, so the zero padding of the name field is dropped. A
        // string with no NUL is returned unchanged.
        int firstNullCharIndex = str.indexOf(0x0);
        return  firstNullCharIndex != -1 ? str.substring(0, firstNullCharIndex) : str;
    }


    /**
     * Only sets the flag. It is checked between files and after the connection steps, and it does
     * not interrupt a socket read already in progress.
     */
    public void stop() {
        _running.set(false);
    }
}
