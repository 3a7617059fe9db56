package com.renrarex.peas.phone

import android.app.Application
import com.renrarex.peas.PeasConfig
import com.renrarex.peas.R

/** The app's start: points the SDK at the server named in res/values/settings.xml. */
class PhoneApp : Application() {
    override fun onCreate() {
        super.onCreate()
        PeasConfig.configure(getString(R.string.peas_base_url), getString(R.string.peas_api_key))
    }
}
