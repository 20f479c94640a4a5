package cz.jalmevel.et_kutils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SearchView
import java.lang.ref.WeakReference

/**
 * Utilities to create menu items
 *
 * Deprecated! Instead use EtMenu
 */
@Deprecated("Pouzivej EtMenu")
object MenuUtils{
    /**
     * Keys are the map size at insert time and entries are never removed, so ids count up from 0
     * for the life of the process and double as menu item ids.
     */
    private val map = mutableMapOf<Int, () -> Unit>()

    fun createMenuItem(menu: Menu, title: String, icon: Int, onClick: () -> Unit, group: Int = 0, showAs: Int = MenuItem.SHOW_AS_ACTION_IF_ROOM, actionView: View? = null): MenuItem {
        val mapIndex = map.size
        // The callback is stored under the same id passed to menu.add, so onItemClicked can find
        // it from the clicked item's id.
        map[mapIndex] = onClick
        val mi = menu.add(group, mapIndex, 0, title)
        mi.setShowAsAction(showAs)
        mi.setIcon(icon)
        mi.actionView = actionView
        return mi
    }

    fun createMenuItemWithPopup(menu: Menu, title: String, icon: Int, popupFunction: (View) -> Unit, group: Int = 0, showAs: Int = MenuItem.SHOW_AS_ACTION_IF_ROOM, actionView: View? = null, activity: Activity?): MenuItem {
        val mapIndex = map.size
        val mi = menu.add(group, mapIndex, 0, title)
        mi.setShowAsAction(showAs)
        mi.setIcon(icon)
        mi.actionView = actionView
        // Uses the item id as a view id; if activity is null or gone or no view has that id, the
        // popup is not shown but the click still counts as handled. The map outlives the activity,
        // so it holds the activity weakly.
        val activityRef = WeakReference(activity)
        map[mapIndex] = {
            // the popup is anchored to the view of this menu item
            activityRef.get()?.findViewById<View>(mapIndex)?.let { popupFunction(it) }
        }
        return mi
    }

    fun createTextMenuItem(menu: Menu, title: String, onClick: () -> Unit): MenuItem {
        val mapIndex = map.size
        map[mapIndex] = onClick
        val mi = menu.add(Menu.NONE, mapIndex, 0, title)
        // Always placed in the action bar and shown with its title text.
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT or MenuItem.SHOW_AS_ACTION_ALWAYS)
        return mi
    }

    fun createCapitalTextMenuItem(menu: Menu, title: String, onClick: () -> Unit): MenuItem {
        val mapIndex = map.size
        map[mapIndex] = onClick
        val mi = menu.add(Menu.NONE, mapIndex, 0, title.toUpperCase())
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT or MenuItem.SHOW_AS_ACTION_ALWAYS)
        return mi
    }

    fun createSearchMenuItem(menu: Menu, context: Context, title: String, icon: Int, filterFunction: (String) -> Unit, group: Int = 0, showAs: Int = MenuItem.SHOW_AS_ACTION_IF_ROOM): MenuItem {
        val searchView = SearchView(context)
        // Framework view ids are looked up by name at runtime; if one is missing, findViewById
        // returns null and the non-null cast throws.
        val searchId= context.getResources().getIdentifier("android:id/search_src_text", null, null)
        val searchText = searchView.findViewById<View>(searchId) as EditText
        searchText.setTextColor(Color.WHITE)
        searchText.setHintTextColor(Color.WHITE)

        val closeButton = searchView.findViewById<View>(context.getResources().getIdentifier("android:id/search_close_btn", null, null)) as ImageView
        closeButton.setColorFilter(Color.WHITE)

        val searchicon = searchView.findViewById<View>(context.getResources().getIdentifier("android:id/search_button", null, null)) as ImageView
        searchicon.setColorFilter(Color.WHITE)

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit handling to the SearchView.
            override fun onQueryTextSubmit(query: String?): Boolean = false

            override fun onQueryTextChange(newText: String?): Boolean {
                // A null query is passed on as "", so clearing the field also resets the filter.
                filterFunction(newText ?: "")
                return true
            }
        })

        // The id is reserved with an empty callback, so the next item gets an id of its own.
        val mapIndex = map.size
        map[mapIndex] = {}
        val mi = menu.add(group, mapIndex, 0, title)
        mi.setShowAsAction(showAs)
        mi.setIcon(icon)
        mi.actionView = searchView
        return mi
    }

    /**
     * Returns false for ids with no stored action, so the caller can fall back to its own
     * handling.
     */
    fun onItemClicked(itemId: Int): Boolean{
        val itemAction = map[itemId]
        if (itemAction != null){
            itemAction.invoke()
            return true
        }
        return false
    }
}
