/*
 * Adds two switches to ViewPager that are read on every touch and measure. When swipeEnabled is
 * off, paging by touch is blocked. When countBiggestContent is on, onMeasure sizes the pager to
 * its tallest child.
 */
package cz.jalmevel.cityguide.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager

/** A ViewPager whose swiping can be switched off and which can take the height of its tallest page. */
class CustomViewPager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    private var swipeEnabled = true
    private var countBiggestContent = false

    fun setSwipeEnabled(enabled: Boolean) {
        swipeEnabled = enabled
    }

    fun setCountBiggestContent(count: Boolean) {
        countBiggestContent = count
        requestLayout()
    }

    /**
     * With swiping off, both methods return false, so the pager neither intercepts nor handles
     * touches and they stay with the pages.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = swipeEnabled && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean = swipeEnabled && super.onTouchEvent(ev)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (!countBiggestContent) return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Each child is measured with an unspecified height to get its natural height; for
            // example, children of 200 and 350 px give an exact height of 350. Only current
            // children count.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            height = maxOf(height, child.measuredHeight)
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    }
}
