/*
 * The category tree of a marketplace section, with the checked state on each node. It is
 * Parcelable and Serializable so it can be passed between screens.
 */
package cz.jalmevel.cityguide.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.io.Serializable

/** The categories of a marketplace section, each a main category with its subcategories, and which are checked. */
@Parcelize
data class FilterConf(var categories: List<MpCategoryGroup>? = null) : Parcelable, Serializable

/**
 * A main category with its subcategories.
 */
@Parcelize
data class MpCategoryGroup(
    var main: MpCategory? = null,
    var subCategories: List<MpCategory>? = null
) : Parcelable, Serializable

/**
 * The checked flag defaults to false.
 */
@Parcelize
data class MpCategory(var id: String? = null, var name: String? = null, var checked: Boolean = false) :
    Parcelable, Serializable
