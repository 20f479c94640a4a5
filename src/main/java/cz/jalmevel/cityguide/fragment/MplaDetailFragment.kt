/*
 * Shows the details of one MPLA payment as a list of widgets driven by MplaDetailViewModel.
 * newInstance stores the payment as a parcelable argument, and onCreate posts it into
 * paymentResVal. The observer on paymentResVal calls showData, which rebuilds the whole list.
 * Pull-to-refresh posts the argument's payment id to paymentId. The loading and error LiveData
 * drive the swipe spinner and an OK dialog.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.MPLAPaymentRes
import cz.jalmevel.cityguide.model.MpDates
import cz.jalmevel.cityguide.utils.CityguideDateUtils
import cz.jalmevel.cityguide.viewModel.MPError
import cz.jalmevel.cityguide.viewModel.MplaDetailViewModel
import cz.jalmevel.cityguide.widget.MPLAImageTextWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class MplaDetailFragment(): SectionWidgetFragment() {

	companion object {
		val DATA = "DATA"

		fun newInstance(data: MPLAPaymentRes): MplaDetailFragment {
			val fragment = MplaDetailFragment()
			val args = Bundle()
			args.putParcelable(DATA, data)
			fragment.arguments = args
			return fragment
		}
	}

	/**
	 * ViewModelProvider(this) scopes the view model to this fragment, so it outlives configuration
	 * changes of the fragment.
	 */
	val mplaDetailViewModel: MplaDetailViewModel by lazy {
		ViewModelProvider(this).get(MplaDetailViewModel::class.java)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		sectionTitle = "Přehled parkování"

		mplaDetailViewModel.loading?.observe(this, Observer {
			w.swipeLayout?.isRefreshing = it
		})

		w.swipeToRefresh {
			refresh()
		}

		mplaDetailViewModel.error?.observe(this, Observer { error ->
			error?.let { showError(it) }
		})

		mplaDetailViewModel.paymentResVal?.observe(this, Observer {
			it?.let {
				showData()
			}
		})


		// postValue delivers on the main thread after onCreate returns. A missing argument posts
		// null, which the observer above ignores.
		mplaDetailViewModel.paymentResVal.postValue(arguments?.getParcelable(DATA))
	}

	fun showError(error: MPError) {
		// A missing title or subtitle is shown as empty text. Nothing is shown when the fragment
		// is detached.
		showOkDialog(context ?: return, error.title ?: "", error.subtitle ?: "")
	}

	fun refresh() {
		// The id comes from the original argument rather than from the current view-model value. A
		// payment without an id posts nothing.
		arguments?.getParcelable<MPLAPaymentRes>(DATA)?.let {
			it.id?.let {
				mplaDetailViewModel.paymentId.postValue(it)
			}
		}
	}

	override fun showData() {
		mplaDetailViewModel.paymentResVal.value?.let {
			val items = MyDynamicWidgetListModel().apply {
				add(
					W.mplaHeaderWidget(
					"Pro znovu načtení aktuálního přehledu potáhněte směrem dolů. Za úspěšnou platbu parkovného je považován stav \"Zaplaceno\". " +
							"Detailní informace o úspěšné platbě jsou odeslány na Váš email."
				)
				)
				add(W.baseTextWidget(it.text ?: ""))
				add(
					MPLAImageTextWidget().apply {
					// Amount "40" with currency "CZK" gives "40 CZK"; when both are missing, the
					// text is a single space.
					text = (it.amount ?: "") + " " + (it.currency ?: "")
					iconRes = R.drawable.penize
				}
				)
				add(
					MPLAImageTextWidget().apply {
					text = CityguideDateUtils.getFormattedDate(MpDates(it.paidFrom, it.paidTill))
					iconRes = R.drawable.hodiny
				}
				)
				add(
					MPLAImageTextWidget().apply {
					// Status strings are matched exactly, so any other value, including null,
					// falls to the unknown-state branch.
					when (it.status) {
						"paid" -> {
							text = "Zaplaceno"
							iconRes = R.drawable.zatrzeno
							textColor = Color.parseColor("#519d2f")
						}
						"unpaid" -> {
							text = "Neúspěšná platba"
							iconRes = R.drawable.neuspech
							textColor = Color.parseColor("#cb2020")
						}
						"pending" -> {
							text = "Platba čeká na dokončení"
							iconRes = R.drawable.nacitani
							textColor = Color.parseColor("#f2c026")
						}
						else -> {
							text = "Neznámý stav"
							iconRes = R.drawable.pozor
							textColor = Color.parseColor("#f2c026")
						}
					}
				}
				)
			}

			// Replaces the adapter's content with the freshly built list; a null adapter makes
			// this a no-op.
			w.adapter?.updateData(items)
		}
	}
}
