// Stand-in for Google's User Messaging Platform (not served by any registry here; consent services
// are not rebuilt). Only what MainActivity calls: the update always succeeds and no form is required.
// As with the real service, the outcome is kept in the app's preferences across launches.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun setTagForUnderAgeOfConsent(tag: Boolean) = this

        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation internal constructor(context: Context) {
    private val preferences = context.getSharedPreferences("consent", Context.MODE_PRIVATE)

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: () -> Unit,
        onFailure: (FormError) -> Unit
    ) {
        // Always succeeds here and never calls onFailure, unlike the real update, which can fail.
        Handler(Looper.getMainLooper()).post {
            preferences.edit().putBoolean("updated", true).apply()
            onSuccess()
        }
    }

    fun canRequestAds() = preferences.getBoolean("updated", false)
}

object UserMessagingPlatform {
    fun getConsentInformation(context: Context) = ConsentInformation(context.applicationContext)

    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: (FormError?) -> Unit) {
        Handler(Looper.getMainLooper()).post { listener(null) }
    }
}
