// Stand-in for Google Mobile Ads (not served by any registry here; ad services are not rebuilt).
// Only what MainActivity calls: requests always fill, and every callback is posted to the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

internal fun later(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

object MobileAds {
    fun initialize(context: Context, listener: () -> Unit) = later(listener)
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdClicked() {}
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdImpression() {}
    open fun onAdOpened() {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
}

/** A banner strip: a solid bar that reports each load as filled. */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var adListener: AdListener? = null

    init {
        setBackgroundColor(Color.rgb(255, 193, 7))
    }

    /**
     * Always reports onAdLoaded here; the real AdView can fail and call onAdFailedToLoad.
     */
    fun loadAd(request: AdRequest) = later { adListener?.onAdLoaded() }
}
