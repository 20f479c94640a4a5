/*
 * Shows a section's items as swipeable detail pages. newInstance stores the section guid, the
 * guids of the section's items in section order and the index of the chosen item in the arguments.
 * onViewCreated loads those items from the database, sorts them newest release date first, builds
 * the adapter in the load callback and opens the chosen item's page. The activity's left and right
 * arrow buttons step the pager, and the arrows are shown on resume and hidden on pause.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.floatingactionbutton.FloatingActionButton
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.visible

class SectionViewPagerFragment : BaseFragment() {

    companion object {

        const val ITEMS = "ITEMS"

        fun newInstance(section: SectionFull, itemGuid: Long) : SectionViewPagerFragment {
            val fragment = SectionViewPagerFragment()
            // i is -1 when no item has itemGuid; getOrNull then yields null, and moveTo, given -1,
            // leaves the pager where it is.
            val i = section.items.indexOfFirst { it.guid == itemGuid }
            val bundle = Bundle().apply {
                putLong("BUNDLE_KEY_SECTION_GUID", section.guid)
                // ArrayList is used because putSerializable needs a Serializable, and its order
                // matches section.items, so i indexes into it.
                putSerializable(ITEMS, ArrayList<Long>(section.items.map { it.guid }))
                // Stored as a serializable Int, and onViewCreated casts it back to Int.
                putSerializable("BUNDLE_KEY_SECTION_SELECTED_ITEM_POS", i)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var section: SectionFull

    private lateinit var viewPager: ViewPager2

    /**
     * Set only in the load callback, so it is absent until the items arrive.
     */
    private lateinit var detailFragmentAdapter : DetailFragmentAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_section_viewpager, container, false)


    @Suppress("UNCHECKED_CAST")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Needs the arguments written by newInstance, since this non-null cast fails otherwise.
        val guids = arguments?.getSerializable(ITEMS) as ArrayList<Long>
        viewPager = view.findViewById(R.id.pager)
        activity?.findViewById<ImageView>(R.id.fabArrowLeft)?.setOnClickListener { moveToPrev(viewPager) }
        activity?.findViewById<ImageView>(R.id.fabArrowRight)?.setOnClickListener { moveToNext(viewPager) }
        guids?.let {
            App.database.itemDao()?.loadByGuids(it)?.observeOnce(Observer { it ->
                val items = it.sortedWith(object : Comparator<ItemFull> {
                    override fun compare(o1: ItemFull, o2: ItemFull): Int {
                        // o2 comes before o1, so the order is descending: dates 2 and 5 give 5
                        // first. compareValues ranks null lowest, so items without a date go last.
                        return compareValues(o2.releaseDate, o1.releaseDate)
                    }
                })
                detailFragmentAdapter = DetailFragmentAdapter(this@SectionViewPagerFragment, items)
                viewPager.adapter = detailFragmentAdapter
                // The stored position is the item's index in the section's order; the pager shows the
                // items sorted, so the page is found by the item's guid. smooth = false shows the
                // stored page without scrolling through the pages before it.
                val selectedGuid = guids.getOrNull(arguments?.getSerializable("BUNDLE_KEY_SECTION_SELECTED_ITEM_POS") as Int)
                moveTo(viewPager, items.indexOfFirst { it.guid == selectedGuid }, false)
            })
        }
    }

    private fun moveTo(pager: ViewPager2, pos: Int, smooth: Boolean = true) {
        // The arrows can be tapped before the items have loaded.
        if (!::detailFragmentAdapter.isInitialized) return
        // With 4 items, only pos 1 to 3 is accepted, and only when it differs from the current
        // page.
        if (pos != pager.currentItem && pos > 0 && pos < detailFragmentAdapter.itemCount) {
            // post runs the change from the view's message queue, after the work in progress, such
            // as setting the adapter.
            pager.run { post { setCurrentItem(pos, smooth) } }
        }
    }

    private fun moveToNext(pager: ViewPager2) {
        // Assigning currentItem turns the page at once, with ViewPager2's default smooth scroll.
        pager.currentItem = pager.currentItem.inc()
        moveTo(pager, pager.currentItem)
    }

    private fun moveToPrev(pager: ViewPager2) {
        pager.currentItem = pager.currentItem.dec()
        moveTo(pager, pager.currentItem)
    }

    override fun onResume() {
        super.onResume()
        // The arrows belong to the activity, so they are shown only while this fragment is
        // resumed.
        activity?.findViewById<FloatingActionButton>(R.id.fabArrowLeft)?.visible(true)
        activity?.findViewById<FloatingActionButton>(R.id.fabArrowRight)?.visible(true)
    }

    override fun onPause() {
        // Hidden before super.onPause, so whatever screen follows does not keep them.
        activity?.findViewById<FloatingActionButton>(R.id.fabArrowLeft)?.visible(false)
        activity?.findViewById<FloatingActionButton>(R.id.fabArrowRight)?.visible(false)
        super.onPause()
    }

}
