/*
 * Transfer-completion callback: if a data.gpkg path was recorded, it starts the import, then
 * resumes the suspended caller.
 */
package ca.norvatro.gsfmobile.ui

import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TransferCompletion(private val dataGpkgToImport: Ref.ObjectRef<String?>,
                         private val sendData: SendData,
                         private val continuation: CancellableContinuation<Unit>
) : () -> Unit {
    override fun invoke() {
        if(dataGpkgToImport.element != null){
            // The import runs in its own coroutine on the main dispatcher, so the resume below
            // does not wait for it to finish.
            sendData.lifecycleScope.launch(Dispatchers.Main) {
                GeopackageImport(dataGpkgToImport)()
            }
        }
        Log.i("GSFLOG", "onTransferCompleted")
        continuation.resume(Unit)
    }

}
