// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads is not served here).
// No ad network is reached: an AdView is a plain labelled box that shows its ad unit id.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

object MobileAds {
    var isInitialized = false
        private set

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        isInitialized = true
        listener.onInitializationComplete(InitializationStatus())
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context) : TextView(context) {
    var adUnitId: String = ""
    var isLoaded = false
        private set
    var isPaused = false
        private set

    init {
        gravity = Gravity.CENTER
        setBackgroundColor(Color.rgb(230, 230, 230))
        setTextColor(Color.rgb(60, 60, 60))
    }

    fun loadAd(request: AdRequest) {
        isLoaded = true
        text = "広告 $adUnitId"
    }

    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false
    }
}
