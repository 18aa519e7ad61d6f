/*
 * Sends a list of files to a peer device over Wi-Fi Direct on a background thread, reporting
 * progress and errors through the callback. A broadcast receiver and Wi-Fi P2P listeners run on
 * the activity's main looper and set volatile flags that the worker thread in run polls with
 * sleeps, so discovery, device choice and group formation happen as callbacks while run waits. The
 * run sequence is initialize, find the host through a user-picked dialog, form a group and open a
 * TCP socket, stream each file, then send an end marker and wait for an acknowledgement byte.
 * Clean-up always ends with onFinish.
 */
package ca.norvatro.gsfmobile.transfer.Android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.util.Log;

import ca.norvatro.gsfmobile.R;
import ca.norvatro.gsfmobile.transfer.ITransferSendCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Meant to be run once on its own thread; stop may be called from another thread to make the
 * polling loops throw.
 */
public class WifiDirectSend implements Runnable {
    private final Activity _callingActivity;
    private final ITransferSendCallback _callback;
    private WifiP2pManager _manager;
    private WifiP2pManager.Channel _channel;
    private final ArrayList<String> _listOfFilesToTransfer;
    private Socket _socket;
    /**
     * Polled by the waiting loops and checked by the receiver; clearing it makes findHost and
     * connectToHostDevice throw and the receiver ignore broadcasts.
     */
    private volatile Boolean _running = false;
    /**
     * Set by either dialog outcome; _hostFoundSuccessful tells whether it was a device choice
     * (true) or a cancel (false).
     */
    private volatile Boolean _hostFound = false;
    private volatile Boolean _hostFoundSuccessful = false;
    private volatile WifiP2pDevice _hostDevice = null;
    private volatile Boolean _peerDiscoveryFinished = false;
    private volatile Boolean _peerDiscoverySuccesful = false;
    private AlertDialog _dialog;

    /**
     * The file paths are read only when run streams them; each must name a readable file.
     */
    public WifiDirectSend(final Activity activity, final ArrayList<String> listOfPhotosToAdd, final ITransferSendCallback callback) {
        _callingActivity = activity;
        _callback = callback;
        _listOfFilesToTransfer = listOfPhotosToAdd;

        initalize();
    }

    private void initalize() {
        _manager = (WifiP2pManager) _callingActivity.getSystemService(Context.WIFI_P2P_SERVICE);
        final WifiManager wifi = (WifiManager) _callingActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Drops any infrastructure Wi-Fi connection before Wi-Fi Direct is set up.
        if (wifi.getConnectionInfo() != null)
            wifi.disconnect();

        // The channel uses the main looper, so P2P listeners, including the one that builds the
        // device dialog, run on the UI thread.
        _channel = _manager.initialize(_callingActivity, _callingActivity.getMainLooper(), null);

        final IntentFilter _intentFilter = new IntentFilter();
        _intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        _intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        _intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        _intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        // From here the receiver reacts to P2P broadcasts, but only while _running is true.
        _callingActivity.registerReceiver(_receiver, _intentFilter);
    }

    @Override
    public void run() {
        try {
            _running = true;
            initalize();
            findHost();
            connectToHostDevice();

            // If the socket connect fails, connectToHostDevice catches the error and removes the
            // group, leaving an unconnected socket, so control lands in the else branch.
            if (_socket.isConnected()) {

                //Transfer each file one by one
                for (String fileToTransfer : _listOfFilesToTransfer) {
                    try {
                        transferFile(fileToTransfer);
                    } catch (Exception error) {
                        // The false flag marks a per-file failure as non-fatal; the loop goes on
                        // with the next file.
                        _callback.onError(error.getMessage(), false);
                    }
                }

                //Send final message to destination device on port 62300.
                final OutputStream outputStream = _socket.getOutputStream();
                // Eight zero bytes form a size header of 0, which ends the sequence of files.
                outputStream.write(new byte[8]);
                outputStream.flush();

                //Read stream until receive 255
                final InputStream inputStream = _socket.getInputStream();
                int read = inputStream.read();
                // The peer signals completion by sending byte 255; any other byte is skipped, and
                // -1 means the stream closed before the acknowledgement.
                while (read != 255) {
                    if (read == -1)
                        throw new IOException("Connexion fermée par l'appareil de destination.");
                    Thread.sleep(200);
                    read = inputStream.read();
                }

                _callback.showStatus(_callingActivity.getString(R.string.done));
                _running = false;
            } else {
                throw new Exception("Impossible de se connecter à l'appareil. Assurez-vous que l'appareil de destination est en mode réception.");
            }

        } catch (Exception error) {
            if (_dialog != null) {
                _dialog.dismiss();
                _dialog = null;
            }
            // The true flag marks the whole transfer as failed.
            _callback.onError(error.getMessage(), true);
            error.printStackTrace();
        } finally {
            // Runs on success and failure alike, so the socket, receiver and group are released
            // before onFinish.
            cleanUp();
            _callback.onFinish();
        }
    }

    private void findHost() throws Exception {
        // Resets the result flags so only a choice made during this call ends the wait.
        _hostFound = false;
        _hostFoundSuccessful = false;

        _callback.showStatus(_callingActivity.getString(R.string.waitingForResponse));

        //Start scanning for peers
        _manager.discoverPeers(_channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                _peerDiscoverySuccesful = true;
                _peerDiscoveryFinished = true;
            }

            @Override
            public void onFailure(int i) {
                _peerDiscoverySuccesful = false;
                _peerDiscoveryFinished = true;
            }
        });

        //wait for peer discovery to be finished before executing subsequent operations
        while (!_peerDiscoveryFinished)
            Thread.sleep(100);

        //check for discovery success
        if (!_peerDiscoverySuccesful)
            throw new Exception();

        //wait for host found or timeout
        int timout = 0;
        // The dialog callbacks set _hostFound; the counter makes the loop throw after about 502
        // sleeps of 100 ms, roughly 50 seconds.
        while (!_hostFound) {
            if (!_running)
                throw new Exception("");

            Thread.sleep(100);
            if (timout++ > 500) {
                throw new Exception("Impossible de trouver un périphérique GSFNAV.");
            }
        }

        //Check for device found sucessfully
        if (!_hostFoundSuccessful) {
            throw new Exception("Impossible de trouver un périphérique GSFNAV.");
        }
    }

    private void connectToHostDevice() throws Exception {
        // Cleared before connecting so only a new connection broadcast can end the wait below.
        _groupInfoFound = false;
        final WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = _hostDevice.deviceAddress;
        // An intent of 0 asks the framework to let the other device be group owner; the receiver
        // still handles both roles.
        config.groupOwnerIntent = 0;
        _callback.showStatus("Création du groupe Wifi Direct");
        Thread.sleep(1000);
        _manager.connect(_channel, config, _actionListener);
        int x = 0;
        // Each pass adds 200 ms; when x reaches 50000 (250 passes, about 50 s), connect is issued
        // again and the count restarts, so this wait has no overall timeout apart from stop.
        while (!_groupInfoFound) {
            if (!_running)
                throw new Exception("");

            x += 200;
            if (x >= 50000) {
                _manager.connect(_channel, config, _actionListener);
                x = 0;
            }
            Thread.sleep(200);
        }
        _callback.showStatus("Groupe Wifi Direct connecté");

        //Connect to the group
        try {
            _socket = new Socket();
            _socket.bind(null);
            // _address comes from the receiver: the group owner's address, or the client address
            // learned on port 62301 when this device owns the group.
            _socket.connect(new InetSocketAddress(_address, 62300));
            _callback.showStatus(_callingActivity.getString(R.string.connexionAuPeripheriqueGSFNAV) + _hostDevice.deviceName);
        } catch (Exception error) {
            // Removes the group after a failed connect; run then reports the error because the
            // socket is not connected.
            _manager.removeGroup(_channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(int reason) {
                }
            });

        }

    }

    private final WifiP2pManager.ActionListener _actionListener = new WifiP2pManager.ActionListener() {
        @Override
        public void onSuccess() {
            Log.i("GSFNAV", "Wifi p2p connect success");
        }

        @Override
        public void onFailure(int i) {
            Log.i("GSFNAV", "Wifi p2p connect failure");
            //The waiting loop in connectToHostDevice re-issues the connect periodically
        }
    };

    private volatile Boolean _groupInfoFound = false;
    private volatile String _address;
    /**
     * Builds the destination dialog each time a peer list arrives; an empty list or one with no
     * matching names leaves any current dialog as is.
     */
    private final WifiP2pManager.PeerListListener _peerListListener = new WifiP2pManager.PeerListListener() {
        @Override
        public void onPeersAvailable(final WifiP2pDeviceList peerDeviceList) {
            if (peerDeviceList.getDeviceList().size() == 0)
                return;

            final ArrayList<WifiP2pDevice> _deviceList = new ArrayList<WifiP2pDevice>();
            final ArrayList<String> _foundDevicesList = new ArrayList<String>();

            for (WifiP2pDevice device : peerDeviceList.getDeviceList()) {
                // Matching is on the device name containing "gsf" in any letter case, and the two
                // lists stay index-aligned so the dialog index maps back to the device.
                if (device.deviceName.toLowerCase().contains("gsf")) {
                    _foundDevicesList.add(device.deviceName);
                    _deviceList.add(device);
                }
            }

            if (_foundDevicesList.size() == 0)
                return;

            // A newer peer list replaces the dialog that is open.
            if (_dialog != null)
                _dialog.dismiss();

            //if found a device, show it on popup dialog. User must click on one of the devices to begin connection.
            final AlertDialog.Builder builder = new AlertDialog.Builder(_callingActivity);
            builder.setTitle("Destination");
            builder.setItems(_foundDevicesList.toArray(new String[_foundDevicesList.size()]), (dialog, which) -> {
                // Runs on the UI thread; the volatile fields publish the choice to the worker
                // thread waiting in findHost.
                _hostDevice = _deviceList.get(which);
                _hostFoundSuccessful = true;
                _hostFound = true;
                _callback.showStatus("Connexion à l'appareil " + _hostDevice.deviceName);
            });

            // Cancelling ends the wait in findHost with no device chosen, so findHost throws.
            builder.setOnCancelListener(dialog -> {
                _hostFoundSuccessful = false;
                _hostFound = true;
            });

            _dialog = builder.create();
            _dialog.show();
        }
    };

    /**
     * Each file goes as an 8-byte big-endian length, a 256-byte UTF-8 name padded with zero bytes,
     * then the raw contents, e.g. a 3000-byte file sends 8 + 256 + 3000 bytes.
     */
    private void transferFile(String fileToTransfer) throws Exception {
        _callback.showStatus(_callingActivity.getString(R.string.send));
        //Transfer the file
        final OutputStream outputStream = _socket.getOutputStream();

        final File file = new File(fileToTransfer);
        final FileInputStream fis = new FileInputStream(file);
        try {

        //Send the size of file using the first 8 bytes
        outputStream.write(ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(file.length()).array());

        //Send the name of file using the next 256 bytes
        byte[] name = new byte[256];
        // The encoded name must fit in 256 bytes, or arraycopy throws and run reports it as a
        // per-file error.
        System.arraycopy(file.getName().getBytes(StandardCharsets.UTF_8), 0, name, 0, file.getName().getBytes(StandardCharsets.UTF_8).length);
        outputStream.write(name);

        //Send the rest of it
        final byte[] buff = new byte[1024];
        int len;
        // Reads up to 1024 bytes at a time and writes only the len bytes actually read.
        while ((len = fis.read(buff, 0, buff.length)) != -1) {
            outputStream.write(buff.clone(), 0, len);
        }
        outputStream.flush();
        } finally {
            // Closing in finally releases the file even when a socket write throws.
            fis.close();
        }
    }

    private final BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!_running)
                return;

            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                // Once a device has been chosen, further peer changes no longer open the dialog
                // again.
                if (_hostFoundSuccessful)
                    return;

                _manager.requestPeers(_channel, _peerListListener);

            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {

                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

                // Only a connected state leads to a connection-info request; disconnect broadcasts
                // are ignored.
                if (networkInfo.isConnected()) {
                    _manager.requestConnectionInfo(_channel, new WifiP2pManager.ConnectionInfoListener() {
                        @Override
                        public void onConnectionInfoAvailable(WifiP2pInfo info) {
                            //If android device is owner, find the address of the destination device to be able to send files
                            //during the transfer operation
                            if (info.groupFormed && info.isGroupOwner) {
                                // As group owner this device does not know the peer's address, so
                                // it listens on port 62301 off the UI thread and takes the address
                                // of the first client that connects.
                                AsyncTask.execute(() -> {
                                    int x = 0;
                                    // Up to 10 accept attempts; an IOException counts as one
                                    // attempt, and the loop stops once the address is found or
                                    // _running is cleared.
                                    while (x < 10 && !_groupInfoFound) {
                                        if (!_running)
                                            return;

                                        try {
                                            ServerSocket serverSocket = new ServerSocket(62301);
                                            Socket client = serverSocket.accept();
                                            _address = client.getInetAddress().getHostAddress();
                                            _groupInfoFound = true;
                                            client.close();
                                            serverSocket.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        x++;
                                    }
                                });
                                //Else, get the group owner address
                            } else if (info.groupFormed) {
                                // As a client, the group owner's address is used directly for the
                                // data socket.
                                _address = info.groupOwnerAddress.getHostAddress();
                                _groupInfoFound = true;
                            }
                        }
                    });
                }
            }
        }
    };

    private void cleanUp() {
        // Every step sits in one try, so a failure such as unregistering an unknown receiver skips
        // the remaining steps silently.
        try {
            if (_socket != null)
                _socket.close();

            _callingActivity.unregisterReceiver(_receiver);
            _manager.removeGroup(_channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(int reason) {
                    Log.i("GSFNAV", "WifiManager Manager Remove Group Failure :" + reason);
                }
            });
        } catch (Exception ignored) {
        }
    }

    public void stop() {
        // Clearing the flag makes the waiting loops in run's thread throw, which sends it through
        // its own error path and clean-up as well.
        _running = false;
        cleanUp();
    }
}
