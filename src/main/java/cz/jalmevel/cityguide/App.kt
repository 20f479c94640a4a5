package cz.jalmevel.cityguide

import android.app.Application
import cz.jalmevel.et_kutils.appContext

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = this
    }
}
