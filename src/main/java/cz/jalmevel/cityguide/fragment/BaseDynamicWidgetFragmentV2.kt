/*
 * Base for screens built from a widget list. It creates the list view, waits to fill rows until
 * the subclass has read its arguments, colours the toolbar and status bar, and offers helpers for
 * toolbar items. The load order is onCreateView, then the subclass's onActivityCreated, then
 * onViewStateRestored, which sets argumentsRead and calls w.loadData. loadData ends in showData,
 * which subclasses override to add rows. The menu helpers work only after onCreateOptionsMenu has
 * stored the menu.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.viewModels
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.SchemeHandler
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.MenuUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext

/**
 * A screen that is a list of widgets ([w]), with the section's title and colours in the toolbar and the toolbar items
 * that the screen creates in onCreateOptionsMenu.
 */
abstract class BaseDynamicWidgetFragmentV2(
    val accessibilityIsList: Boolean = true,
    val overrideSectionTitle: Boolean = true
) : BaseFragment() {

    /** The widget list; its loadData ends in [showData] once the screen has read its arguments. */
    open val w: BaseWidgetProvider2 = object : BaseWidgetProvider2() {
        // Uses requireActivity, so the adapter can only be created while the fragment is attached.
        override fun createAdapter(): MyDynamicWidgetRecyclerAdapter =
            MyDynamicWidgetRecyclerAdapter(requireActivity(), MyMapperContext())

        override fun loadData() {
            super.loadData()
            // A load started before the arguments are read skips showData; the load from
            // onViewStateRestored then fills the rows.
            if (argumentsRead) showData()
        }
    }

    /**
     * The screens read their arguments in onActivityCreated and add their views there (after super): the rows come
     * after all of it, in onViewStateRestored, which follows onActivityCreated once for each view.
     */
    private var argumentsRead = false

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        argumentsRead = true
        w.loadData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A recreated view waits for its own arguments again, so loads before its
        // onViewStateRestored skip showData.
        argumentsRead = false
    }

    val viewModel: CityguideViewModel by viewModels()

    /**
     * Defaults are read from resources at construction and hold until a screen sets its section's
     * values; prepareNavigation uses whatever is set when it runs.
     */
    var sectionColor: Int = ContextCompat.getColor(appContext, R.color.defaultSectionColor)
    var sectionColorDark: Int? = null
    open var sectionTitle: String = appContext.getString(R.string.app_name)

    /** The toolbar's menu while the screen has one. */
    var menu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu isn't called, menu stays null, and every create
        // helper returns null.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        w.createView(inflater, container, accessibilityIsList)

    /** Puts the screen's rows into w.adapter. */
    open fun showData() {
    }

    fun hideLoading() = w.hideLoading()

    /** After a load that failed for want of a connection: pulling the list down loads it again. */
    fun registerRefreshObserver() = w.swipeToRefresh {
        // The pull's spinner stops at once; loadData then reloads, and showData runs again because
        // argumentsRead is set.
        w.swipeLayout?.isRefreshing = false
        w.loadData()
    }

    /** The toolbar in the section's colour, with its title unless the screen sets its own; the status bar in the dark colour. */
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        // Only a MainActivity gets the toolbar colour and title; other hosts are left as they are.
        if (overrideSectionTitle) (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, showBack)
        sectionColorDark?.let { activity.window.statusBarColor = it }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
    }

    /**
     * MenuUtils gets the first chance at the click; only items it doesn't handle reach the base
     * class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        MenuUtils.onItemClicked(item.itemId) || super.onOptionsItemSelected(item)

    fun createMenuItem(title: String, icon: Drawable?, contentDescription: String? = null, click: () -> Unit): MenuItem? {
        val menu = menu ?: return null
        return MenuUtils.createMenuItem(menu, title, 0, click).also { item ->
            item.icon = icon
            contentDescription?.let { MenuItemCompat.setContentDescription(item, it) }
        }
    }

    fun createCapitalTextMenuItem(title: String, click: () -> Unit): MenuItem? =
        menu?.let { MenuUtils.createCapitalTextMenuItem(it, title, click) }

    /** An icon item with a count badge (R.id.badgeTextView, hidden until the screen sets it). */
    fun createBadgedMenuItem(title: String, icon: Drawable?, click: () -> Unit): MenuItem? {
        val menu = menu ?: return null
        val badge = layoutInflater.inflate(R.layout.menu_item_badge, null).apply {
            findViewById<ImageView>(R.id.badgeIconImageView).setImageDrawable(icon)
            contentDescription = title
            // The badge view is the item's action view, which receives taps itself, so the click
            // is set on the view as well as on the item.
            setOnClickListener { click() }
        }
        // SHOW_AS_ACTION_ALWAYS keeps the badge in the toolbar rather than in the overflow menu.
        return MenuUtils.createMenuItem(menu, title, 0, click, showAs = MenuItem.SHOW_AS_ACTION_ALWAYS, actionView = badge)
            .also { it.icon = icon }
    }

    fun clearMenu() {
        menu?.clear()
    }

    /**
     * Runs a toolbar control: its value is an app link (opened by SchemeHandler), a web page (opened in a tab) or else a
     * text, shown in a dialog with the exitText button.
     */
    fun handleControlTypes(control: ControlFull, exitText: String) {
        // A null value becomes an empty string. It matches neither http prefix and, unless
        // SchemeHandler handles it, ends as a dialog with an empty message.
        val target = control.value.orEmpty()
        val navigator = navigator
        when {
            // Branches are tried in order: without a navigator, app links are skipped, and a link
            // that isn't http or https is shown as text.
            navigator != null && SchemeHandler.handleSpecials(SchemeHandler.parseUrl(target), navigator) -> {}
            target.startsWith("http://") || target.startsWith("https://") -> ChromeTabUtils.launch(target, sectionColor, activity)
            else -> AlertDialog.Builder(requireContext())
                .setMessage(target)
                .setPositiveButton(exitText, null)
                .show()
        }
    }
}
