// Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that can't be had
// here: AdView is an empty view and nothing is fetched. Only the members the app calls.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class InitializationStatus internal constructor()

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) =
        listener.onInitializationComplete(InitializationStatus())
}

class AdSize private constructor() {
    companion object {
        @JvmStatic
        fun getInlineAdaptiveBannerAdSize(width: Int, maxHeight: Int): AdSize = AdSize()
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

class AdView(context: Context) : View(context) {
    var adUnitId: String = ""

    fun setAdSize(adSize: AdSize) = Unit

    fun loadAd(request: AdRequest) = Unit

    fun destroy() = Unit
}
