package cz.jalmevel.et_kutils.widgetBase

/** Context handed to [MyDynamicWidgetRecyclerAdapter]; the widgets map themselves to views, so it holds nothing. */
class MyMapperContext
