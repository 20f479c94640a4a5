/*
 * Runs once for each scheduled WorkManager request and posts a single notification. It makes sure
 * the channel exists, builds the notification from the "TEXT" input, and reports success. The run
 * has no failure path and never asks for a retry.
 */
package cz.jalmevel.cityguide.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import cz.jalmevel.cityguide.R

/**
 * Posts the block-cleaning reminder planned by BlockCleaningFragment; its input "TEXT" tells when the cleaning is
 * (today, tomorrow, in a week).
 */
class CleaningWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O. Creating the same channel id again
        // doesn't add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL,
                    applicationContext.getString(R.string.block_cleaning), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(applicationContext.getString(R.string.block_cleaning))
                .setContentText(inputData.getString("TEXT"))
                .setAutoCancel(true)
                .build()
        // The notification id is the hash of the work request's UUID, so notifications from
        // different requests normally don't replace one another.
        manager.notify(id.hashCode(), notification)
        return Result.success()
    }

    companion object {
        const val CHANNEL = "BLOCK_CLEANING"
    }
}
