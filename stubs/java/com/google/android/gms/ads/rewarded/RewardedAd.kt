// Stands in for the Google Mobile Ads SDK's rewarded ad (play-services-ads), which isn't used
// here. Loads finish locally (see MobileAds.failNextLoad); show() puts up a full-screen dialog and
// grants RewardedAd.reward, which a test may change, unless the user closes it first
// (RewardedAd.closeNextEarly). A second show() of one ad fails to show.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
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

/** A loaded rewarded ad; it can be shown once, and showing it earns its reward unless closed first. */
class RewardedAd private constructor(private val adUnitId: String, private val rewardItem: RewardItem) {
    private var shown = false
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        if (shown) {
            fullScreenContentCallback?.onAdFailedToShowFullScreenContent(AdError(1, "This ad was shown already"))
            return
        }
        shown = true
        val dialog = MobileAds.showFullScreen(activity, "Rewarded ad\n$adUnitId")
        dialog.setOnDismissListener { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
        if (closeNextEarly) {
            closeNextEarly = false
            dialog.dismiss()
        } else {
            listener.onUserEarnedReward(rewardItem)
        }
    }

    companion object {
        /** The reward configured for every ad unit; the real one comes from the ad unit's settings. */
        @JvmStatic
        var reward = RewardItem(1, "reward")

        /** Set by a test or the console: the user closes the next rewarded ad before it grants the reward. */
        @JvmStatic
        var closeNextEarly = false

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            MobileAds.finishLoad(RewardedAd(adUnitId, reward), callback::onAdLoaded, callback::onAdFailedToLoad)
        }
    }
}
