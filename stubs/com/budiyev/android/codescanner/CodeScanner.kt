// Stand-in for the code-scanner library's CodeScanner (com.budiyev.android:code-scanner), which is
// not served. The camera is a device: no frames are read. The text of a code comes from decode(),
// which a run or a test calls with the text the code holds.
package com.budiyev.android.codescanner

import android.content.Context

class CodeScanner(context: Context, val view: CodeScannerView) {

    var camera: Int = CAMERA_BACK
    private var _formats: List<String> = ALL_FORMATS
    val formats: List<String>
        get() = _formats
    var autoFocusMode: AutoFocusMode = AutoFocusMode.SAFE
    var scanMode: ScanMode = ScanMode.SINGLE
    var isAutoFocusEnabled: Boolean = true
    var isFlashEnabled: Boolean = false
    var decodeCallback: DecodeCallback? = null
    var errorCallback: ErrorCallback? = null

    /** True between startPreview() and the end of a SINGLE scan or releaseResources(). */
    var isPreviewActive: Boolean = false
        private set

    fun setFormats(formats: List<String>) {
        _formats = formats
    }

    fun startPreview() {
        isPreviewActive = true
    }

    fun stopPreview() {
        isPreviewActive = false
    }

    fun releaseResources() {
        isPreviewActive = false
    }

    /**
     * Hands the scanner the text of a code as if the camera had read it. Nothing happens while the
     * preview is stopped; in SINGLE mode the preview stops after the code is passed on.
     */
    fun decode(text: String) {
        if (!isPreviewActive || scanMode == ScanMode.PREVIEW) return
        if (scanMode == ScanMode.SINGLE) {
            isPreviewActive = false
        }
        decodeCallback?.onDecoded(Result(text))
    }

    /** A decoded code. */
    class Result(val text: String)

    companion object {
        const val CAMERA_BACK = -1
        const val CAMERA_FRONT = -2
        val ONE_DIMENSIONAL_FORMATS: List<String> = listOf(
            "CODABAR", "CODE_39", "CODE_93", "CODE_128", "EAN_8", "EAN_13", "ITF", "RSS_14",
            "RSS_EXPANDED", "UPC_A", "UPC_E", "UPC_EAN_EXTENSION"
        )
        val TWO_DIMENSIONAL_FORMATS: List<String> = listOf(
            "AZTEC", "DATA_MATRIX", "MAXICODE", "PDF_417", "QR_CODE"
        )
        val ALL_FORMATS: List<String> = ONE_DIMENSIONAL_FORMATS + TWO_DIMENSIONAL_FORMATS
    }
}
