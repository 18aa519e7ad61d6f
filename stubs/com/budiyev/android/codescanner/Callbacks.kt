// Stand-in for the code-scanner library's callback and mode types (com.budiyev.android:code-scanner),
// which is not served. Only the members QrScanner uses.
package com.budiyev.android.codescanner

fun interface DecodeCallback {
    fun onDecoded(result: CodeScanner.Result)
}

fun interface ErrorCallback {
    fun onError(thrown: Throwable)
}

enum class AutoFocusMode {
    SAFE,
    CONTINUOUS
}

enum class ScanMode {
    SINGLE,
    CONTINUOUS,
    PREVIEW
}
