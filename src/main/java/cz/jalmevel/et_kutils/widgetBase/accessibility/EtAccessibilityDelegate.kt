/*
 * Attaches to a view's accessibility node and states whether the view can be clicked, optionally
 * giving the click action a spoken label, while always removing long-click. The widget constructor
 * treats a MyDynamicWidget as clickable exactly when its onClickListener is set.
 */
package cz.jalmevel.et_kutils.widgetBase.accessibility

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * Delegate to set element as clickable in accessibility mode.
 *
 * @param clickText string that will override element click function for accessibility service
 */
class EtAccessibilityDelegate : AccessibilityDelegateCompat {

    constructor() : super()

    /**
     * The property initializers run inside this() before this body, so the values assigned here
     * are kept rather than reset to null and false.
     */
    constructor(text: String?) : this() {
        clickText = text
        isClickable = true
    }

    constructor(widget: MyDynamicWidget<*>) : this() {
        clickText = widget.accessibilityClickText
        isClickable = widget.onClickListener != null
    }

    var clickText: String? = null
    var isClickable = false

    override fun onInitializeAccessibilityNodeInfo(host: View?, info: AccessibilityNodeInfoCompat?) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info?.let {
            it.isClickable = isClickable
            if (isClickable) {
                // A clickable node with a null or blank clickText keeps whatever click action the
                // superclass set, without a custom label.
                if (!clickText.isNullOrBlank()) {
                    it.addAction(
                        AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                            AccessibilityNodeInfoCompat.ACTION_CLICK,
                            clickText
                        )
                    )
                }
            } else {
                it.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK)
            }

            it.isLongClickable = false
            it.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK)
        }
    }
}
