// Stands in for the Google Mobile Ads SDK's interstitial ad (play-services-ads), which isn't used
// here. Loads finish locally (see MobileAds.failNextLoad); show() puts up a full-screen dialog.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds

/** Receives the outcome of InterstitialAd.load. */
abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

/** A loaded interstitial; it can be shown once. */
class InterstitialAd private constructor(private val adUnitId: String) {
    private var shown = false

    fun show(activity: Activity) {
        if (shown) return
        shown = true
        MobileAds.showFullScreen(activity, "Interstitial ad\n$adUnitId")
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            MobileAds.finishLoad(InterstitialAd(adUnitId), callback::onAdLoaded, callback::onAdFailedToLoad)
        }
    }
}
