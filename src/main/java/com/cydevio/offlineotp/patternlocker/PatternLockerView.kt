/*
 * Draws a 3x3 grid of points and records, in touch order, which points one finger stroke passes
 * over. Touch events add points through checkHit and hand the listener copies of the list. A lift
 * marks the view finished, and a finished stroke ignores touches until clearTask runs a second
 * later, resets the state and reports onClear. updateStatus only recolours the drawing, so the
 * caller decides whether a completed pattern was wrong.
 */
package com.cydevio.offlineotp.patternlocker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.cydevio.offlineotp.R
import kotlin.math.hypot
import kotlin.math.min

/**
 * 3x3 手势解锁控件，点的序号 0..8 按行排列
 */
class PatternLockerView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val normalColor = ContextCompat.getColor(context, R.color.colorPrimary)
    private val errorColor = ContextCompat.getColor(context, R.color.c_f76260)
    private val idleColor = ContextCompat.getColor(context, R.color.c_666666)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 2 * resources.displayMetrics.density
    }

    private val hitIndexList = ArrayList<Int>()
    private var listener: OnPatternChangeListener? = null
    private var isError = false
    private var isTouching = false
    // A finished pattern stays on screen, ignoring touches, until it clears itself.
    private var isFinished = false
    private var touchX = 0f
    private var touchY = 0f

    /**
     * Posted one second after completion; it ends the finished state, so touches are accepted
     * again.
     */
    private val clearTask = Runnable {
        hitIndexList.clear()
        isError = false
        isFinished = false
        invalidate()
        listener?.onClear(this)
    }

    fun setOnPatternChangedListener(listener: OnPatternChangeListener?) {
        this.listener = listener
    }

    /**
     * 以正常或错误颜色显示已完成的手势
     */
    fun updateStatus(isError: Boolean) {
        this.isError = isError
        invalidate()
    }

    // Square grid in the smaller dimension, centred in the view.
    private val cellSize get() = min(width, height) / 3f
    private val radius get() = cellSize * 0.3f
    /**
     * Example: a 900x1200 view gives cellSize 300 and radius 90, so point 4 sits at (0 + 300*1.5,
     * 150 + 300*1.5) = (450, 600).
     */
    private fun cx(index: Int) = (width - cellSize * 3) / 2 + cellSize * (index % 3 + 0.5f)
    private fun cy(index: Int) = (height - cellSize * 3) / 2 + cellSize * (index / 3 + 0.5f)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Still returns true, so the view keeps taking the events while the result is shown.
        if (isFinished) return true
        touchX = event.x
        touchY = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                hitIndexList.clear()
                isError = false
                isTouching = true
                listener?.onStart(this)
                checkHit()
            }
            MotionEvent.ACTION_MOVE -> checkHit()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isTouching = false
                // A lift with no point hit, or a cancel, only clears the list: the listener gets
                // neither onComplete nor onClear.
                if (event.action == MotionEvent.ACTION_UP && hitIndexList.isNotEmpty()) {
                    isFinished = true
                    listener?.onComplete(this, ArrayList(hitIndexList))
                    postDelayed(clearTask, 1000)
                } else {
                    hitIndexList.clear()
                }
            }
        }
        invalidate()
        return true
    }

    /**
     * Any point within radius of the touch is added once, so revisits are ignored. A radius of 0.3
     * cell leaves the circles 0.4 cell apart, so one event hits at most one point. Points crossed
     * between two samples are missed.
     */
    private fun checkHit() {
        for (i in 0..8) {
            if (i !in hitIndexList && hypot(touchX - cx(i), touchY - cy(i)) <= radius) {
                hitIndexList.add(i)
                listener?.onChange(this, ArrayList(hitIndexList))
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        val color = if (isError) errorColor else normalColor
        paint.color = color
        paint.style = Paint.Style.STROKE
        for (i in 1 until hitIndexList.size) {
            val a = hitIndexList[i - 1]
            val b = hitIndexList[i]
            canvas.drawLine(cx(a), cy(a), cx(b), cy(b), paint)
        }
        // Rubber-band segment from the last hit point to the finger, drawn only while touching.
        if (isTouching && hitIndexList.isNotEmpty()) {
            val last = hitIndexList.last()
            canvas.drawLine(cx(last), cy(last), touchX, touchY, paint)
        }
        // Circles are drawn after the lines, so filled hit points cover the line ends.
        for (i in 0..8) {
            val hit = i in hitIndexList
            paint.color = if (hit) color else idleColor
            paint.style = if (hit) Paint.Style.FILL else Paint.Style.STROKE
            canvas.drawCircle(cx(i), cy(i), radius, paint)
        }
    }
}
