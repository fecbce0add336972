/*
 * Horizontal bar whose Float overload truncates toward zero, so 72.9f shows as 72, and passes the
 * animate flag on.
 */
package fr.belneria.screens.home

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** The reading's horizontal progress bar, in percent. */
class ReadingProgressBar(context: Context, attrs: AttributeSet?) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {

    fun setProgress(progress: Float, animate: Boolean) = setProgress(progress.toInt(), animate)
}
