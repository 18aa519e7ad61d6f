// Stand-in for the code-scanner library's CodeScannerView (com.budiyev.android:code-scanner),
// which is not served. There is no camera here: the view is an empty frame the scanner is bound to.
package com.budiyev.android.codescanner

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class CodeScannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs)
