/*
 * Repeats clicks while the button is held. A long press starts a runnable that clicks and posts
 * itself again after zoomSpeed milliseconds, and it stops once the button is no longer pressed or
 * the touch ends.
 */
package dev.raltelio.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.Button

/**
 * A text button that, while held down, clicks again every [zoomSpeed] milliseconds.
 */
class ZoomButton(context: Context, attrs: AttributeSet?) : Button(context, attrs) {
    var zoomSpeed: Long = 1000

    private val repeater = object : Runnable {
        override fun run() {
            if (isPressed) {
                performClick()
                postDelayed(this, zoomSpeed)
            }
        }
    }

    init {
        setOnLongClickListener {
            post(repeater)
            // Returning true consumes the long press, so no extra click is performed when the
            // finger is lifted.
            true
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            // Removing the callback stops a pending repeat at once, without waiting for its
            // isPressed check.
            removeCallbacks(repeater)
        }
        return super.onTouchEvent(event)
    }
}
