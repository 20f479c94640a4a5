package cz.jalmevel.cityguide.fragment

import android.graphics.Bitmap
import android.view.View
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_importer.data.type.StringPath
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlin.jvm.internal.Ref

internal class DetailRouteClickListener(
    private val path: StringPath,
    model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    mainImage: Ref.ObjectRef<Bitmap?>,
    private val poiItems: MutableList<org.osmdroid.bonuspack.location.POI>?
) : View.OnClickListener {
    override fun onClick(view: View?) {
        val name = item.title ?: appContext.getString(R.string.route)
        // The title falls back to the route string. POIs pass only when the list is an ArrayList,
        // so any other MutableList reaches the map as null.
        fragment.showMap(name, path.value, poiItems as? ArrayList<org.osmdroid.bonuspack.location.POI>)
    }
}
