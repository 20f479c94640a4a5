package cz.jalmevel.cityguide.widget

/** Factory of the app's widgets. */
object W {
    // region issue 5
    fun basicButtonWidget(): BasicButtonWidget = BasicButtonWidget()
    // endregion
    // region issue 6

    // endregion
    // region issue 7

    // endregion
    // region issue 8

    // endregion
    // region issue 9

    // endregion
    // region issue 10
    /** The hint box above the MPLA parking content. */
    fun departsDepartsHeader(text: String) = cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget().apply {
        this.text = text
        backgroundColor = cz.jalmevel.et_kutils.appContext.getColor(cz.jalmevel.cityguide.R.color.mplaHeaderBackground)
    }
    // endregion
    // region issue 11

    // endregion
    // region issue 12

    // endregion
    // region issue 13

    // endregion
}
