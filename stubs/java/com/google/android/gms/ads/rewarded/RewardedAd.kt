// Stands in for the Google Mobile Ads SDK's rewarded ad (play-services-ads), which isn't used
// here. Loads finish locally (see MobileAds.failNextLoad); show() puts up a full-screen dialog and
// grants RewardedAd.reward, which a test may change.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener

/** The reward an ad grants: how much of what. */
class RewardItem(val amount: Int, val type: String)

/** Receives the outcome of RewardedAd.load. */
abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

/** A loaded rewarded ad; it can be shown once, and showing it earns its reward. */
class RewardedAd private constructor(private val adUnitId: String, private val rewardItem: RewardItem) {
    private var shown = false

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        if (shown) return
        shown = true
        MobileAds.showFullScreen(activity, "Rewarded ad\n$adUnitId")
        listener.onUserEarnedReward(rewardItem)
    }

    companion object {
        /** The reward configured for every ad unit; the real one comes from the ad unit's settings. */
        @JvmStatic
        var reward = RewardItem(1, "reward")

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            MobileAds.finishLoad(RewardedAd(adUnitId, reward), callback::onAdLoaded, callback::onAdFailedToLoad)
        }
    }
}
