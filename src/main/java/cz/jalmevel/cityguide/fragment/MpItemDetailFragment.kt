/*
 * Shows one marketplace item as a widget list that showData() rebuilds from scratch, with the
 * comments added once they arrive. The item is read from the arguments on every access. That is
 * why changed() putting the saved item under MP_ITEM makes the next showData() show it. A
 * back-stack listener on the child fragment manager hides the list and the menu while any child,
 * such as the editor, is on the stack.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import androidx.lifecycle.ViewModelProvider
import cz.jalmevel.cityguide.model.Comment
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityguide.viewModel.MpItemViewModel
import cz.jalmevel.cityguide.widget.CommentWidget
import cz.jalmevel.cityguide.widget.FileWidget
import cz.jalmevel.cityguide.widget.ImagePickWidget2
import cz.jalmevel.cityguide.widget.MpBusinessCardWidget
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

/**
 * A marketplace item: its texts, price, place, photos, attachments, contacts (MpBusinessCardWidget) and the comments
 * that MpItemViewModel loads. The user's own item (its creator is this device) can be deleted and edited: the editor
 * (EditClick) is this screen's child, and the item it saves is shown here.
 */
class MpItemDetailFragment : BaseDynamicWidgetFragmentV2(), IItemChangedDelegate {

    val itemViewModel: MpItemViewModel by lazy { ViewModelProvider(this).get(MpItemViewModel::class.java) }

    /**
     * Never null: without arguments or a parcel under MP_ITEM, an empty MPItem() is returned.
     */
    val item: MPItem get() = arguments?.getParcelable(MpItemCreateFragment.MP_ITEM) ?: MPItem()

    val section: SectionBrief? get() = arguments?.getSerializable(MpItemsFragment.SECTION) as? SectionBrief

    private var comments: List<Comment> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        section?.title?.let { sectionTitle = it }
        super.onCreate(savedInstanceState)
        itemViewModel.comments.observe(this) {
            comments = it?.comments.orEmpty()
            // Comments can arrive while no view exists. They are then only stored for the next
            // showData().
            if (view != null) showData()
        }
        itemViewModel.itemId.value = item.id
        // While the editor is open it covers the item's rows and toolbar items; they come back (the items with the
        // item as it now is) when it closes
        childFragmentManager.addOnBackStackChangedListener {
            // Any entry counts as editing. For example, the editor with its location picker gives
            // a count of 2, and only 0 shows the list and the menu again.
            val editing = childFragmentManager.backStackEntryCount > 0
            w.swipeLayout?.visibility = if (editing) View.GONE else View.VISIBLE
            setMenuVisibility(!editing)
        }
    }

    /** The editor saved the item: the server's copy is shown and the editor closes. */
    override fun changed(item: MPItem?) {
        // A null item keeps the old parcel, so the screen is redrawn with the item as it was.
        item?.let { arguments?.putParcelable(MpItemCreateFragment.MP_ITEM, it) }
        showData()
        childFragmentManager.popBackStack()
    }

    /** Back closes the editor (its location picker first) while it is open. */
    override fun onBackPressed(): Boolean {
        // Returns true only when no child is open.
        if (childFragmentManager.backStackEntryCount == 0) return true
        // The last child fragment is taken as the top one and must be a BaseFragment. An entry is
        // popped only when it returns true, so the location picker handles back first.
        if ((childFragmentManager.fragments.last() as BaseFragment).onBackPressed()) childFragmentManager.popBackStack()
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Because of the explicit null check, an item without a creator never gets the menu, even
        // if OneSignalUtils.id is null too.
        if (item.creator == null || item.creator != OneSignalUtils.id) return
        createMenuItem("Smazat", null, click = DeleteClick(item, this))
        section?.let {
            createMenuItem("Editovat", null, click = EditClick(item, it, this))
        }
    }

    override fun showData() {
        // Read once into a local, since the property unparcels the arguments on every access.
        val item = item
        w.adapter?.updateData(MyDynamicWidgetListModel().apply {
            add(TextWidget().apply {
                text = item.title ?: ""
                textSizePx = textSizePx * 1.5f
            })
            (item.text ?: item.textHtml)?.let { add(TextWidget().apply { text = it }) }
            // toLong() cuts off the fraction, so a price of 1499.9 shows as 1499.
            item.price?.let { add(TextWidget().apply { text = "Cena: ${it.toLong()} Kč" }) }
            item.location?.place?.let { add(TextWidget().apply { text = it }) }
            // Widget ids carry a prefix, such as image_12 and file_12, so an image and a file that
            // share an id stay apart.
            item.images?.forEach { image -> add(ImagePickWidget2("image_${image.id}").apply { imageUrl = image.url }) }
            item.attachments?.forEach { file ->
                add(FileWidget("file_${file.id}").apply {
                    setName(file.name)
                    setOnClickListener { file.url?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } }
                })
            }
            item.contacts?.forEach { contact -> add(MpBusinessCardWidget().apply { businessCard = contact }) }
            // Comments without an id all get the widget id -1.
            comments.forEach { comment -> add(CommentWidget(comment.id ?: -1).apply { this.comment = comment }) }
        })
    }

    companion object {
        fun newInstance(item: MPItem, section: SectionBrief?) = MpItemDetailFragment().apply {
            arguments = Bundle().apply {
                putParcelable(MpItemCreateFragment.MP_ITEM, item)
                putSerializable(MpItemsFragment.SECTION, section)
            }
        }
    }
}
