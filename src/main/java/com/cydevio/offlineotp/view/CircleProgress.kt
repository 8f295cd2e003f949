/*
 * Draws a square countdown ring and animates it. The elapsed part is stroked with progressPaint
 * clockwise from twelve o'clock, and the rest with bgPaint. startAnimator builds a ValueAnimator
 * from the already elapsed angle to 360 over the remaining seconds. Every frame stores the angle
 * in sweepAngle and redraws, each new whole second reports the remaining seconds as text, and the
 * end callback fires when the animation finishes. stopAnimator removes the listeners before
 * cancelling, so neither callback runs after it.
 */
package com.cydevio.offlineotp.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.fragment.OTPFragment.Companion.COUNT_TIME

class CircleProgress @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    /**
     * 控件大小
     */
    private var viewWidth = 0

    /**
     * 角度
     */
    private var sweepAngle = 0f

    /**
     * 背景色
     */
    private var bgColor = 0

    /**
     * 进度色     */
    private var progressColor = 0

    /**
     * 圆形的线宽     */
    private var progressWidth = 0f

    /**
     * 进度画笔的线宽     */
    private var bgCircleWidth = 0f

    /**
     * 圆形Rect     */
    private var mRectF = RectF()
    /**
     * Extra inset added to the stroke width on every side of mRectF.
     */
    private val offset = context.resources.getDimensionPixelSize(R.dimen.dp_4)

    // 背景画笔
    private val bgPaint = Paint()

    // 进度画笔
    private val progressPaint = Paint()

    /**
     * 圆的X轴位置 中间     */
    private var circleX = 0f

    /**
     * 圆的Y轴位置 顶部     */
    private var circleY = 0f

    /**
     * 动画     */
    private var animator: ValueAnimator? = null

    /**
     * 起始角度     */
    private var startArc = 0f

    /**
     * 当前时间     */
    private var mCurrentTime = 0

    private var onUpdateListener: (time: String) -> Unit = { }
    private var onEndListener: () -> Unit = { }

    fun setOnUpdateListener(listener: (time: String) -> Unit) {
        onUpdateListener = listener
    }

    fun setOnEndListener(listener: () -> Unit) {
        onEndListener = listener
    }

    init {
        initAttrs(context, attrs, defStyleAttr)
        bgPaint.apply {
            isAntiAlias = true
            // The background ring is stroked with progressWidth and the progress arc with
            // bgCircleWidth, as read in initAttrs.
            strokeWidth = progressWidth
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            color = bgColor
        }
        progressPaint.apply {
            style = Paint.Style.STROKE
            color = progressColor
            isAntiAlias = true
            strokeWidth = bgCircleWidth
        }
        setLayerType(LAYER_TYPE_SOFTWARE, null)

    }

    private fun initAttrs(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        // Each attribute missing from the XML or style falls back to a resource default, and the
        // TypedArray is recycled once read.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.CircleProgress, defStyleAttr, 0)
        bgColor = ta.getColor(R.styleable.CircleProgress_bgColor, ContextCompat.getColor(context, R.color.white))
        progressColor = ta.getColor(R.styleable.CircleProgress_progressColor, ContextCompat.getColor(context, R.color.t_33333333))
        progressWidth = ta.getDimension(R.styleable.CircleProgress_progressWidth, context.resources.getDimensionPixelSize(R.dimen.dp_5).toFloat())
        bgCircleWidth = ta.getDimension(R.styleable.CircleProgress_bgCircleWidth, context.resources.getDimensionPixelSize(R.dimen.dp_3).toFloat())
        ta.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Only the width is used; the view is forced square, so its height spec is ignored.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        mRectF.apply {
            left = progressWidth + offset
            top = progressWidth + offset
            right = viewWidth - progressWidth - offset
            bottom = viewWidth - progressWidth - offset
        }
        circleX = viewWidth.toFloat() / 2
        circleY = progressWidth + offset
        setMeasuredDimension(viewWidth, viewWidth)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Canvas angles run clockwise from three o'clock, so 270 is twelve o'clock. With
        // sweepAngle 90, the progress arc covers the top-right quarter and the background arc
        // covers the other 270 degrees.
        canvas.drawArc(mRectF, 270f, sweepAngle, false, progressPaint)
        canvas.drawArc(mRectF, 270f + sweepAngle, 360f - sweepAngle, false, bgPaint)
    }

    /**
     * 开启动画     */
    fun startAnimator(time: Int) {
        // time is the number of seconds already elapsed in the period. Were COUNT_TIME 30 and time
        // 10, the ring would start at 120 degrees and run 20000 ms to the full circle.
        startArc = (time.toDouble() / COUNT_TIME * 360).toFloat()
        animator = ValueAnimator.ofFloat(startArc, 360f)
        // A time above COUNT_TIME gives a negative duration, which ValueAnimator rejects with an
        // exception.
        animator?.duration = (COUNT_TIME - time).toLong() * 1000
        animator?.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                sweepAngle = animator.animatedValue.toString().toFloat()
                // Whole seconds played, by integer division. The callback fires only when this
                // value changes, so with the example above it reports 19 after one second and 0 at
                // the last frame.
                val currentTime = (animator.currentPlayTime / 1000).toInt()
                if (mCurrentTime != currentTime) {
                    onUpdateListener((COUNT_TIME - time - currentTime).toString())
                }
                mCurrentTime = currentTime
                postInvalidate()
            }
        })
        animator?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                onEndListener()
            }
        })
        animator?.start()
    }

    fun stopAnimator() {
        // cancel() also calls onAnimationEnd, so the end listener is removed first.
        animator?.removeAllListeners()
        animator?.cancel()
    }
}
