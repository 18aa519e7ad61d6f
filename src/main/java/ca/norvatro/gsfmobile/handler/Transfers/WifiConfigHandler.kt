/*
 * Reads a Wi-Fi credentials file, registers the network it describes with the system WifiManager,
 * then asks the system to connect to it. importWifiConfig parses the text into SSID, security type
 * and password and hands them to createWifiConfig, which builds a WifiConfiguration.
 * importWifiConfig then adds and enables that configuration, and any exception along the way is
 * logged through ExceptionManager rather than thrown.
 */
package ca.norvatro.gsfmobile.handler.Transfers

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager

import ca.norvatro.gsfmobile.log.ExceptionManager

import java.io.File
import java.util.StringTokenizer

class WifiConfigHandler {
    companion object {

        fun importWifiConfig(context: Context, wifiFile: File) {
            try {
                val parseRegex = ";"
                val stringBuilder = wifiFile.readText()

                // Each ';' ends a field and empty fields are skipped, so text like
                // WIFI:S:Lab;T:WPA;P:secret;; yields SSID Lab, type WPA and password secret; fewer
                // than three fields throws NoSuchElementException, which the catch below logs.
                val delimiter = StringTokenizer(stringBuilder, parseRegex)
                val newSsid = delimiter.nextToken().replaceFirst("WIFI:S:", "")
                val newKey = delimiter.nextToken().replaceFirst("T:", "")
                val newPass = delimiter.nextToken().replaceFirst("P:", "")

                val wifiConfiguration = createWifiConfig(newSsid, newPass, newKey)

                val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val networkId = wifiManager.addNetwork(wifiConfiguration)

                wifiManager.enableNetwork(networkId, true)

            } catch (ex: Exception) {
                ExceptionManager.Companion.logException(ex)
            }
        }
        /**
         * Builds the configuration from scratch: every allowed bitset is cleared first so only the
         * flags set for the chosen scheme remain, and the SSID is wrapped in double quotes as
         * WifiConfiguration expects for a text SSID.
         */
        private fun createWifiConfig(networkSSID: String, networkPass: String, encryptionScheme: String): WifiConfiguration {
            val WifiConfig = WifiConfiguration()
            WifiConfig.allowedAuthAlgorithms.clear()
            WifiConfig.allowedGroupCiphers.clear()
            WifiConfig.allowedKeyManagement.clear()
            WifiConfig.allowedPairwiseCiphers.clear()
            WifiConfig.allowedProtocols.clear()
            WifiConfig.SSID = "\"" + networkSSID + "\""

            // Only the exact strings WEP and WPA set credentials; any other type, such as nopass,
            // leaves a configuration carrying just the quoted SSID.
            if (encryptionScheme == "WEP") {
                WifiConfig.hiddenSSID = true
                WifiConfig.wepKeys[0] = "\"" + networkPass + "\""
                WifiConfig.allowedAuthAlgorithms[WifiConfiguration.AuthAlgorithm.SHARED] = true
                WifiConfig.allowedGroupCiphers[WifiConfiguration.GroupCipher.WEP104] = true
                WifiConfig.allowedGroupCiphers[WifiConfiguration.GroupCipher.WEP40] = true
                WifiConfig.allowedGroupCiphers[WifiConfiguration.GroupCipher.TKIP] = true
                WifiConfig.allowedGroupCiphers[WifiConfiguration.GroupCipher.CCMP] = true
                WifiConfig.allowedKeyManagement[WifiConfiguration.KeyMgmt.NONE] = true
                WifiConfig.wepTxKeyIndex = 0
            } else if (encryptionScheme == "WPA") {
                WifiConfig.preSharedKey = "\"" + networkPass + "\""
                WifiConfig.hiddenSSID = true
                WifiConfig.allowedAuthAlgorithms[WifiConfiguration.AuthAlgorithm.OPEN] = true
                WifiConfig.allowedGroupCiphers[WifiConfiguration.GroupCipher.TKIP] = true
                WifiConfig.allowedGroupCiphers[WifiConfiguration.GroupCipher.CCMP] = true
                WifiConfig.allowedKeyManagement[WifiConfiguration.KeyMgmt.WPA_PSK] = true
                WifiConfig.allowedPairwiseCiphers[WifiConfiguration.PairwiseCipher.TKIP] = true
                WifiConfig.allowedPairwiseCiphers[WifiConfiguration.PairwiseCipher.CCMP] = true
                WifiConfig.allowedProtocols[WifiConfiguration.Protocol.WPA] = true
                WifiConfig.status = WifiConfiguration.Status.ENABLED
            }
            return WifiConfig
        }
    }
}
