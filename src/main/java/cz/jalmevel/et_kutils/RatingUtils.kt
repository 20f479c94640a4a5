/*
 * Tracks app launches in the default shared preferences to decide when to ask for a rating, and
 * opens the app's store page. addRun raises the run count and stores the first-run time once, and
 * shouldShowDialog reads both of them together with an opt-out flag.
 */
package cz.jalmevel.et_kutils

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import java.util.Date

class RatingUtils {
    companion object{
        val prefs by lazy { PreferenceManager.getDefaultSharedPreferences(appContext) }

        private val showAgain: Boolean
            get() = prefs.getBoolean("showRateDialogAgain", true)

        fun setShowAgain(show: Boolean) {
            val editor = prefs.edit()
            editor.putBoolean("showRateDialogAgain", show)
            editor.apply()
        }

        val runs: Int
            get() = prefs.getInt("runs", 0)

        val firstRun: Date?
            get() {
                val epochTime = prefs.getLong("firstRun", -1)
                if (epochTime == -1L)
                    return null
                else
                    return Date(epochTime)
            }

        /**
         * Returns false once setShowAgain(false) has been stored; otherwise joins the run
         * threshold and the day check with AND or OR. Example: runs = 5, afterRuns = 3, and =
         * false gives true whatever the dates are.
         */
        fun shouldShowDialog(afterDays: Int, afterRuns: Int, and: Boolean): Boolean {

            if (!showAgain) {
                return false
            }

            val runs = runs
            var firstRun: Date? = firstRun

            // Before any addRun has stored a first run, the current time stands in for it in the
            // day check.
            if (firstRun == null) {
                firstRun = Date()
            }
            if (and) {
                if (runs >= afterRuns && firstRun.isBefore(Date(), afterDays)) {
                    return true
                }
            } else {
                if (runs >= afterRuns || firstRun.isBefore(Date(), afterDays)) {
                    return true
                }
            }
            return false
        }

        fun addRun() {
            val editor = prefs.edit()
            editor.putInt("runs", runs + 1)
            editor.apply()
            saveFirstRun()
        }

        /**
         * Writes the current time only when no firstRun is stored (-1 marks absence), so later
         * runs keep the original date.
         */
        private fun saveFirstRun() {
            if (firstRun == null) {
                val editor = prefs.edit()
                val date = Date()
                editor.putLong("firstRun", date.time)
                editor.apply()
            }
        }


        fun rateAppOnStore(packageName: String = appContext.packageName) {
            val uri = Uri.parse("market://details?id=" + packageName)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            // If no app handles the market scheme, the same package is opened as a web page
            // instead.
            try {
                appContext.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                appContext.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }

    }
}
