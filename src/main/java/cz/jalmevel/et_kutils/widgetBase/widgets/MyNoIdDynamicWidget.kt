package cz.jalmevel.et_kutils.widgetBase.widgets

import java.util.UUID

/** A widget with no id of its own: it gets a unique [idString], so the diff updates tell its rows apart. */
abstract class MyNoIdDynamicWidget<VH : MyDynamicWidget.DynamicViewHolder> :
    MyDynamicWidget<VH>(-1L, UUID.randomUUID().toString())
