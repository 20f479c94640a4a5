/*
 * Shows a parking price list for one place and lets the user pay for a chosen item. refresh()
 * posts the place from the arguments and the saved plate to the view model, and the observers set
 * up in onCreate react to its price result, error streams, loading flags and payment result. Each
 * price result rebuilds the whole widget list in showData. The plate button edits the saved plate
 * and refreshes. A price item asks for confirmation and posts a payment request, and a successful
 * payment result opens the detail screen.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.MPLAPaymentReq
import cz.jalmevel.cityguide.model.MplaPriceRes
import cz.jalmevel.cityguide.model.maskedPan
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.viewModel.MPError
import cz.jalmevel.cityguide.viewModel.MplaPriceViewModel
import cz.jalmevel.cityguide.widget.MplaPriceWidget
import cz.jalmevel.cityguide.widget.MplaRzButtonWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.showOkCancelDialog
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.isTomorrow
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

import unnamed.isToday

class MplaPriceListFragment: SectionWidgetFragment(){

    /**
     * Created on first access and scoped to this fragment, so observers and refresh() share one
     * instance.
     */
    val mplaPriceViewModel by lazy {
        ViewModelProvider(this).get(MplaPriceViewModel::class.java)
    }


    companion object {

        const val PLACE = "PLACE"
        const val TITLE = "TITLE"

        /**
         * refresh() reads PLACE and getTitleWidget() reads TITLE from these arguments.
         */
        fun newInstance(place: String, title:String):MplaPriceListFragment{
            return MplaPriceListFragment().apply {
                arguments = Bundle().apply{
                    putString(PLACE, place)
                    putString(TITLE, title)
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = "MPLA ceník"
        w.swipeToRefresh { refresh() }
        // The fragment is the lifecycle owner here, so these observers are registered once per
        // fragment instance, not per view.
        mplaPriceViewModel.loading?.observe(this, Observer {
            w.swipeLayout?.isRefreshing = it
        })

        mplaPriceViewModel.parkingResVal.observe(this, Observer {
            showData(it)
        })

        // Null errors are ignored, and both error streams lead to the same dialog.
        mplaPriceViewModel.error?.observe(this, Observer {
            if(it != null) showError(it)
        })

        mplaPriceViewModel.errorPayment?.observe(this, Observer {
            if(it != null) showError(it)
        })

        mplaPriceViewModel.paymentRes.observe(this, Observer {
            // Only a success that carries data navigates. Other statuses are ignored here because
            // the payment loading state comes from loadingPayment.
            if(it.status == Status.SUCCESS && it.data != null){
                navigator?.navigate(MplaDetailFragment.newInstance(it.data!!))
            }
        })

        mplaPriceViewModel?.loadingPayment?.observe(this, Observer {
            if(it) w.showLoading() else w.hideLoading()
        })
    }

    fun showError(error:MPError){
        // No dialog is shown while the fragment has no context, and a missing title or subtitle is
        // shown as empty text.
        context?.let { context ->
            context.showOkDialog(error.title ?: "", error.subtitle ?: "")
        }
    }

    /**
     * Returns null when no TITLE argument was given, so showData then leaves out the heading.
     */
    fun getTitleWidget() = arguments?.getString(TITLE)?.let {
        TextWidget().apply {
            text = it
            textSizePx = getAppContext().resources.getDimension(R.dimen.text_biggest)
            accessibilityIsHeader = true
        }
    }

    /**
     * Builds a fresh model on every call. With a null response or list, only the heading, the info
     * header and the plate button remain.
     */
    fun showData(priceRes:MplaPriceRes?){
        val model = MyDynamicWidgetListModel()
        getTitleWidget()?.let { model.add(it) }

        model.add(W.mplaHeaderWidget("Pro zjištění cenové nabídky je nutné zadat RZ vozidla. Aplikace automaticky vyplňuje poslední zadaný údaj. Zkontrolujte prosím správnost RZ vozidla."))

        model.add(MplaRzButtonWidget().apply {
            // A null or blank saved plate shows the prompt text instead.
            text = if(CityguidePrefs.mplaRz.isNullOrBlank()) "Zadejte RZ" else CityguidePrefs.mplaRz
            onClickListener = View.OnClickListener {
                val dialog = AlertDialog.Builder(it.context).create()
                dialog.setTitle("RZ Vozidla")
                val input = EditText(it.context)
                input.setText(CityguidePrefs.mplaRz)
                val container = FrameLayout(it.context)
                val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                container.setPadding(getDp(18), 0, getDp(18), 0);
                input.layoutParams = lp
                container.layoutParams = lp
                container.addView(input)
                dialog.setView(container)
                // Saves the input, or an empty string if it is null, then updates the plate widget
                // in the adapter's current model. refresh() runs only if that widget is found. A
                // blank plate is saved but is not posted by refresh().
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getAppContext().getString(R.string.ok)) { _, _ ->
                    CityguidePrefs.mplaRz = input.text?.toString() ?: ""
                    (w.adapter?.model?.firstOrNull { it is MplaRzButtonWidget } as? MplaRzButtonWidget)?.let {
                        it.text = input.text?.toString() ?: ""
                        w.adapter?.updateWidget(it)
                        refresh()
                    }
                }
                // Cancel only closes the dialog, and the saved plate stays unchanged.
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getAppContext().getString(R.string.cancel)) { _,_ ->
                }
                dialog.show()
            }
        }
        )

        priceRes?.list?.let { list ->
            model.add(W.baseTextWidget("Aktualní cenová nabídka pro zónu").apply {
                typeface = Typeface.BOLD
            })
            list.items?.forEach { item ->
                model.add(MplaPriceWidget().apply {
                    paddingTopPx = getDp(8)
                    paddingBottomPx = getDp(8)
                    priceListItem = item
                    // The message reads "dnes" for a start today, "zítra" for tomorrow and
                    // otherwise the weekday name. On confirming, it posts the payment request
                    // built from the user's email, this response's piggyback, the saved card's pan
                    // and the item index as a string.
                    onClickListener = View.OnClickListener {
                        context?.let { context ->
                            context.showOkCancelDialog("Platba parkovaní",
                                "Opravdu si přejete zaplatit parkovaní v této zóně ${if(item.from?.isToday() == true) "dnes" else if(item.from?.isTomorrow() == true) "zítra" else item.from?.toString("EEEE")} ${item.from?.toString(FormatterUtils.FMT_HH_MM)} do ${priceListItem?.to?.toString(FormatterUtils.FMT_HH_MM)}.\n\nPlatba bude provedena platebním prostředkem MPLA karta: ${CityguidePrefs.mplaCard?.maskedPan}\n\nCena: ${item.price} ${item.currency}",
                                { _, _ ->
                                    mplaPriceViewModel.mplaPaymentReq?.postValue(MPLAPaymentReq(
                                        FirebaseAuthUtils.getEmail(),
                                        priceRes?.piggyback,
                                        CityguidePrefs.mplaCard?.pan,
                                        item.index?.toString()
                                    ))
                                },
                                okTitle = "Zaplatit")
                        }
                    }
                })
            }
        }

        // Nothing is updated while the adapter is null.
        w.adapter?.updateDataUsingDiffByIdStr(model)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The first load happens here, once the place and plate can be posted.
        refresh()
    }

    fun refresh(){
        arguments?.getString(PLACE)?.let {
            // postValue applies the value later on the main thread, so this check sees only the
            // last applied place, not one still pending.
            if(mplaPriceViewModel.place.value != it){
                mplaPriceViewModel.place.postValue(it)
            }
        }

        // The plate is posted on every refresh while a non-blank plate is saved, even when it is
        // unchanged.
        if(!CityguidePrefs.mplaRz.isNullOrBlank()){
            mplaPriceViewModel.plate.postValue(CityguidePrefs.mplaRz)
        }
    }

}
