package com.galdano.nextv

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import com.galdano.nextv.scenes.vod_list.CategoriesBackgroundView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CategoriesBackgroundViewTest {

    @Test
    fun maskIsDrawnOverTheChildren() {
        val context = RuntimeEnvironment.getApplication()
        val drawn = mutableListOf<String>()
        val view = CategoriesBackgroundView(context, Robolectric.buildAttributeSet().build())
        view.addView(object : View(context) {
            override fun onDraw(canvas: Canvas) { drawn += "child" }
        })
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 100, 10)
        view.draw(object : Canvas() {
            override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
                if (paint === view.maskPaint) drawn += "mask"
            }
        })
        assertEquals(listOf("child", "mask"), drawn)
    }
}
