package com.elvalin.ReleaseTheMuskOx

import android.content.Context
import android.webkit.JavascriptInterface

/**
 * Bridge object exposed to page JavaScript; mContext must be a MainActivity or the cast throws.
 */
class WebAppInterface(private val mContext: Context) {

    // Called from JavaScript; the ad is shown on the web view's UI thread
    @JavascriptInterface
    fun showAd() {
        (mContext as MainActivity).myWebView?.post(Runnable
        {
            mContext.readyToShowAd()
        })
    }
}
