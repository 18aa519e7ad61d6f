package ca.norvatro.gsfmap

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class TestView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    val attrs: AttributeSet? = attrs;

    init {
        // Throwing here means this view never renders in the layout preview.
        if (isInEditMode) {
            // If we're running in edit mode (showing this view in the XML Designer),
            // then don't execute the view's behaviour.
            throw Exception();
        }

        inflate(context, R.layout.test_view, this)
    }
}
