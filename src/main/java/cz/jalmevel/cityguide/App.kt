/*
 * Sets up the process: onCreate publishes the application as the shared appContext, starts
 * OneSignal and builds the Room content database that every DAO call reaches through the
 * companion.
 */
package cz.jalmevel.cityguide

import android.app.Application
import androidx.room.Room
import com.onesignal.OneSignal
import cz.jalmevel.et_kutils.appContext

class App : Application(), androidx.work.Configuration.Provider {

    /** WorkManager starts on first use with this (the library manifests, which register its initializer, aren't merged here). */
    override fun getWorkManagerConfiguration(): androidx.work.Configuration = androidx.work.Configuration.Builder().build()


    override fun onCreate() {
        super.onCreate()
        appContext = this
        OneSignal.initWithContext(this)
        // A schema version change drops and rebuilds the tables rather than migrating them.
        database = Room.databaseBuilder(this, AppDatabase::class.java, "cityguide.db")
            .allowMainThreadQueries()
            .fallbackToDestructiveMigration()
            .build()
    }

    companion object {
        /**
         * Reading it before onCreate has assigned it throws UninitializedPropertyAccessException.
         */
        lateinit var database: AppDatabase
    }
}
