/*
 * Runs one supervisor-approaching handshake. The user picks a Wi-Fi Direct peer from a live list,
 * an FTP server is started and the peer is connected. The device then announces itself by UDP
 * broadcast until the server reports an acknowledge or an error. start drives this sequence and
 * reports progress through Listener; findDevice suspends until the user chooses, and
 * startBroadcast loops until its coroutine is cancelled. The Wi-Fi client and FTP server are
 * stopped when start ends, whether it succeeds or fails.
 */
package ca.norvatro.gsfmobile.transfer.supervisorApproaching

import android.content.ContextWrapper
import android.net.wifi.p2p.WifiP2pDevice
import ca.norvatro.gsfmobile.ftp.FtpServer
import ca.norvatro.gsfmobile.wifi.WifiDirectClient
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class SupervisorApproachingConnectionManager(
    context: ContextWrapper,
    private val listener: Listener
)
{
    private val _ftpServer = FtpServer.create(context)
    private val _wifiDirectClient = WifiDirectClient(context)

    interface Listener
    {
        fun onDeviceListAvailable(
            devices: List<WifiP2pDevice>,
            onDeviceSelected: (WifiP2pDevice) -> Unit
        )
        fun onDeviceListRefresh()
        fun onError(exception: Exception)
        fun onStatusChanged(status: Status)
    }

    enum class Status
    {
        SEARCHING_DEVICES,
        CONNECTING_TO_DEVICE,
        CONNECTED_TO_DEVICE,
        ACKNOWLEDGE_RECEIVED
    }

    suspend fun start()
    {
        try
        {
            // Discover nearby Wi-Fi P2P devices and allows user to select one
            listener.onStatusChanged(Status.SEARCHING_DEVICES)
            val device = findDevice()

            // Completed by the acknowledge listener or failed by the error listener; await
            // rethrows that failure, and the outer catch passes it to onError.
            val result = CompletableDeferred<Unit>()

            // Setup the ftpServer listener so we know a device has connected to talk to us and
            // when a acknowledge is received.
            _ftpServer.setOnConnectedListener {
                listener.onStatusChanged(Status.CONNECTED_TO_DEVICE)
            }
            _ftpServer.setOnSupervisorApproachingAcknowledgeListener {
                result.complete(Unit)
            }
            _ftpServer.setOnErrorListener {
                result.completeExceptionally(Exception(it))
            }
            // The listeners are set before the server starts, so an early connection or
            // acknowledge is not missed.
            _ftpServer.startSupervisorApproaching()

            // Connect to the device and broadcast availability via UDP broadcasts
            listener.onStatusChanged(Status.CONNECTING_TO_DEVICE)
            _wifiDirectClient.connectToDeviceAsync(device)
            _wifiDirectClient.stopPeerDiscovery()
            // Launched in its own scope rather than as a child of start's coroutine, so nothing
            // cancels it automatically; the finally below cancels it even when await throws.
            val broadcastJob = CoroutineScope(Dispatchers.IO).launch {
                startBroadcast()
            }

            try
            {
                result.await()
            }
            finally
            {
                broadcastJob.cancel()
            }

            listener.onStatusChanged(Status.ACKNOWLEDGE_RECEIVED)
        }
        catch (ex: Exception)
        {
            listener.onError(ex)
        }
        finally
        {
            // Cleanup resources
            _wifiDirectClient.stop()
            _ftpServer.stop()
        }
    }

    /**
     * Hands the listener a list that is refilled in place on each peer change, then suspends until
     * the listener's selection callback resumes it with the chosen device.
     */
    private suspend fun findDevice(): WifiP2pDevice
    {
        return suspendCancellableCoroutine { cont ->
            val foundDevices = ArrayList<WifiP2pDevice>()

            listener.onDeviceListAvailable(foundDevices) {
                cont.resume(it)
            }

            _wifiDirectClient.findAvailableDevices()
            // Each update replaces the list's contents, and onDeviceListRefresh tells the listener
            // to redraw the same list object it already holds.
            _wifiDirectClient.setOnPeersChangedListener {
                foundDevices.clear()
                foundDevices.addAll(it)

                listener.onDeviceListRefresh()
            }
        }
    }

    /**
     * Never returns normally; it sends until its coroutine is cancelled at the delay. Each pass
     * sends one packet per local address, each on a fresh socket that is closed right after.
     */
    suspend fun startBroadcast()
    {
        // Broadcast availability via UDP on the LAN interface IP address
        val ipAddresses = _wifiDirectClient.getLocalIPAddresses()

        while (true) {
            for (subnet in ipAddresses) {
                try {
                    DatagramSocket().use { socket ->
                        socket.broadcast = true
                        val msgBytes ="GSF".toByteArray()
                        val broadcastOption = byteArrayOf(subnet[0], subnet[1], subnet[2], 255.toByte())
                        val packet = DatagramPacket(
                            msgBytes,
                            msgBytes.size,
                            InetAddress.getByAddress(broadcastOption),
                            UDP_BROADCAST_PORT
                        )
                        socket.send(packet)
                    }
                } catch (_: Throwable) {
                    // Ignore, device may not be connected to the interface
                }
            }
            // 10 times a second
            delay(100)
        }
    }

    private companion object {
        /**
         * Destination port of every broadcast packet.
         */
        const val UDP_BROADCAST_PORT = 51235
    }
}
