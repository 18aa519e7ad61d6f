/*
 * Turns SFTP transfer progress events into whole-number percentages of a known total size and
 * passes each new percentage to a callback. The last reported percentage lives in a caller-owned
 * IntRef, so repeated events at the same percentage are dropped, and the callback's Boolean result
 * is written back to the event's cancel flag.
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

class DownloadFileAsyncListener(
        private val totalSize: Double,
        private val lastPercent: Ref.IntRef,
        private val callback: (percent: Int) -> Boolean,
) : SftpEventListener {
    /**
     * Every event other than transfer has no effect, since these handlers are empty.
     */
    override fun SSHCustomAuth(p0: SftpSSHCustomAuthEvent?) {
    }

    override fun SSHKeyboardInteractive(p0: SftpSSHKeyboardInteractiveEvent?) {
    }

    override fun SSHServerAuthentication(p0: SftpSSHServerAuthenticationEvent?) {
    }

    override fun SSHStatus(p0: SftpSSHStatusEvent?) {
    }

    override fun connected(p0: SftpConnectedEvent?) {
    }

    override fun connectionStatus(p0: SftpConnectionStatusEvent?) {
    }

    override fun dirList(p0: SftpDirListEvent?) {
    }

    override fun disconnected(p0: SftpDisconnectedEvent?) {
    }

    override fun endTransfer(p0: SftpEndTransferEvent?) {
    }

    override fun error(p0: SftpErrorEvent?) {
    }

    override fun log(p0: SftpLogEvent?) {
    }

    override fun startTransfer(p0: SftpStartTransferEvent?) {
    }

    override fun transfer(event: SftpTransferEvent) {
        // The fraction is truncated toward zero, so 750 of 2000 bytes gives 37.5, reported as 37.
        val percent: Int = (event.bytesTransferred / totalSize * 100).toInt()
        // Only report when the whole percentage changes; the callback may cancel the transfer
        if (percent != lastPercent.element) {
            event.cancel = callback(percent)
            // This is stored after the callback, so the next event is compared against the value
            // just reported.
            lastPercent.element = percent
        }
    }

}
