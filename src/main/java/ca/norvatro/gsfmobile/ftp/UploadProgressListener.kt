/*
 * Turns SFTP transfer events into an overall upload percentage reported through a callback. Only
 * transfer does work; every other listener method is empty. The per-file byte map, the running
 * byte total and the last reported percent come from the caller as mutable references, so that
 * state is shared with the caller and persists across events.
 */
package ca.norvatro.gsfmobile.ftp

import torrinor.SftpConnectedEvent
import torrinor.SftpConnectionStatusEvent
import torrinor.SftpDirListEvent
import torrinor.SftpDisconnectedEvent
import torrinor.SftpEndTransferEvent
import torrinor.SftpErrorEvent
import torrinor.SftpEventListener
import torrinor.SftpLogEvent
import torrinor.SftpSSHCustomAuthEvent
import torrinor.SftpSSHKeyboardInteractiveEvent
import torrinor.SftpSSHServerAuthenticationEvent
import torrinor.SftpSSHStatusEvent
import torrinor.SftpStartTransferEvent
import torrinor.SftpTransferEvent
import kotlin.jvm.internal.Ref

/**
 * totalSize is the combined byte size of the upload and serves as the divisor for every
 * percentage.
 */
class UploadProgressListener(
    private val totalTransferByFile: MutableMap<String, Long>,
    private val totalBytesTransferredAllFiles: Ref.LongRef,
    private val totalSize: Long,
    private val currentPercent: Ref.IntRef,
    private val callback: (Int) -> Unit
) : SftpEventListener {

    override fun connectionStatus(e: SftpConnectionStatusEvent?) {
        // No implementation needed
    }

    override fun connected(e: SftpConnectedEvent?) {
        // No implementation needed
    }

    override fun disconnected(e: SftpDisconnectedEvent?) {
        // No implementation needed
    }

    override fun dirList(e: SftpDirListEvent?) {
        // No implementation needed
    }

    override fun endTransfer(e: SftpEndTransferEvent?) {
        // No implementation needed
    }

    override fun error(e: SftpErrorEvent?) {
        // No implementation needed
    }

    override fun log(e: SftpLogEvent?) {
        // No implementation needed
    }

    override fun startTransfer(e: SftpStartTransferEvent?) {
        // No implementation needed
    }

    override fun transfer(e: SftpTransferEvent?) {
        // The file's entry is overwritten, not added to, so the map keeps the latest count
        // reported for each file. A null event or file name is stored under the empty-string key.
        totalTransferByFile[e?.localFile ?: ""] = e?.bytesTransferred ?: 0L
        totalBytesTransferredAllFiles.element = totalTransferByFile.values.sum()
        // For example, 300 of 1200 bytes gives 25.0, truncated to 25.
        val percent = (totalBytesTransferredAllFiles.element.toDouble() / totalSize * 100).toInt()
        // The callback fires only when the percentage rises, so a repeated or lower value is not
        // reported.
        if (percent > currentPercent.element) {
            callback(percent)
            currentPercent.element = percent
        }
    }

    override fun SSHCustomAuth(e: SftpSSHCustomAuthEvent?) {
        // No implementation needed
    }

    override fun SSHKeyboardInteractive(e: SftpSSHKeyboardInteractiveEvent?) {
        // No implementation needed
    }

    override fun SSHServerAuthentication(e: SftpSSHServerAuthenticationEvent?) {
        // No implementation needed
    }

    override fun SSHStatus(arg0: SftpSSHStatusEvent?) {
        // No implementation needed
    }
}
