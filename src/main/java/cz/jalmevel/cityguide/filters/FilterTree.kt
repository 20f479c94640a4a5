/*
 * Builds a three-level filter tree (categories, their options, sub-options) from a control's
 * options, renders it as chips or as header, row and radio widgets, and decides whether an item
 * passes by matching selected values against the item's lowercase TAG attributes. Widget switches
 * call setCheckedValue, which either hands the flattened selected values to the preferences
 * handler or posts to changed. asLiveData routes the handler's selectedLiveData back through
 * updateFromValuesSet and re-emits the tree whenever changed fires. Traversal goes through
 * process, which visits every root, then its children, then each grandchild paired with its
 * parent. Selection and hidden flags live on the Filter objects that the widgets and the tree
 * share.
 */
package cz.jalmevel.cityguide.filters

import android.graphics.Color
import android.widget.CompoundButton
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.widget.ChipsWidget
import cz.jalmevel.cityguide.widget.FilterHeaderWidget
import cz.jalmevel.cityguide.widget.FilterRadioButtonWidget
import cz.jalmevel.cityguide.widget.FilterRowWidget
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.network.util.AbsentLiveData
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * When usedValuesLowercase is given, only third-level entries are hidden by it; roots and
 * second-level entries keep their hidden flag. With no prefsHandler, selection changes are posted
 * straight to changed.
 */
class FilterTree(control: ControlFull, val settings: FilterTreeSettings, private val prefsHandler: FilterSharedPrefsHandler? = null, usedValuesLowercase: Set<String>? = null) {

    /**
     * Only true is ever posted. It is a signal for asLiveData's mediator to re-emit this tree, not
     * a value that anyone reads.
     */
    private val changed = MutableLiveData<Boolean>()
    @Transient
    var showFilterDialog: () -> Unit = {}
    /**
     * Example: with used = {"park"}, a third-level entry whose valueLowerCase is "museum" is
     * hidden, and one with "park" stays visible.
     */
    private var roots: List<Filter> =
        FilterParser.parse(control.options)
            .also { tree ->
                usedValuesLowercase?.let { used ->
                    process(tree,
                            { first: Filter -> },
                            { second -> },
                            { third, _ ->
                                third.hidden = !used.contains(third.valueLowerCase)
                            })
                }
            }

    /**
     * A selected but hidden entry does not count as a filter, so a tree whose only selections are
     * hidden still reports true here.
     */
    fun noFiltered(): Boolean {
        return this.settings.showAllWhenNoFilter && this.getFlattenedSelectedNotHiddenTexts().isEmpty()
    }

    fun renderToChips(chips: ChipsWidget?): ChipsWidget {
        val usedChips = if (chips == null) {
            ChipsWidget()
        } else {
            chips
        }
        usedChips.update(this)
        return usedChips
    }

    /**
     * Roots become dark-gray headers without switches, and only when there is more than one root.
     * If no second-level entry has children, second-level entries become rows. Otherwise they
     * become switchable headers followed by their third-level rows. Map layer icons are used only
     * for MAPBOX_LAYER.
     */
    fun renderToWidgets(usage: FilterUsage): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        val widgets = mutableListOf<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()
        val showHeader = roots.size > 1
        val simpleRows = !anyLevel3()
        val withMapIcons: Boolean = (usage == FilterUsage.MAPBOX_LAYER)
        process(roots,
                { first: Filter ->
                    //At first level are only categories, so we add it as headers
                    if (showHeader) widgets.add(first.toHeaderWidget(colorEx = Color.DKGRAY, showSwitchFilter = false))
                },
                { second ->
                    //Second is for adding category column
                    when (usage) {
                        // Radio buttons are added even for hidden entries, unlike the other
                        // usages.
                        FilterUsage.MAPBOX_STYLE -> widgets.add(second.toRadioButtonWidget())
                        else -> {
                            if (!second.hidden) {
                                if (simpleRows) widgets.add(second.toRowWidget(withMapLayerIcons = withMapIcons))
                                else widgets.add(second.toHeaderWidget())
                            }
                        }
                    }

                },
                { third, _ ->
                    //Third is for adding second category
                    if (!third.hidden) widgets.add(third.toRowWidget(withMapLayerIcons = withMapIcons))
                }
        )
        return widgets
    }

    /**
     * Every non-OR root must admit the item, and then at least one OR root must admit it if any
     * exist. A root admits the item when it has no selection and showAllWhenNoFilter is on, or
     * when any selected second- or third-level value appears in the item's tags. Hidden flags are
     * not consulted. Example: an AND root with only "cafe" selected and item tags ["bar"] returns
     * false.
     */
    fun shouldShowItem(item: ItemFull): Boolean {
        val itemTags = item.attributes
                .filter { it.type == AttributeType.TAG.value }
                .mapNotNull { it.value?.toLowerCase(LOCALE) }

        // Every root whose type is not OR, including AND and any other type, lands in the and
        // list.
        val (or, and) = roots.partition { it.type == FilterType.OR }

        for (filter in and){
            // The lazy delegate means the selection scan only runs when showAllWhenNoFilter is
            // true, because the && short-circuits first.
            val someSelected by lazy {  filter.children.any { it.selected } || (filter.children.flatMap { it.children }.any { it.selected }) }

            if (settings.showAllWhenNoFilter && !someSelected) continue
            val secondMatches = filter.children
                    .filter { it.selected }
                    .any { itemTags.contains(it.valueLowerCase) }
            if (secondMatches) continue
            val thirdMatches = filter.children
                    .flatMap { it.children}
                    .filter { it.selected }
                    .any { itemTags.contains(it.valueLowerCase) }
            if (thirdMatches) continue
            return false
        }

        for (filter in or){
            val someSelected by lazy {  filter.children.any { it.selected } || (filter.children.flatMap { it.children }.any { it.selected }) }

            if (settings.showAllWhenNoFilter && !someSelected) return true
            val secondMatches = filter.children
                    .filter { it.selected }
                    .any { itemTags.contains(it.valueLowerCase) }
            if (secondMatches) return true

            val thirdMatches = filter.children
                    .flatMap { it.children}
                    .filter { it.selected }
                    .any { itemTags.contains(it.valueLowerCase) }
            if (thirdMatches) return true
        }

        // An item that passed every AND root is shown unless OR roots exist and none of them admitted it.
        return or.isEmpty()
    }

    /**
     * Expects lowercase values, as produced by getFlattenedSelectedValuesSet. Roots are never
     * changed here; a root at the wrong level only reports an error. For a second-level entry with
     * no children, its selection is simply whether its value is in the set.
     */
    fun updateFromValuesSet(set: Set<String>) {
        process(roots,
                { first: Filter ->
                    if (first.level != FilterLevel.FIRST) FilterHelper.err(null, "updateFromValuesSet roots wrong level")
                },
                { second ->
                    second.selected = set.contains(second.valueLowerCase)
                },
                { third, second ->
                    // A third-level entry is selected when its own value or its parent's value is
                    // in the set (a selected second-level entry is saved by its own value only).
                    third.selected = set.contains(third.valueLowerCase) || set.contains(second.valueLowerCase)
                    // A second-level entry follows its children: with children A and B both
                    // selected it becomes selected (so one saved by its own value comes back
                    // selected with them); with two or more children and any unselected it is
                    // cleared. With a single unselected child it keeps the value read from the set.
                    if (second.children.all { it.selected }) second.selected = true
                    if (second.children.size > 1 && second.children.any { !it.selected }) second.selected = false
                }
        )
        // postValue delivers on the main thread, and several posts made before delivery reach
        // observers as one.
        changed.postValue(true)
    }

    /**
     * When a prefsHandler exists, nothing is posted here. The tree is re-emitted only once the
     * handler's selectedLiveData feeds back through updateFromValuesSet in asLiveData.
     */
    fun setCheckedValue(filter: Filter, checked: Boolean) {
        if (filter.level == FilterLevel.FIRST) {
            FilterHelper.err(null, "Cannot call setCheckedValue() on FilterLevel.FIRST")
            return
        }

        when {
            // In this mode, only the first root's children are cleared, and the given filter is
            // selected even when checked is false, so unchecking cannot leave nothing selected.
            settings.exactlyOneCheckedLast -> {
                roots.first().children.forEach { it.selected = false}
                filter.selected = true;

                if (prefsHandler != null) {
                    prefsHandler.updateSelected(this.getFlattenedSelectedValuesSet())
                } else {
                    changed.postValue(true)
                }
            }
            else -> {
                // Checking or unchecking a second-level entry applies the same state to all its
                // children.
                filter.selected = checked
                filter.children.forEach { it.selected = checked }
                // The parent must be cleared because a selected parent is saved by its own value,
                // and updateFromValuesSet selects every child of that value. Example: parent S
                // with children A and B all selected; unchecking A clears A and S, so the saved
                // set becomes {b}.
                if (filter.level == FilterLevel.THIRD) getParentFor3rd(filter)?.selected = false

                if (prefsHandler != null) {
                    prefsHandler.updateSelected(this.getFlattenedSelectedValuesSet())
                } else {
                    changed.postValue(true)
                }
            }
        }
    }

    fun anyLevel3() = roots.flatMap { it.children }.any { it.children.isNotEmpty() }

    /**
     * Toggling the header switch calls setCheckedValue for this filter, so a second-level header
     * cascades to its rows.
     */
    private fun Filter.toHeaderWidget(colorEx: Int = settings.primaryColor, showSwitchFilter: Boolean = true ) = FilterHeaderWidget()
            .also {
                it.headerText = text
                it.checked = this.selected
                it.setBackgroundColor(colorEx)

                it.onCheckedChanges = CompoundButton.OnCheckedChangeListener { switch, checked -> this@FilterTree.setCheckedValue(this, checked)}
                it.showSwitch = showSwitchFilter
            }

    private fun Filter.toRowWidget(withMapLayerIcons: Boolean = false) = FilterRowWidget()
            .also {
            it.rowText = this.text
            it.checked = this.selected
            it.tintColor = settings.primaryColor
            it.rowIcon = this.icon
            it.useMapIcon = withMapLayerIcons

            it.onCheckedChanges = CompoundButton.OnCheckedChangeListener { switch, checked -> this@FilterTree.setCheckedValue(this, checked)}
        }

    private fun Filter.toRadioButtonWidget() = FilterRadioButtonWidget()
            .also {
                it.rowText = this.text
                it.checked = this.selected
                it.tintColor = settings.primaryColor
                it.rowIcon = this.icon
                it.onCheckedChanges = CompoundButton.OnCheckedChangeListener { switch: CompoundButton?, checked: Boolean -> this@FilterTree.setCheckedValue(this, checked) }
            }

    /**
     * Scans every third-level entry; the last match wins, and the result is null for a filter that
     * is not at the third level.
     */
    private fun getParentFor3rd(filter: Filter): Filter? {
        // Finds the second-level parent of the given third-level filter
        var ret: Filter? = null
        process(roots,
                {
                    //Nothing
                },
                {
                    //Nothing
                },
                { thirdChild: Filter, secondParent: Filter ->
                    if (filter == thirdChild) ret = secondParent
                }
        )
        return ret
    }

    /**
     * Walks exactly three levels in pre-order; children below the third level are never visited.
     */
    private fun process(tree: List<Filter>, callback1: (Filter) -> Unit, callback2: (Filter) -> Unit, callback3: (Filter, Filter) -> Unit) {
        tree.forEach { first ->
            callback1(first)
            first.children.forEach { second ->
                callback2(second)
                second.children.forEach { third ->
                    callback3(third, second)
                }
            }
        }
    }


    /**
     * A selected visible second-level entry contributes only its own text. A selected but hidden
     * one falls through to its visible selected children.
     */
    private fun getFlattenedSelectedNotHiddenTexts(): Set<String> {
         val secondLevel = roots.flatMap { it.children }
         return mutableSetOf<String>().also {
             for (second in secondLevel) {
                 if (second.selected && !second.hidden) it.add(second.text)
                 else it.addAll(second.children.filter {  !it.hidden && it.selected }.map { it.text })
             }
         }
    }

    /**
     * A selected second-level entry stands in for all its children with one value. Example: S
     * selected with children A and B gives {s}; S unselected with only B selected gives {b}.
     */
    private fun getFlattenedSelectedValuesSet(): Set<String> {
         val secondLevel = roots.flatMap { it.children }
         return mutableSetOf<String>().also {
             for (second in secondLevel) {
                 if (second.selected) it.add(second.valueLowerCase)
                 else it.addAll(second.children.filter {  it.selected }.map { it.valueLowerCase })
             }
         }
    }

    /**
     * Example: "A & B".join("", " & ") returns "A & B", and null.join("C") returns "C".
     */
    private fun String?.join(other: String?, divider: String = ","): String {
        if (this.isNullOrEmpty()) return other ?: ""
        if (other == null || other.isEmpty()) return this
        return "$this$divider$other"
    }

    fun getActiveFiltersString(): String {
        // Here the split is by AND, so roots of any other type are joined with ", " as the second
        // group.
        val (and, or) = roots.partition { it.type == FilterType.AND }

        return and.joinToString(" & ") { it.replaceableString }.join(
                or.joinToString(", ") { it.replaceableString }, " & " )
    }

    /**
     * Roots whose activeFiltersForSubtree is empty are dropped; the order of roots is kept.
     */
    fun getActiveFiltersGrouped(): List<Pair<String, List<Filter>>> {
        return roots
                .map { it.text to it.activeFiltersForSubtree }
                .filter { it.second.isNotEmpty() }
    }

    fun getValuesForMapLayers(): Map<String, Boolean> {
        // A linked map keeps traversal order; a repeated value overwrites the earlier entry's
        // booleans.
        val result = linkedMapOf<String, Boolean>()
        process(roots,
                {
                   //Nothing
                },
                {
                    //Nothing
                },
                { third, second ->
                    if (third.type == FilterType.EXCLUDE_AREA) {
                        result[third.value] = third.selected || second.selected
                        // The "_l" key is also true when exactly one child of the parent is
                        // unselected. Example: with three children and only one unselected, every
                        // sibling's "_l" entry is true while its plain entry follows its own
                        // selection.
                        result[third.value +"_l"] = third.selected || second.selected || second.children.count {!it.selected } == 1
                    }
                })
        return result
    }

    fun getSelectedValueForMapStyles(): List<String> {
        // roots.first() throws when there are no roots; only the first root's options are
        // considered.
        val children = roots.first().children.toList()
        if (children.isEmpty()) return listOf(FilterHelper.err("", "Date problem with options"))
            val selected = children.filter { it.selected }.toMutableList()
            // Falls back to the last option when nothing is selected
            if (selected.isEmpty()) selected.add(children.last())
            return selected.map { it.value }
    }

    /**
     * The copy gets no prefsHandler and no hidden-value set, and it shares this settings object.
     * The deep-copied roots mean selection changes on the copy leave this tree's filters
     * untouched. Applying updateFrom posts to the copy's own changed.
     */
    fun deepCopySimple(updateFrom: Set<String>? = null): FilterTree {
        return FilterTree(ControlFull(), this.settings, null, null).also {
            it.roots = this.roots.map { it.deepCopy() }
            updateFrom?.let { set ->
                it.updateFromValuesSet(set)
            }
        }
    }


    companion object {

        /**
         * The color string gets "#" prepended; a parse failure falls back to the default section
         * color. Settings come from the control's JSON value, and a missing value, a parse error
         * or a null result yields default FilterTreeSettings. primaryColor is overwritten in every
         * case.
         */
        private fun getFilterTreeSettings(control: ControlFull, sectionColorStringWithoutHex: String): FilterTreeSettings {
            val color = try {
                Color.parseColor("#$sectionColorStringWithoutHex")
            } catch (e: Exception) {
                etColor(R.color.defaultSectionColor)
            }

            val settings = try {
                val moshi: Moshi = Moshi.Builder()
                        .add(KotlinJsonAdapterFactory())
                        .build()
                moshi.adapter(FilterTreeSettings::class.java).fromJson(control.value ?: throw Exception("Missing filter control value")) ?: throw Exception("Filter settings Parsed as null")
            } catch (e: Exception) {
                FilterTreeSettings()
            }

            return settings.also {
                it.primaryColor = color
            }
        }

        /**
         * Only the first section and its first control of the given type are used; with neither,
         * an absent LiveData is returned. forcedSettings skip JSON parsing and color assignment,
         * but their defaultValues are still overwritten. exactlyOneCheckedLast is applied after
         * allCheckedByDefault, so its defaults win when both are set. The mediator emits nothing
         * until one of its sources fires.
         */
        fun asLiveData(sections: List<SectionFull>, controlType: ControlType = ControlType.FILTER, forcedSettings: FilterTreeSettings? = null): LiveData<FilterTree?> {
            val liveData = sections.firstOrNull()?.let { section ->
                val control = section.controls.firstOrNull { it.type == controlType.value } ?: return@let AbsentLiveData.create<FilterTree?>()
                val settings = forcedSettings ?: getFilterTreeSettings(control, section.color)

                if (settings.allCheckedByDefault) settings.defaultValues = FilterParser.allAsDefaults2And3(control)
                if (settings.exactlyOneCheckedLast) settings.defaultValues = FilterParser.last2(control)

                MediatorLiveData<FilterTree?>().also {mediator ->
                    var prefs: FilterSharedPrefsHandler? = null
                    if (settings.savePreferences) prefs = FilterSharedPrefsHandler(section.guid,
                            settings.customPostfix,
                            settings.defaultValues.map { it.toLowerCase(LOCALE) }.toSet())

                    val used = if (settings.ignoreNotUsed) FilterHelper.extractUsedTags(sections)
                    else null

                    val tree = FilterTree(control, settings, prefs, used)

                    // prefs is non-null here because it was created under the same savePreferences
                    // condition; a null set is treated as an empty selection.
                    if (settings.savePreferences) mediator.addSource(prefs!!.selectedLiveData)  { set ->
                        tree.updateFromValuesSet(set ?: emptySet())
                    }
                    mediator.addSource(tree.changed) { _ -> mediator.postValue(tree) }
                    }
            }
            return liveData ?: AbsentLiveData.create()
        }
    }
}
