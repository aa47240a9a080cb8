/*
 * Shows a "+" and a "–" zoom button and places them by screen orientation. Each click is passed to
 * zoomListener, with true for zoom in and false for zoom out. Each click and each switch to
 * visible restarts one coroutine timer. When the timer runs out, the control fades away after the
 * system zoom-controls timeout. The timer is cancelled when autoDismiss is turned off or the view
 * is detached.
 */
package dev.raltelio.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.AlphaAnimation
import android.widget.RelativeLayout
import name.raltelio.common.compat.VersionedDisplay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.alrovik.moon.pro.android.R
import app.widgets.StateCallback
import app.widgets.ZoomInClickListener
import app.widgets.ZoomOutClickListener

/**
 * A view containing controls for zoom: a "+" and a "-" button, placed according to the
 * screen orientation. Hides itself after the zoom controls timeout while [autoDismiss] is on.
 */
class ZoomControl : RelativeLayout {
    private lateinit var zoomInButton: ZoomButton
    private lateinit var zoomOutButton: ZoomButton
    /**
     * Holds at most one pending hide. Each restart cancels the old job before starting a new one.
     */
    private var autoDismissJob: Job? = null

    var autoDismiss: Boolean = true
        set(autoDismiss) {
            field = autoDismiss
            // Turning autoDismiss off cancels the pending hide. Turning it back on starts no timer
            // until the next click or show.
            if (!autoDismiss) autoDismissJob?.cancel()
        }
    var zoomListener: StateCallback? = null

    /**
     * The setter writes both buttons, but the getter reads only the zoom-in button. Both values
     * stay equal only if the speed is set here.
     */
    var zoomSpeed : Long
        set(value) {
            zoomInButton.zoomSpeed = value
            zoomOutButton.zoomSpeed = value
        }
        get() {
            return zoomInButton.zoomSpeed
        }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.zoom_control, this, true)

        zoomOutButton = findViewById<ZoomButton>(R.id.zoom_out)!!
        zoomOutButton.text = "\u2013"
        zoomOutButton.setOnClickListener(ZoomOutClickListener(this))

        zoomInButton = findViewById<ZoomButton>(R.id.zoom_in)!!
        zoomInButton.text = "+"
        zoomInButton.setOnClickListener(ZoomInClickListener(this))

        val windowSize = VersionedDisplay.getInstance(context)
        // Equal width and height counts as portrait. In landscape, "+" sits above "–" at the start
        // edge. In portrait, "+" sits at the bottom, to the end side of "–".
        if (windowSize.width > windowSize.height) {  // align start edge in landscape
            (zoomInButton.layoutParams as RelativeLayout.LayoutParams).apply {
                addRule(ALIGN_PARENT_START)
                addRule(ABOVE, R.id.zoom_out)
            }
        } else {    // align bottom edge in portrait
            (zoomInButton.layoutParams as RelativeLayout.LayoutParams).apply {
                addRule(ALIGN_PARENT_BOTTOM)
                addRule(END_OF, R.id.zoom_out)
            }
        }
    }

    fun onZoomOutClick(view: View) {
        restartAutoDismiss()
        // With no zoomListener, a click only restarts the auto-dismiss timer.
        zoomListener?.onStateChanged(false)
    }

    fun onZoomInClick(view: View) {
        restartAutoDismiss()
        zoomListener?.onStateChanged(true)
    }

    /**
     * Makes the control visible.
     */
    fun show() {
        // The check stops the fade-in from replaying when the control is already visible.
        if (visibility != View.VISIBLE) animateVisibility(View.VISIBLE, 0.0f, 1.0f)
    }

    /**
     * Hides the control.
     */
    fun hide() {
        if (visibility == View.VISIBLE) animateVisibility(View.GONE, 1.0f, 0.0f)
    }

    private fun restartAutoDismiss() {
        if (autoDismiss) {
            autoDismissJob?.cancel()
            // The wait runs off the main thread, then switches to Main because hide() changes the
            // view. The scope is not tied to the view, so only cancel() stops it.
            autoDismissJob = CoroutineScope(Dispatchers.Default).launch {
                delay(zoomControlsTimeout)
                withContext(Dispatchers.Main) {
                    hide()
                }
            }
        }
    }

    private fun animateVisibility(endVisibility: Int, from: Float, to: Float) {
        if (visibility != endVisibility) {
            // Setting VISIBLE goes through the setVisibility override. That is how show() also
            // starts the auto-dismiss timer.
            visibility = endVisibility
            requestLayout()

            val animation = AlphaAnimation(from, to)
            animation.duration = 500L
            startAnimation(animation)
        }
    }

    /**
     * @see View.onDetachedFromWindow
     */
    override fun onDetachedFromWindow() {
        // Cancelling here keeps a pending timer from calling hide() on a detached view.
        autoDismissJob?.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * @see View.setVisibility
     */
    override fun setVisibility(visibility: Int) {
        // Any call that makes the control visible restarts the timer, including show().
        super.setVisibility(visibility)
        // Restart the auto-dismiss timer whenever the control is shown
        if (visibility == View.VISIBLE) restartAutoDismiss()
    }

    fun setForegroundColor(color: Int) {
        zoomInButton.setTextColor(color)
        zoomOutButton.setTextColor(color)
    }

    /**
     * Sets whether the zoom in button is enabled.
     */
    fun setZoomInEnabled(enabled: Boolean) {
        zoomInButton.isEnabled = enabled;
    }

    /**
     * Sets whether the zoom out button is enabled.
     */
    fun setZoomOutEnabled(enabled: Boolean) {
        zoomOutButton.isEnabled = enabled
    }

    companion object {
        /**
         * Read once from the system view configuration when the companion object first loads.
         */
        private val zoomControlsTimeout : Long = ViewConfiguration.getZoomControlsTimeout()
    }
}
