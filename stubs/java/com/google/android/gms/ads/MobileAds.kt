// Stands in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which isn't
// used here: it needs Google's ad servers. Loads finish locally without a network, and a "shown"
// ad is a full-screen dialog. A test makes the next full-screen load fail by setting
// MobileAds.failNextLoad (for example LoadAdError(3, "No fill")).
package com.google.android.gms.ads

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView

/** Called once the SDK has started. */
fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

/** Called when the user has earned a rewarded ad's reward. */
fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: com.google.android.gms.ads.rewarded.RewardItem)
}

/** Told when a shown full-screen ad is closed, or can't be shown. */
abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

/** Why an ad failed; code and message as the app would see them from the SDK. */
open class AdError(val code: Int, val message: String)

/** Why a load failed. */
class LoadAdError(code: Int, message: String) : AdError(code, message)

/** An ad request; the stand-in has no targeting to carry. */
class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** A banner size in dp. */
class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}

object MobileAds {
    private val main = Handler(Looper.getMainLooper())

    /** Set by a test only: the next interstitial or rewarded load fails with this error. */
    @JvmStatic
    var failNextLoad: LoadAdError? = null

    /** Starting takes no work here; the listener is called on the main looper, as the SDK does. */
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        main.post { listener.onInitializationComplete() }
    }

    /** Finishes a full-screen ad load on the main looper, failing it if failNextLoad was set. */
    internal fun <T> finishLoad(ad: T, loaded: (T) -> Unit, failed: (LoadAdError) -> Unit) {
        val error = failNextLoad
        failNextLoad = null
        main.post { if (error != null) failed(error) else loaded(ad) }
    }

    /** Puts a full-screen ad over the activity; a tap closes it. */
    internal fun showFullScreen(activity: Activity, text: String): Dialog {
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(TextView(activity).apply {
            this.text = text
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setOnClickListener { dialog.dismiss() }
        })
        dialog.show()
        return dialog
    }
}
