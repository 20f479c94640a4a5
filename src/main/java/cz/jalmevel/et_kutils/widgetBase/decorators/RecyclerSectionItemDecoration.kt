/*
 * Reserves space above section-start items and paints a header view over the list on each draw
 * pass. getItemOffsets pushes items down by headerOffset wherever the SectionCallback reports a
 * section start. onDrawOver inflates and measures one shared header view on its first run. It then
 * binds and draws that view above each visible child whose title differs from the previous child's
 * or which starts a section. With sticky set, the header is clamped to the top edge instead of
 * scrolling off.
 */
package cz.jalmevel.et_kutils.widgetBase.decorators

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.view.ViewGroup.getChildMeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.R
import kotlin.math.max

/**
 * Decorator for RecyclerView headers.
 *
 * @param headerOffset aspect of dividing lines between items in RecyclerView
 * @param sticky for dynamically adjusting how headers are displayed
 * @param sectionCallback callback to draw headers in RecyclerView
 * @param customLayoutId custom layout used for header
 */
class RecyclerSectionItemDecoration(
    private val headerOffset: Int, // aspect of dividing lines between items in RecyclerView
    private val sticky: Boolean,
    private val sectionCallback: SectionCallback,
    private val customLayoutId: Int? = null
) : RecyclerView.ItemDecoration() {

    /**
     * Inflated and laid out once, then reused for every header drawn, so its size is fixed by the
     * first measurement.
     */
    private var headerView: View? = null
    /**
     * Looked up by R.id.list_item_section_text in whichever layout is inflated; only the default
     * branch writes to it.
     */
    private var header: TextView? = null

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        val position = parent.getChildAdapterPosition(view)
        if (sectionCallback.isSection(position)) {
            outRect.top = headerOffset
        }
    }

    override fun onDrawOver(
        c: Canvas,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.onDrawOver(c, parent, state)

        if (headerView == null) {
            headerView = inflateHeaderView(parent)
            header = headerView!!.findViewById(R.id.list_item_section_text)
            fixLayoutSize(headerView!!, parent)
        }

        // Holds the title of the last header drawn, so consecutive children in the same section
        // draw it only once.
        var previousHeader: CharSequence? = ""

        if (customLayoutId != null) {
            for (i in 0 until parent.childCount) {
                val child: View = parent.getChildAt(i)
                val headerPosition = parent.getChildAdapterPosition(child)
                val title: CharSequence? = sectionCallback.getSectionHeader(headerPosition)

                if (sectionCallback.isSection(headerPosition) || previousHeader != title) {
                    // With a custom layout, the callback binds the header view itself for this
                    // position before it is drawn.
                    sectionCallback.setHeaderView(headerView!!, headerPosition)
                    drawHeader(c, child, headerView!!)
                    previousHeader = title
                }
            }

        } else {
            for (i in 0 until parent.childCount) {
                val child: View = parent.getChildAt(i)
                val headerPosition = parent.getChildAdapterPosition(child)
                val title: CharSequence? = sectionCallback.getSectionHeader(headerPosition)

                // The title is written for every child, but the view is drawn only when the
                // condition below holds.
                header!!.text = title

                if (previousHeader != title || sectionCallback.isSection(headerPosition)) {
                    drawHeader(c, child, headerView!!)
                    previousHeader = title
                }
            }
        }
    }

    private fun inflateHeaderView(parent: RecyclerView): View =
        if (customLayoutId != null) {
            LayoutInflater.from(parent.context)
                .inflate(customLayoutId, parent, false)
        } else {
            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.recycler_section_header,
                    parent,
                    false
                )
        }

    private fun drawHeader(c: Canvas, child: View, headerView: View) {
        c.save()
        // Places the header so its bottom meets the child's top; a child at top 30 with a 50-pixel
        // header gives -20, which sticky mode clamps to 0 so the header stays pinned.
        if (sticky) {
            c.translate(0f, max(0f, child.top.toFloat() - headerView.height))
        } else {
            c.translate(0f, child.top.toFloat() - headerView.height)
        }
        headerView.draw(c)
        c.restore()
    }

    /**
     * Measures the header at the RecyclerView's exact width and an unspecified height, minus
     * padding, following the header's own layout params. It then lays the header out at the origin
     * so draw() has a size.
     */
    @SuppressLint("WrongConstant")
    private fun fixLayoutSize(view: View, parent: ViewGroup) {

        // Specs for parent (RecyclerView)
        val widthSpec =
            MeasureSpec.makeMeasureSpec(parent.width, MeasureSpec.EXACTLY)
        val heightSpec = MeasureSpec.makeMeasureSpec(
            parent.height,
            MeasureSpec.UNSPECIFIED
        )

        // Specs for children (headers)
        val childWidthSpec: Int = getChildMeasureSpec(
            widthSpec,
            parent.paddingLeft + parent.paddingRight,
            view.layoutParams.width
        )
        val childHeightSpec: Int = getChildMeasureSpec(
            heightSpec,
            parent.paddingTop + parent.paddingBottom,
            view.layoutParams.height
        )

        view.measure(childWidthSpec, childHeightSpec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }

    /**
     * isSection and getSectionHeader take adapter positions; setHeaderView is optional and is
     * called only when a custom layout is used.
     */
    interface SectionCallback {
        fun isSection(position: Int): Boolean
        fun getSectionHeader(position: Int): CharSequence?
        fun setHeaderView(headerView: View, position: Int) {}
    }
}
