/*
 * Shows a booking form for one item: it loads the bookable days, lets the user pick a day and then
 * a time from the terms loaded for that day, collects name, email and phone, and posts the
 * booking. The item comes from the fragment arguments, and onActivityCreated derives from it the
 * two ids that every request sends. On first display showData runs twice: with no days loaded it
 * only starts getDays, and a successful, non-empty response calls showData again to build the
 * widgets. Field edits write into viewModel.booking and then call checkSendEnabled, so the send
 * button follows booking.isAllSetAndValid().
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.widget.NoDataWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toPlainTextRequestBody
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.toDate
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import timber.log.Timber
import java.util.Calendar
import java.util.Date
import java.util.TreeMap

class BookingFragment : BaseDynamicWidgetFragmentV2(
        overrideSectionTitle = false
) {

    companion object {
        /**
         * Stores the item under the "BUNDLE_ITEM" key. onActivityCreated reads it back under the
         * same key, so both places must keep the same key.
         */
        fun newInstance(
                item: ItemFull
        ): BookingFragment {
            val fragment = BookingFragment()
            val args = Bundle()
            args.putSerializable("BUNDLE_ITEM", item)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Holds the item read from the arguments. It stays null if the argument is missing or is not
     * an ItemFull.
     */
    private var item: ItemFull? = null
    /**
     * Holds the value of the item's first BOOKING attribute parsed as a Long, or 0 when there is
     * no such attribute. It is sent with every request.
     */
    private var cinnostId: Long = 0
    /**
     * Holds the item's guid, or 0 when there is no item. It is sent as idPolozka with every
     * request.
     */
    private var attributeItem: Long = 0

    //list of dates in format yyyy-mm-dd
    internal var loadedDays: List<String>? = null

    //list of available booking terms
    private var loadedTerms: List<String>? = null

    /**
     * Holds the time picker from the latest showData build. getTerms fills and unhides it once
     * terms arrive.
     */
    private var selectTimeWidget: TextPickerWidget<String, String>? = null

    /**
     * Holds the send button from the latest build. checkSendEnabled toggles it only when the
     * booking's validity changes.
     */
    private var sendButtonWidget: RoundedButtonWidget? = null

    private var requiredTextInfo = TextWidget().also {
        it.text = appContext.getString(R.string.missing_mandatory_items)
    }

    /**
     * Reads the item before calling super, so the ids are already set when the base class
     * continues.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        try {
            arguments?.let {
                it.getSerializable("BUNDLE_ITEM")?.let { serializable ->
                    val item = serializable as? ItemFull
                    // The item is assigned before the attribute value is parsed. If toLong throws
                    // on a non-numeric value, the exception is caught, item stays set and
                    // cinnostId keeps its previous value.
                    this.item = item
                    cinnostId = item?.attributes?.firstOrNull { it.type == AttributeType.BOOKING.value }?.value?.toLong() ?: 0L
                    attributeItem = item?.guid ?: 0
                }
            }
        } catch (ex: Exception) {
        }
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Only a MainActivity host gets the toolbar changes. The title falls back to the generic
     * reservation string when the item or its title is null.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)

        (activity as? MainActivity)?.let {
            it.showToolbar(0, this.sectionTitle, true)
            it.supportActionBar?.title = item?.title ?: appContext.getString(R.string.reservation)
            it.handleBottomNavigation(false)
        }
    }

    /**
     * Runs from an asynchronous response, so it checks that the fragment is still attached before
     * building the dialog. Its only button leaves the screen through onBackPressed.
     */
    private fun showInformationDialog() {
        if (activity != null) {
            AlertDialog.Builder(requireActivity())
                    .setMessage(getString(R.string.booking_confirmation_text))
                    .setTitle(R.string.booking_confirmation_title)
                    .setPositiveButton(R.string.booking_confirmation_ok) { _, _ ->
                        activity?.onBackPressed()
                    }.create().show()
        }
    }

    /**
     * Fetches the bookable days once and keeps only the values of BOOKING_DAY attributes. A
     * non-empty result calls showData again, which now finds loadedDays set and builds the form.
     */
    private fun getDays() {
        w.showLoading()

        CityguideClient.instance.getBookingDates(
                url = c.bookingDaysUrl,
                cinnostId = cinnostId.toPlainTextRequestBody(),
                idPolozka = attributeItem.toPlainTextRequestBody()
        )
                .observeOnce(Observer { response ->
                    when (response) {
                        is ApiSuccessResponse -> {
                            // Stays null when the body has no entities or attributes, and becomes
                            // an empty list when no attribute has the BOOKING_DAY type.
                            // isNullOrEmpty below treats both cases alike.
                            loadedDays = response.body.entities?.attribute
                                    ?.filter { it.type == AttributeType.BOOKING_DAY.value }
                                    ?.mapNotNull { it.value }

                            if (loadedDays.isNullOrEmpty()) {
                                w.adapter?.updateData(MyDynamicWidgetListModel().also {
                                    it.add(NoDataWidget().also {
                                        // A fixed message replaces the whole list, so the form is
                                        // never built in this case.
                                        it.text = "Bohužel nejsou volné termíny pro rezervaci."
                                    })
                                })
                            } else {
                                showData()
                            }
                        }
                        is ApiErrorResponse -> {
                            // Only an unavailable network shows the offline message and registers
                            // a refresh observer. Other errors are only logged and leave the list
                            // as it was.
                            if (response.isNetworkUnavailable) {
                                w.adapter?.updateData(MyDynamicWidgetListModel().also {
                                    it.add(NoDataWidget().also {
                                        it.text = getString(R.string.error_no_internet_general)
                                    })
                                })
                                registerRefreshObserver()
                            } else {
                                Timber.i("Booking: not success")
                            }
                        }
                        else -> {
                            Timber.i("Booking: not success 2")
                        }
                    }
                    // Runs after every branch, so the loading state ends whatever the response
                    // was.
                    hideLoading()
                })
    }

    /**
     * Requests the booking terms for one day, sending the date in FMT_DD_M_YYYY format. On success
     * it refills and reveals the time picker; any other response leaves the picker as it was.
     */
    internal fun getTerms(date: Date) {
        w.showLoading()

        CityguideClient.instance.getBookingTerms(
                url = c.bookingTermsUrl,
                cinnostId = cinnostId.toPlainTextRequestBody(),
                date = date.toString(FormatterUtils.FMT_DD_M_YYYY).toPlainTextRequestBody(),
                idPolozka = attributeItem.toPlainTextRequestBody()
        )
                .observeOnce(
                        Observer { response ->
                            hideLoading()

                            if (response is ApiSuccessResponse) {
                                loadedTerms = response.body.entities?.attribute
                                        ?.filter { it.type == AttributeType.BOOKING_TERM.value }
                                        ?.mapNotNull { it.value }

                                selectTimeWidget?.let {
                                    // A TreeMap keeps each term as both key and value and sorts
                                    // the terms as strings. For example, "08:30" is listed before
                                    // "14:00" whatever order the server used.
                                    val texts = TreeMap<String, String>()
                                    loadedTerms?.forEach { texts[it] = it }
                                    it.texts = texts
                                    it.hidden = false
                                    // If the form was rebuilt after the request started, this
                                    // targets the new picker, because selectTimeWidget points to
                                    // the latest one.
                                    w.adapter?.updateWidget(it)
                                }
                            }
                        }
                )
    }

    /**
     * Finds the widget's position in the adapter model with indexOf and notifies only that row, so
     * an edited field redraws without rebuilding the list.
     */
    internal fun updateWidget(widget: MyDynamicWidget<*>) {
        w.adapter?.let { adapter ->
            adapter.model?.let { model ->
                model.items?.indexOf(widget)?.let {
                    w.adapter?.notifyItemChanged(it)
                }
            }
        }
    }

    /**
     * Posts the current booking. The date is formatted like the date sent by getTerms, so the day
     * shown in the form, the terms request and the booking all use FMT_DD_M_YYYY.
     */
    private fun send() {
        w.showLoading()
        val booking = viewModel.booking

        CityguideClient.instance.sendBooking(
                url = c.bookingSendUrl,
                cinnostId = cinnostId.toPlainTextRequestBody(),
                name = booking.name.toPlainTextRequestBody(),
                email = booking.email.toPlainTextRequestBody(),
                phone = (if (c.bookingPhoneRequired || booking.phone.isNotBlank()) booking.phone.toPlainTextRequestBody() else null),
                date = booking.date.toString(FormatterUtils.FMT_DD_M_YYYY).toPlainTextRequestBody(),
                time = booking.time.toPlainTextRequestBody(),
                idPolozka = attributeItem.toPlainTextRequestBody()
        )
                .observeOnce(
                        Observer { response ->
                            hideLoading()

                            when (response) {
                                is ApiSuccessResponse -> {
                                    // A successful booking shows the confirmation dialog, and its
                                    // button then leaves the screen.
                                    showInformationDialog()
                                }

                                is ApiErrorResponse -> {
                                    // Dev or debug builds show the error code and message. Other
                                    // builds show only the generic processing error.
                                    Toast.makeText(appContext,
                                            if (DevPrefs.isDevOrDebug) {
                                                "${response.getErrorCode()}: ${response.errorMessage}"
                                            } else {
                                                appContext.getString(R.string.processing_error)
                                            },
                                            Toast.LENGTH_SHORT
                                    ).show()
                                }

                            }
                        }
                )
    }

    /**
     * The booking decides the button state through isAllSetAndValid(). The widget is redrawn only
     * when that state flips, so each keystroke does not rebind the button.
     */
    internal fun checkSendEnabled() {
        sendButtonWidget?.let {
            val currentEnabledState = it.isEnable
            val newEnabledState = viewModel.booking.isAllSetAndValid()
            if (currentEnabledState != newEnabledState) {
                sendButtonWidget?.isEnable = newEnabledState
                w.adapter?.updateWidget(sendButtonWidget!!)
            }
        }
    }

    /**
     * Returns early when the fragment is detached, because the method can be reached again from a
     * network callback.
     */
    override fun showData() {
        if (!this@BookingFragment.isAdded) {
            return
        }

        // With no days loaded yet, this only starts the fetch. getDays calls back into this method
        // once days exist.
        if (loadedDays == null) {
            getDays()
            return
        }

        val booking = viewModel.booking

        val model = MyDynamicWidgetListModel()

        // The form is rebuilt from scratch on each call. The fields take their text from booking,
        // so values already typed survive a rebuild.
        w.adapter?.model?.clear()

        model.add(TextWidget().also {
            it.gravity = Gravity.LEFT
            it.linespacingMultiplier = 1.15f
            it.paddingTopPx = 12.dp
            it.paddingBottomPx = 0.dp
            it.textSizePx = 16f.dp
            it.textColorRes = R.color.subtitleText
            it.text = appContext.getString(R.string.date_reservation_first)
        })

        W.getEditTextWidget(
                title = appContext.getString(R.string.name),
                text = booking.name,
                inputType = InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
                imeOptions = EditorInfo.IME_ACTION_NEXT,
                delegate = object : IEditTextDelegate {
                    // The valid flag is not used here. The raw text is stored, and whether sending
                    // is allowed is left to isAllSetAndValid().
                    override fun afterTextChanged(textNew: String, valid: Boolean) {
                        booking.name = textNew

                        checkSendEnabled()
                    }
                }
        ).also { it.required = true }.also {
            model.add(it)
        }

        W.getEditTextWidget(
                title = appContext.getString(R.string.email),
                text = booking.email,
                inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                imeOptions = EditorInfo.IME_ACTION_NEXT,
                delegate = object : IEditTextDelegate {
                    override fun afterTextChanged(email: String, valid: Boolean) {
                        booking.email = email

                        checkSendEnabled()
                    }
                },
                validator = { Patterns.EMAIL_ADDRESS.matcher(it).matches() }
        ).also { it.required = true }.also {
            model.add(it)
        }

        // When the phone is not required, the title gets an "(optional)" suffix, and the field's
        // required flag below follows the same setting.
        W.getEditTextWidget(
                title = appContext.getString(R.string.phone) + (if (c.bookingPhoneRequired) "" else " (${appContext.getString(R.string.optional)})"),
                text = booking.phone,
                inputType = InputType.TYPE_CLASS_PHONE,
                imeOptions = EditorInfo.IME_ACTION_DONE,
                delegate = object : IEditTextDelegate {
                    override fun afterTextChanged(phone: String, valid: Boolean) {
                        booking.phone = phone

                        checkSendEnabled()
                    }
                },
                validator = { Patterns.PHONE.matcher(it).matches() }
        ).also { it.required = c.bookingPhoneRequired }.also {
            model.add(it)
        }

        model.add(TextWidget().also {
            it.gravity = Gravity.LEFT
            it.paddingTopPx = 24.dp
            it.paddingBottomPx = 0.dp
            it.textSizePx = 20f.dp
            it.textColorRes = R.color.black
            it.text = appContext.getString(R.string.date_and_time_of_reservation)
        })

        W.getEditTextWidget(
                title = appContext.getString(R.string.date),
                text = booking.date.toString(FormatterUtils.FMT_DD_M_YYYY)
        )
                .also { it.required = true }
                .also { it.isClickable = true }
                .also { it.accessibilityClickText = getString(R.string.access_booking_choose_day) }
                .also {
                    // The date field opens a picker instead of taking typed input.
                    it.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // The picker opens on today's date. Only the days from loadedDays can
                            // be chosen.
                            val now = Calendar.getInstance()
                            val dpd = DatePickerDialog.newInstance(
                                    object : DatePickerDialog.OnDateSetListener {
                                        override fun onDateSet(
                                                view: DatePickerDialog?,
                                                year: Int,
                                                monthOfYear: Int,
                                                dayOfMonth: Int
                                        ) {
                                            val calendarSelected = Calendar.getInstance()
                                            calendarSelected.set(
                                                    year,
                                                    monthOfYear,
                                                    dayOfMonth,
                                                    0,
                                                    0,
                                                    0
                                            )
                                            // Calendar.set with year through second does not reset
                                            // milliseconds, so they are cleared here. This makes
                                            // the stored date exactly midnight of the picked day.
                                            calendarSelected.set(Calendar.MILLISECOND, 0)
                                            // The terms for the new day are requested before the
                                            // booking is updated. They arrive asynchronously and
                                            // refill the time picker; the time picked for the
                                            // previous day is dropped until one is picked again.
                                            getTerms(calendarSelected.time)

                                            // booking.time is cleared because a time chosen for
                                            // the previous day may not exist on the new one. Send
                                            // stays disabled until a new time is picked.
                                            booking.date = calendarSelected.time
                                            booking.time = ""
                                            checkSendEnabled()

                                            // The field shows the picked day in the same format
                                            // used for the requests.
                                            it.textValue =
                                                    calendarSelected.time.toString(FormatterUtils.FMT_DD_M_YYYY)
                                            updateWidget(it)
                                        }
                                    },
                                    now.get(Calendar.YEAR), // Initial year selection
                                    now.get(Calendar.MONTH), // Initial month selection
                                    now.get(Calendar.DAY_OF_MONTH) // Initial day selection
                            )

                            dpd.accentColor =
                                    getETColor(
                                            appContext,
                                            R.color.primaryEtColor
                                    )

                            // Each loaded day in yyyy-MM-dd form is turned into a Calendar. When
                            // loadedDays is null, an empty array is passed.
                            dpd.setSelectableDays(
                                    loadedDays
                                            ?.map {
                                                Calendar.getInstance().also { cal ->
                                                    cal.time = it.toDate(FormatterUtils.FMT_YYYY_MM_DD)
                                                }
                                            }
                                            ?.toTypedArray()
                                            ?: arrayOf()
                            )

                            dpd.show(requireFragmentManager(), null)
                        }

                    })
                }
                .also { model.add(it) }

        model.add(
                TextPickerWidget<String, String>()
                        .also { it.title = appContext.getString(R.string.time) }
                        .also { it.paddingTopPx = 32.dp }
                        .also { it.paddingLeftPx = 16.dp }
                        .also { it.paddingRightPx = 16.dp }
                        .also { it.paddingBottomPx = 0.dp }
                        .also {
                            // Picking a term stores it as the booking time and re-evaluates the
                            // send button.
                            it.onSelected = { selected ->
                                booking.time = selected

                                checkSendEnabled()
                            }
                        }
                        .also { it.hidden = true }
                        .also {
                            selectTimeWidget = it
                        }
        )

        // A new button replaces the reference each build, so checkSendEnabled always acts on the
        // widget that is currently shown.
        sendButtonWidget = W.getBookingSendButton(
                onClickListener = View.OnClickListener { send() }
        ).also { model.add(it) }

        w.adapter?.updateData(model)
    }
}
