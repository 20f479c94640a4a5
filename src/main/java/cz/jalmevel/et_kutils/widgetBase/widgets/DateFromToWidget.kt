/*
 * Lets the user choose a start and end date-time, keeping them in two Calendars and showing each
 * formatted in its own text field. Bind attaches watchers that mark both fields with errors
 * whenever the start is not before the end, then writes the current values into the fields. Each
 * field's button opens a date picker that stores the date in its Calendar and then chains a time
 * picker for hour and minute. The delegate is told the pair only once, at the end of bind, not
 * after later picks.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import com.google.android.material.textfield.TextInputLayout
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.view.TextInputEditTextEternal
import java.util.Calendar
import java.util.Date

class DateFromToWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    @LayoutRes
    override val viewLayoutId = R.layout.widget_date_from_to
    var delegate: IDateFromToWidgetDelegate? = null
    var calFrom: Calendar = Calendar.getInstance()
    /**
     * Starts one hour after calFrom, e.g. calFrom 10:00 gives calTo 11:00, so a fresh widget
     * passes the start-before-end check.
     */
    var calTo: Calendar = Calendar.getInstance().apply { timeInMillis = calFrom.timeInMillis + (60 * 60 * 1000)/*one hour difference*/ }

    /**
     * These getters call findViewById on every access, so each use inside bind searches the item
     * view again.
     */
    private val View.f_tieFrom: TextInputEditTextEternal
        get() = findViewById(R.id.fromTextInputEditText)
    private val View.f_tieTo: TextInputEditTextEternal
        get() = findViewById(R.id.toTextInputEditText)
    private val View.f_tilTo: TextInputLayout
        get() = findViewById(R.id.toTextInputLayout)
    private val View.f_tilFrom: TextInputLayout
        get() = findViewById(R.id.fromTextInputLayout)
    private val View.f_flTo: FrameLayout
        get() = findViewById(R.id.toButton)
    private val View.f_flFrom: FrameLayout
        get() = findViewById(R.id.fromButton)

    @SuppressLint("SetTextI18n")
    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.apply {
            f_tieFrom.setTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Equal times count as invalid too: 10:00 to 10:00 sets both errors. The check
                    // reads the Calendars, not the field text, so it reflects only what the
                    // pickers stored.
                    if (calFrom.timeInMillis >= calTo.timeInMillis) {
                        f_tilFrom.error = getAppContext().getString(R.string.from_text_input_kutils)
                        f_tilTo.error = getAppContext().getString(R.string.to_text_input_kutils)
                    } else {
                        f_tilFrom.error = null
                        f_tilTo.error = null
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })

            // Same check on the other field, since changing either end can make or break the
            // order.
            f_tieTo.setTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (calFrom.timeInMillis >= calTo.timeInMillis) {
                        f_tilFrom.error = getAppContext().getString(R.string.from_text_input_kutils)
                        f_tilTo.error = getAppContext().getString(R.string.to_text_input_kutils)
                    } else {
                        f_tilFrom.error = null
                        f_tilTo.error = null
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })

            // Written after both watchers are attached, in the same format the pickers use below.
            f_tieFrom.setText(calFrom.time.toString(FormatterUtils.FMT_D_M_YYYY_HH_MM))
            f_tieTo.setText(calTo.time.toString(FormatterUtils.FMT_D_M_YYYY_HH_MM))

            f_flFrom.setOnClickListener {
                // Opens at calFrom's current date; Calendar's zero-based month passes straight
                // through in both directions.
                DatePickerDialog(it.context, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    calFrom.apply {
                        set(Calendar.YEAR, year)
                        set(Calendar.MONTH, month)
                        set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    }
                    // Built after the date is stored and seeded with calFrom's current hour and
                    // minute; the final true selects 24-hour mode.
                    val timePickerDialog = TimePickerDialog(it.context,
                            TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                                calFrom.set(Calendar.HOUR_OF_DAY, hourOfDay)
                                // Seconds and milliseconds are not touched, so they keep the
                                // values calFrom had when it was created.
                                calFrom.set(Calendar.MINUTE, minute)
                                f_tieFrom.setText(calFrom.time.toString(FormatterUtils.FMT_D_M_YYYY_HH_MM))
                            },
                            calFrom.get(Calendar.HOUR_OF_DAY), calFrom.get(Calendar.MINUTE), true)
                    // The field shows the new date before a time is chosen, so cancelling the time
                    // picker leaves the new date with the old hour and minute.
                    f_tieFrom.setText(calFrom.time.toString(FormatterUtils.FMT_D_M_YYYY_HH_MM))
                    timePickerDialog.show()
                }, calFrom.get(Calendar.YEAR), calFrom.get(Calendar.MONTH), calFrom.get(Calendar.DAY_OF_MONTH)).apply {
                    // Days before the current moment cannot be picked, for the end as well as the
                    // start.
                    datePicker.minDate = Date().time
                    show()
                }

            }

            // Same date-then-time flow as the start button, writing into calTo and the end field.
            f_flTo.setOnClickListener {
                DatePickerDialog(it.context, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    calTo.apply {
                        set(Calendar.YEAR, year)
                        set(Calendar.MONTH, month)
                        set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    }
                    val timePickerDialog = TimePickerDialog(it.context,
                            TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                                calTo.set(Calendar.HOUR_OF_DAY, hourOfDay)
                                calTo.set(Calendar.MINUTE, minute)
                                f_tieTo.setText(calTo.time.toString(FormatterUtils.FMT_D_M_YYYY_HH_MM))
                            },
                            calTo.get(Calendar.HOUR_OF_DAY), calTo.get(Calendar.MINUTE), true)
                    f_tieTo.setText(calTo.time.toString(FormatterUtils.FMT_D_M_YYYY_HH_MM))
                    timePickerDialog.show()
                }, calTo.get(Calendar.YEAR), calTo.get(Calendar.MONTH), calTo.get(Calendar.DAY_OF_MONTH)).apply {
                    datePicker.minDate = Date().time
                    show()
                }

            }

            // Reports the values as they stand at bind time; changes made through the pickers
            // afterwards are not sent from here.
            delegate?.dateSet(calFrom.time, calTo.time)
        }
    }
}
