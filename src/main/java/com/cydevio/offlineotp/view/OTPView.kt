/*
 * Draws a string one character at a time in white, with the first character at the left edge and
 * equal gaps between characters. setText measures each character, stores the widths and the shared
 * gap, then requests a redraw. onDraw walks the characters in order, and drawText moves x forward
 * by the previous character's width plus the gap.
 */
package com.cydevio.offlineotp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.ext.getMetrics

class OTPView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {


    private val paint by lazy { Paint() }
    /**
     * Created on first use from the size known at that moment; its centre sets the text baseline.
     */
    private val rect by lazy { RectF(0F, 0F, viewWidth.toFloat(), viewHeight.toFloat()) }
    private val list by lazy { arrayListOf<Float>() }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        // Height follows width as one fifth of it plus dp_5, e.g. 200 px plus dp_5 for a 1000 px
        // width.
        viewHeight =
            viewWidth / 5 + resources.getDimensionPixelSize(R.dimen.dp_5)
        setMeasuredDimension(viewWidth, viewHeight)
    }

    private var viewHeight = 0
    private var viewWidth = 0
    private var textOffset = 0F
    private var text: String? = null
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (text != null) {
            val fontMetrics = paint.fontMetrics
            val fontHeight: Float = fontMetrics.top + fontMetrics.bottom
            // top is negative and bottom is positive, so subtracting half their sum centres the
            // glyphs vertically on the rect's middle.
            val baseLineY = rect.centerY() - fontHeight / 2
            for (i in text!!.indices) {
                drawText(canvas, text!![i].toString(), i, baseLineY)
            }
        }
    }

    private var drawX = 0F

    private fun drawText(canvas: Canvas, text: String, i: Int, baseLineY: Float) {
        drawX = if (i == 0) {
            0F
        } else {
            // Relies on calls arriving with i rising from 0, because drawX still holds the
            // previous character's position.
            drawX + list[i - 1] + textOffset
        }
        canvas.drawText(text, drawX, baseLineY, paint)
    }

    fun setText(text: String, isCircleView: Boolean = false) {
        if (text.isEmpty()) {
            return
        }
        this.text = text
        this.list.clear()
        paint.textSize = resources.getDimensionPixelSize(R.dimen.dp_44).toFloat()
        paint.color = ContextCompat.getColor(context, R.color.white)
        // The width is worked out from the screen only when the view has not been measured yet.
        if (viewWidth == 0) {
            viewWidth = if (isCircleView) {
                getMetrics(context).widthPixels - resources.getDimensionPixelSize(R.dimen.dp_176)
            } else {
                ((getMetrics(context).widthPixels * 0.64) - resources.getDimensionPixelSize(R.dimen.dp_60)).toInt()
            }
        }
        viewHeight = viewWidth / 5 + resources.getDimensionPixelSize(R.dimen.dp_5)
        var sum = 0F
        for (c in text) {
            paint.measureText(c.toString()).let {
                list.add(it)
                sum += it
            }
        }
        // spread the remaining width evenly between the characters
        textOffset = (viewWidth - sum) / (text.length - 1)
        invalidate()
    }
}
