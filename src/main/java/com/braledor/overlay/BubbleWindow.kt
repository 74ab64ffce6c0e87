/*
 * Manages two overlay windows through WindowManager: a draggable round bubble and a short-lived
 * message strip. The bubble's position is stored in SharedPreferences as a side and a vertical
 * fraction, and BubblePlacement turns that into pixels for the current display size. A single
 * layout params object is shared by place, the touch tracker and settle, which write x and y into
 * it before update pushes it to the window. After a drag, settle snaps the bubble and stores the
 * result, and place then reads it back. dispose removes whichever windows are still shown.
 */
package com.braledor.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

/**
 * The floating bubble, a plain [View] added straight to the [WindowManager].
 */
@SuppressLint("ClickableViewAccessibility")
class BubbleWindow(
    private val context: Context,
    private val onTap: () -> Unit,
) {
    private val windows = context.getSystemService(WindowManager::class.java)
    private val prefs = context.getSharedPreferences("overlay_bubble", Context.MODE_PRIVATE)

    /**
     * Null means the bubble is not on screen; show and hide key off this.
     */
    private var bubble: View? = null
    private var message: View? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Pixel size, computed once from the density, used as both width and height and passed to the
     * placement maths.
     */
    private val size = 56.dp

    // One instance, so the pending removal can be cancelled again.
    private val removeMessage = Runnable { hideMessage() }

    /**
     * Mutated in place by position code; update only ever applies it to the bubble.
     */
    private val params = overlayParams(size, size).apply { gravity = Gravity.TOP or Gravity.START }

    /** Shows the bubble at the remembered position. No-op if already shown. */
    fun show() {
        if (bubble != null) return
        // Positions params before adding, so the window appears at the stored spot rather than at
        // 0,0.
        place()
        val view = createBubble()
        // If adding fails, bubble stays null, so a later show tries again.
        if (add(view, params)) bubble = view
    }

    fun hide() {
        bubble?.let(::remove)
        bubble = null
    }

    /** Dims the bubble while busy. */
    fun setBusy(busy: Boolean) {
        bubble?.alpha = if (busy) 0.5f else 1f
    }

    /**
     * Moves the shown bubble back to its remembered position for the current
     * screen size.
     */
    fun reposition() {
        val view = bubble ?: return
        // Recomputes pixels from the stored side and fraction, so a changed screen size keeps the
        // bubble on its edge at the same relative height.
        place()
        update(view)
    }

    /** Shows a message near the bottom of the screen, or a toast if that fails. */
    fun showMessage(text: String) {
        // Only one message is shown at a time, and this also cancels the old removal.
        hideMessage()
        val view = TextView(context).apply {
            this.text = text
            setTextColor(Color.WHITE)
            setPadding(16.dp, 12.dp, 16.dp, 12.dp)
            background = GradientDrawable().apply {
                setColor(0xEE222222.toInt())
                cornerRadius = 12.dp.toFloat()
            }
        }
        val messageParams = overlayParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            // With bottom gravity, y is an offset upward from the bottom edge.
            y = 96.dp
        }
        if (add(view, messageParams)) {
            message = view
            handler.postDelayed(removeMessage, MESSAGE_MS)
        } else {
            // Falls back to a toast when the overlay window cannot be added.
            Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        }
    }

    fun dispose() {
        hide()
        hideMessage()
    }

    private fun hideMessage() {
        // Cancelling first means a removal scheduled for an earlier message cannot cut short a
        // newer one.
        handler.removeCallbacks(removeMessage)
        message?.let(::remove)
        message = null
    }

    private fun createBubble(): View {
        val view = ImageView(context).apply {
            setImageResource(android.R.drawable.ic_media_play)
            scaleType = ImageView.ScaleType.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0xFFC62828.toInt())
            }
            contentDescription = "Open this video in BraleDor"
            setOnClickListener { onTap() }
        }
        val slop = ViewConfiguration.get(view.context).scaledTouchSlop

        // Finger tracker: past the touch slop the bubble follows the finger,
        // otherwise the gesture counts as a tap.
        var downX = 0f
        var downY = 0f
        var originX = 0
        var originY = 0
        var dragging = false
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    // Snapshot of the window position at touch down; moves use raw screen
                    // coordinates, so moving the window does not change the deltas.
                    originX = params.x
                    originY = params.y
                    dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    // Once past the slop, dragging stays true for the rest of the gesture, so
                    // drifting back near the start is not a tap.
                    dragging = dragging || BubblePlacement.isDrag(dx, dy, slop)
                    if (dragging) {
                        // Origin (20, 300) with a finger delta of (40.6, -10) gives params (60,
                        // 290).
                        params.x = originX + dx.toInt()
                        params.y = originY + dy.toInt()
                        update(v)
                    }
                }
                // Returning true above consumes every event, so the click listener and onTap run
                // only through this performClick.
                MotionEvent.ACTION_UP -> if (dragging) settle(v) else v.performClick()
                // No ACTION_UP follows a cancel, so settle where the last
                // ACTION_MOVE left the bubble.
                MotionEvent.ACTION_CANCEL -> if (dragging) settle(v)
            }
            true
        }
        return view
    }

    /**
     * Snaps to the nearest edge and remembers which one.
     */
    private fun settle(view: View) {
        val metrics = context.resources.displayMetrics
        val snap = BubblePlacement.snap(
            params.x, params.y, metrics.widthPixels, metrics.heightPixels, size,
        )
        // apply writes to disk in the background but updates the in-memory values at once, so
        // place below already reads the new snap.
        prefs.edit()
            .putBoolean(KEY_RIGHT, snap.onRight)
            .putFloat(KEY_Y, snap.yFraction)
            .apply()
        // Converting the stored snap back to pixels puts the bubble exactly where a later show or
        // reposition would place it.
        place()
        update(view)
    }

    private fun place() {
        // Falls back to BubblePlacement.DEFAULT when nothing has been stored yet.
        val position = BubblePosition(
            onRight = prefs.getBoolean(KEY_RIGHT, BubblePlacement.DEFAULT.onRight),
            yFraction = prefs.getFloat(KEY_Y, BubblePlacement.DEFAULT.yFraction),
        )
        val metrics = context.resources.displayMetrics
        val point = BubblePlacement.toPixels(position, metrics.widthPixels, metrics.heightPixels, size)
        params.x = point.x
        params.y = point.y
    }

    private fun overlayParams(width: Int, height: Int) = WindowManager.LayoutParams(
        width,
        height,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        // Not focusable, so touches outside it still reach the app underneath.
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    )

    /**
     * Returns false instead of throwing, so callers choose the fallback.
     */
    private fun add(view: View, layout: WindowManager.LayoutParams): Boolean = try {
        windows.addView(view, layout)
        true
    } catch (_: RuntimeException) {
        false
    }

    private fun update(view: View) {
        // Applies only to the current bubble, and only while it is attached, because
        // updateViewLayout rejects a view that has no window.
        if (view === bubble && view.isAttachedToWindow) windows.updateViewLayout(view, params)
    }

    private fun remove(view: View) {
        try {
            windows.removeView(view)
        } catch (_: IllegalArgumentException) {
            // Not attached.
        }
    }

    /**
     * Truncates: at density 2.75, 56.dp is 154 px.
     */
    private val Int.dp: Int
        get() = (this * context.resources.displayMetrics.density).toInt()

    private companion object {
        const val KEY_RIGHT = "on_right"
        const val KEY_Y = "y_fraction"
        const val MESSAGE_MS = 3500L
    }
}
