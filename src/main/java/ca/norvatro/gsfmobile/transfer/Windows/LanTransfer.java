package ca.norvatro.gsfmobile.transfer.Windows;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import ca.norvatro.gsfmobile.R;
import ca.norvatro.gsfmobile.log.ApplicationException;
import ca.norvatro.gsfmobile.transfer.ActivityHelper;
import ca.norvatro.gsfmobile.transfer.ITransferCallback;

import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Classe de base pour les transfer LAN
 */
public class LanTransfer {
    // Le message à envoyer
    private static final String BROADCAST_MESSAGE = "gsfnav";

    // Réseu GSFNAV par défaut
    private static final String NETWORK_PASS = "CHANGE_ME_PASSPHRASE";
    private static final String NETWORK_SSID = "gsfnav";

    // Permet d'annuler le lien avec le réseau après la transfert de fichier
    public static NetworkCallback networkCallback;

    // Consante
    @SuppressWarnings("WeakerAccess")
    public static final Integer BROADCAST_PORT_SEND = 62307;
    @SuppressWarnings("WeakerAccess")
    public static final Integer BROADCAST_PORT_RECEIVE = 62308;
    @SuppressWarnings("WeakerAccess")
    public static final Integer BROADCAST_RESPONSE_PORT = 62309;
    public static final Integer CONNECTION_PORT = 62310;
    public static final Integer FILE_NAME_LENGTH = 256;
    public static final Integer BROADCAST_PORT_MESSAGE = 62311;
    public static final Integer BROADCAST_PORT_MESSAGE_FTP = 62313;
    public static final Integer MESSAGE_PORT = 62312;

    /**
     * Se connecte sur le réseau Wifi de GSFNAV Windows
     * @param wifiManager Wifi manager
     * @param context Contexte de l'activité
     * @param transferCallback Callback de progression
     * @param isImportActive Importation active
     * @throws InterruptedException Importation annulée
     */
    public static void connectToGSFNAVWindowsWifi(WifiManager wifiManager, Context context, ITransferCallback transferCallback, AtomicBoolean isImportActive) throws InterruptedException, ApplicationException {
        // Arrête l'importation si annulé
        if (!isImportActive.get()){ return; }

        // Se connecte au réseau qu'on veut
        connectToGSFNAVWifiWithChoice(wifiManager, context, transferCallback, isImportActive);
    }

    /**
     * Désactive le wifi de l'appareil et le réactive
     * @param context Contexte de l'application
     */
    public static void resetWifi(Context context){
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager != null) {
            manager.setWifiEnabled(false);
            manager.setWifiEnabled(true);
        }
    }

    /**
     * Vérifie que le wifi est allumé
     * @param wifiManager WifiManager
     * @param context Context de l'activité
     * @param transferCallback Callback de progression
     */
    private static void startWifiAndWaitIfOff(WifiManager wifiManager, Context context, ITransferCallback transferCallback) throws InterruptedException {
        // Affiche quel réseau le appareil est présentement connecté
        transferCallback.showStatus(context.getString(R.string.connecting) + " " + wifiManager.getConnectionInfo().getSSID().replace("\"", ""));

        // Active le wifi s'il est désactivé
        if (!wifiManager.isWifiEnabled()){
            transferCallback.showStatus(context.getString(R.string.reset_wifi));
            wifiManager.setWifiEnabled(true);

            // Attend le temps d'initialiser le wifi
            Thread.sleep(500);

            while(!wifiManager.isWifiEnabled()){
                Thread.sleep(100);
            }
        }

        // Attend un peu avant de continuer
        Thread.sleep(500);
    }

    /**
     * Demande à l'utilisateur de choisir le réseau qu'il veut à utiliser
     *
     * @param wifiManager       WifiManager
     * @param context           Contexte application
     * @param transferCallback  Transfer callback
     * @param isImportActive    Permet de vérifier si l'import est annulé
     */
    private static void connectToGSFNAVWifiWithChoice(WifiManager wifiManager, Context context, ITransferCallback transferCallback, AtomicBoolean isImportActive) throws ApplicationException, InterruptedException {
        // Retourne la liste des SSID
        ArrayList<String> networkInError = new ArrayList<>();
        // Removes every saved configuration whose SSID contains "gsfnav" in any case. Quotes are
        // stripped from those that fail, so they match scan SSIDs in ChooseWifiActivity, where
        // they show in red.
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            if (config.SSID.toLowerCase().contains(NETWORK_SSID)){
                // Essaye de désactiver les réseaux
                if (!wifiManager.removeNetwork(config.networkId)){
                    // Le réseau n'a pas pu être effacé
                    networkInError.add(config.SSID.replace("\"", ""));
                }
            }
        }

        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        // Once the requested network is available, the whole process is bound to it so that its
        // sockets use that Wi-Fi. resetAfterTransfer undoes the binding.
        networkCallback = new NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
                connectivityManager.bindProcessToNetwork(network);
            }

            @Override
            public void onLost(@NonNull Network network) {
            super.onLost(network);
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network,
            NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            }
        };

        // Retour le wifi choisis par l'utilisateur
        String ssid = showChooseWifiActivityFromThread(context, networkInError, isImportActive);

        // Si annulé par l'utilisateur
        if (!isImportActive.get()) {
            transferCallback.onCancelled();
            throw new InterruptedException();
        }

        // Si aucun réseau a été choisis, c'est comme une annulation, c'est acceptable
        if (ssid == null || ssid.isEmpty()) {
            transferCallback.onCancelled();
            throw new InterruptedException();
        }

        // Attend que le appareil se connecte au réseau
        int totalWaitTime = 0;
        // Waits until all three hold: the current SSID (quotes stripped) equals the chosen one,
        // the IP is non-zero, and a broadcast address can be built from it.
        while ((wifiManager.getConnectionInfo() == null ||
                !wifiManager.getConnectionInfo().getSSID().replace("\"", "").equals(ssid)) ||
                (wifiManager.getConnectionInfo().getIpAddress() == 0 || getBroadcastAddress(wifiManager).isEmpty())) {

            // Vérifie si l'import est annulé
            if (!isImportActive.get()) {
                transferCallback.onCancelled();
                throw new InterruptedException();
            }

            // Demande le réseau une seule fois, au premier passage
            if (totalWaitTime == 0){
                // Prépare une requête de réseau
                WifiNetworkSpecifier specifier =
                        new WifiNetworkSpecifier.Builder()
                                .setSsid(ssid)
                                .setWpa2Passphrase(NETWORK_PASS)
                                .build();
                NetworkRequest request =
                        new NetworkRequest.Builder()
                                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                .setNetworkSpecifier(specifier)
                                .build();

                connectivityManager.requestNetwork(request, networkCallback);
            }

            // An interrupt during the sleep is swallowed; cancellation is seen only through
            // isImportActive.
            try {
                // Attend 50 ms et réessaye
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }

            totalWaitTime += 50;

            // Si 50 sec ne suffisent pas à se connecter au réseau, abandonne
            if (totalWaitTime >= 50000) {
                throw new ApplicationException(context.getString(R.string.unableToConnectToNetwork) + " " + ssid);
            }
        }
    }

    /**
     * Vérifie si les données mobiles sont activés
     * @param context Contexte de l'application
     * @return Vrai si mobile data activé
     */
    public static Boolean isMobileDataActivated(Context context){
        // Vérifie s'il y a les données mobiles opérationnelles
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Calls the hidden getMobileDataEnabled through reflection. Any failure, such as a missing
        // method, denied access or a null return, yields false.
        Class<?> cmClass;
        try {
            cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(cm);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Signale une erreur si les données mobiles sont activées
     * @param context Contexte de l'application
     * @param transferCallback Callback de progression
     */
    private static void detectMobileData(Context context, ITransferCallback transferCallback){
        if (isMobileDataActivated(context)){
            transferCallback.onError(context.getString(R.string.deactivateMobileData), false);
        }
    }

    /**
     * Lance le ChooseWifiActivity en activité
     * @param context Contexte de l'activité
     * @param networkInError Réseau en erreur
     * @param isImportActive Importation activé
     *
     * @return Nom du réseau choisis
     */
    private static String showChooseWifiActivityFromThread(Context context, ArrayList<String> networkInError, AtomicBoolean isImportActive) {
        Intent intent = new Intent(context, ChooseWifiActivity.class);
        intent.putExtra("networksInError", networkInError);

        // The callback stores "" when there is no "wifi" extra, so the null-waiting loop below
        // also ends on cancel. null is returned only if the import stops before any result
        // arrives.
        final AtomicReference<String> ssid = new AtomicReference<>();
        ActivityHelper.callActivityWithCallback((resultCode, data) -> {
            if (data.hasExtra("wifi")) {
                ssid.set(data.getStringExtra("wifi"));
            } else {
                ssid.set("");
            }
        }, intent, context);

        // Attend le résultat de l'activité ou l'annulation de l'import
        while (ssid.get() == null && isImportActive.get()) {
            // Evite de sature trop le CPU
            try { Thread.sleep(200); } catch (InterruptedException ignored) {}
        }

        return ssid.get();
    }

    /**
     * Envoi un broadcast jusqu'à ce que le message soit reçu
     *
     * @param wifiManager WifiManager
     * @param context Contexte de l'application
     * @param callback Transfer callback
     * @param isActive Permet d'annuler la boucle
     * @param broadCastSendPort Port où envoyer le broadcast
     * @param gsfnavWindowsResponsePort Port à écouter pour le IP
     * @throws IOException Io Exception
     * @throws InterruptedException Importation annulée
     */
    @SuppressWarnings("WeakerAccess")
    public static String sendBroadcastUntilAddress(WifiManager wifiManager, Context context, ITransferCallback callback, AtomicBoolean isActive, Integer broadCastSendPort, Integer gsfnavWindowsResponsePort) throws IOException, InterruptedException, ApplicationException {
        // Le socket va etre fermé automatiquement
        try (Socket socket = sendBroadcastUntilConnection(wifiManager, context, callback, isActive, broadCastSendPort, gsfnavWindowsResponsePort)) { // Envoi le broadcast jusqu'à ce qu'on reçois le ip de gsfnav windows
            // Retourne l'adresse du hôte qui s'est connecté au socket
            return socket.getInetAddress().getHostAddress();
        }
    }

    /**
     * Envoi un broadcast jusqu'à ce que le message soit reçu
     *
     * @param wifiManager WifiManager
     * @param context Contexte de l'application
     * @param callback Transfer callback
     * @param isActive Permet d'annuler la boucle
     * @throws IOException Io Exception
     * @throws InterruptedException Importation annulée
     */
    public static Socket sendBroadcastUntilConnection(WifiManager wifiManager, Context context, ITransferCallback callback, AtomicBoolean isActive, Integer broadCastSendPort, Integer gsfnavWindowsResponsePort) throws IOException, InterruptedException, ApplicationException {
        // Affiche à un réseau a été choisi
        callback.showStatus(context.getString(R.string.connected) + " " + wifiManager.getConnectionInfo().getSSID().replace("\"", ""));

        // Enregistre la tâche pour le broadcast
        java.util.Timer timer = new java.util.Timer();
        // Declared outside the try so finally can cancel it.
        TimerTask delayedTimerTask = null;

        // try-with-resources closes this socket before finally cancels the timer. A send in flight
        // may then fail, and run ignores that IOException.
        try (DatagramSocket s = new DatagramSocket()) {
            // Envoi le broadcast à tous les réseaux
            InetAddress broadcastAddress = InetAddress.getByName(getBroadcastAddress(wifiManager));
            // "gsfnav" is plain ASCII, so the default charset yields the same 6 bytes.
            byte[] requestPackage = BROADCAST_MESSAGE.getBytes();

            // Envoi la demande au port donné
            final DatagramPacket packet = new DatagramPacket(requestPackage, requestPackage.length, broadcastAddress, broadCastSendPort);

            // Prépare une tâche
            DatagramSocket finalS = s;
            delayedTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Envoi le packet
                    try {
                        finalS.send(packet);
                    } catch (IOException ignored) {

                    }
                }
            };

            // Programme la tâche à chaque 500 ms
            timer.scheduleAtFixedRate(delayedTimerTask, 0, 500);

            // Attend qu'on reçois la confirmation que le serveur GSFNAV Windows répond
            return listenForConnection(context, isActive, gsfnavWindowsResponsePort);
        }
        finally {
            // Annule l'envoi
            timer.cancel();
            timer.purge();
            if (delayedTimerTask != null){
                delayedTimerTask.cancel();
            }
        }
    }

    /**
     * Retourne l'adresse de broadcast
     * @param wifiManager WifiManager
     * @return L'adresse de broadcast
     */
    private static String getBroadcastAddress(WifiManager wifiManager) {
        try {
            BigInteger bigInteger = BigInteger.valueOf(wifiManager.getConnectionInfo().getIpAddress());
            byte[] byteArray = bigInteger.toByteArray();
            LanTransferReceive.reverse(byteArray);
            InetAddress inetAddress = InetAddress.getByAddress(byteArray);

            String[] address = inetAddress.getHostAddress().split("\\.");

            // On transforme l'addresse en broadcast
            address[3] = "255";

            // Join les 4 octets d'ip
            return TextUtils.join(".", address);
        }
        catch (Exception e){
            // On retour une adresse vide pour que la connexion ne soit pas essayé
            return "";
        }
    }

    /**
     * Attend une connexion TCP de la part du serveur
     * @param context           Application context
     * @param isImportActive    Permet de vérifier si l'import est annulé
     * @param port              Port à écouter
     * @return Socket connecté à GSFNAV Windows
     * @throws InterruptedException Importation annulée
     * @throws IOException Io Exception
     */
    private static Socket listenForConnection(Context context, AtomicBoolean isImportActive, Integer port) throws InterruptedException, IOException, ApplicationException {
        // The watchdog thread closes the server socket when the import is cancelled. That makes
        // the blocking accept throw an IOException, which is mapped to InterruptedException below.
        AtomicBoolean hasConnected = new AtomicBoolean(false);
        ServerSocket serverSocket = new ServerSocket(port);

        Thread t = new Thread(() -> {
            // Refermer la connexion si aucun importation ne se passe
            while(!hasConnected.get() && !serverSocket.isClosed()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) { }

                // Vérifie si l'import a été annulé, il va quitter immédiatement
                if (!isImportActive.get()){
                    try {
                        serverSocket.close();
                    } catch (IOException ignored) { }

                    // Sort de la boucle
                    return;
                }
            }
        });

        // Débute le listener
        t.start();

        try {
            // Attend 8 secs
            serverSocket.setSoTimeout(8000);
            Socket socket = serverSocket.accept();
            hasConnected.set(true);

            return socket;
        } catch(SocketTimeoutException s) {
            // Aucune réponse de GSFNAV Windows
            throw new ApplicationException(context.getString(R.string.noReplyGSFNAVWindows));
        } catch(IOException e){
            // Vérifie si on a annulé l'opération
            if (!isImportActive.get()){
                throw new InterruptedException();
            }

            // Laisse propager l'exception
            throw e;
        } finally {
            // The listening socket is always closed, which also ends the watchdog. The accepted
            // socket stays open and belongs to the caller.
            serverSocket.close();
        }
    }

    /**
     * Must follow a network request in this process. It sets networkCallback to null, so a second
     * call passes null to unregisterNetworkCallback.
     */
    public static void resetAfterTransfer(Context appContext) {
        // Reconnecte l'application aux autres réseaux
        ConnectivityManager connectivityManager =
                appContext.getSystemService(ConnectivityManager.class);
        connectivityManager.bindProcessToNetwork(null);

        // Ferme la connextion avec le réseau GSFNAV
        connectivityManager.unregisterNetworkCallback(networkCallback);
        networkCallback = null;
    }
}
