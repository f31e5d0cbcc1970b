/*
 * Draws its children, then multiplies them by a horizontal alpha gradient that fades from about
 * half opacity at the left to fully transparent at 70% of the root view's width.
 */
package com.galdano.nextv.scenes.vod_list

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class CategoriesBackgroundView(
    context: Context,
    attrs: AttributeSet
): FrameLayout(context, attrs) {

    @JvmField
    val maskPaint = Paint().apply {
        // DST_IN keeps the pixels already drawn, scaled by this paint's alpha, so the shader acts
        // as a mask.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }

    init {
        // The offscreen layer confines the mask to this view's own pixels.
        setLayerType(View.LAYER_TYPE_HARDWARE, null)

        addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->

            // when layout change, setup mask shader
            maskPaint.shader = LinearGradient(0f, 0f, rootView.width.toFloat() * .7f, 0f, 0x7f000000, 0x00000000, Shader.TileMode.CLAMP)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Drawn after the children so the mask fades what they drew.
        canvas.drawRect(0f, 0f, right.toFloat(), bottom.toFloat(), maskPaint)
    }
}
