/*
 * Turns a theme attribute into a color integer by looking it up in the context's theme, following
 * references, then loading the color resource if one is referenced, else returning the inline
 * data.
 */
package ca.norvatro.gsfmap

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat

class Theme {
    companion object {
        fun getColorFromAttr(
            context: Context,
            @AttrRes attrColor: Int
        ): Int {
            val typedValue = context.resolveThemeAttr(attrColor)
            // A nonzero resourceId means the attribute points to a color resource; zero means the
            // color was stored inline in data.
            return if (typedValue.resourceId != 0) ContextCompat.getColor(context, typedValue.resourceId) else typedValue.data
        }

        private fun Context.resolveThemeAttr(@AttrRes attrRes: Int): TypedValue {
            val typedValue = TypedValue()
            theme.resolveAttribute(attrRes, typedValue, true)
            return typedValue
        }
    }
}
