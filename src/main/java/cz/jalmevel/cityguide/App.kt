package cz.jalmevel.cityguide

import android.app.Application
import androidx.room.Room
import cz.jalmevel.et_kutils.appContext

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = this
        database = Room.databaseBuilder(this, AppDatabase::class.java, "cityguide.db")
            .allowMainThreadQueries()
            .fallbackToDestructiveMigration()
            .build()
    }

    companion object {
        lateinit var database: AppDatabase
    }
}
