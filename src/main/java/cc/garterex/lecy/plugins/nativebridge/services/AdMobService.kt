/*
 * Bridges ad requests to the Google Mobile Ads SDK. Each public method returns one JSON result
 * through its completion callback, built with BridgeResponse. The show methods first check
 * adUnitId, then initialize the SDK lazily, then post the ad work to the main thread. Interstitial
 * and rewarded ads are loaded and shown at once. A banner is attached to the bottom of the
 * activity's content view. Two pieces of state live across calls: isSdkInitialized, and
 * bannerView, which tracks the single banner that showBanner and hideBanner replace or remove.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import org.json.JSONObject

/**
 * AdMob: interstitial / rewarded / banner.
 */
class AdMobService(private val activity: Activity) {

    /**
     * Load, show and view changes are posted to this main-looper handler, because Android views
     * must be touched on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set only inside the initialize callback, so any request made before that callback runs goes
     * through MobileAds.initialize.
     */
    private var isSdkInitialized = false

    /**
     * Runs then right away when already initialized, otherwise only after SDK initialization
     * reports back. Callers must not assume then has run by the time this returns.
     */
    private fun ensureSDKInitialized(then: () -> Unit) {
        if (isSdkInitialized) { then(); return }
        MobileAds.initialize(activity) {
            isSdkInitialized = true
            then()
        }
    }

    // MARK: - Interstitial

    fun showInterstitial(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // With the empty default, a missing key gives "", and isBlank also rejects whitespace such
        // as "  ". Either way INVALID_PARAMS is returned before the SDK is touched.
        val adUnitId = params.optString("adUnitId", "")
        if (adUnitId.isBlank()) {
            completion(BridgeResponse.error(id, "INVALID_PARAMS", "Missing adUnitId")); return
        }
        ensureSDKInitialized {
            mainHandler.post {
                InterstitialAd.load(
                    activity,
                    adUnitId,
                    AdRequest.Builder().build(),
                    object : InterstitialAdLoadCallback() {
                        // The ad is shown as soon as it loads, and completion reports shown true
                        // right after show is called, without waiting for dismissal.
                        override fun onAdLoaded(ad: InterstitialAd) {
                            ad.show(activity)
                            completion(
                                BridgeResponse.success(
                                    id,
                                    JSONObject().apply { put("shown", true) }
                                )
                            )
                        }

                        // The SDK's error message is added to the bridge error so the caller can
                        // see why no fill or load happened.
                        override fun onAdFailedToLoad(error: LoadAdError) {
                            completion(
                                BridgeResponse.error(
                                    id,
                                    "AD_LOAD_FAILED",
                                    "Interstitial load failed: ${error.message}"
                                )
                            )
                        }
                    }
                )
            }
        }
    }

    // MARK: - Rewarded

    fun showRewarded(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val adUnitId = params.optString("adUnitId", "")
        if (adUnitId.isBlank()) {
            completion(BridgeResponse.error(id, "INVALID_PARAMS", "Missing adUnitId")); return
        }
        ensureSDKInitialized {
            mainHandler.post {
                RewardedAd.load(
                    activity,
                    adUnitId,
                    AdRequest.Builder().build(),
                    object : RewardedAdLoadCallback() {
                        override fun onAdLoaded(ad: RewardedAd) {
                            // Completion fires once: from the reward callback, with rewarded
                            // false when the user closes the ad before earning the reward, or with
                            // an error when the ad can't be shown.
                            var rewarded = false
                            // The callback is attached before show so that dismissal and show
                            // failures are caught.
                            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                                override fun onAdDismissedFullScreenContent() {
                                    // If the reward callback has already sent the success
                                    // response, dismissal must not send a second one.
                                    if (rewarded) return
                                    completion(
                                        BridgeResponse.success(id, JSONObject().apply { put("rewarded", false) })
                                    )
                                }

                                override fun onAdFailedToShowFullScreenContent(error: AdError) {
                                    completion(
                                        BridgeResponse.error(id, "AD_SHOW_FAILED", "Rewarded ad show failed: ${error.message}")
                                    )
                                }
                            }
                            // The reward callback sets rewarded before replying, so a later
                            // dismissal is ignored. For example, a reward of 10 coins gives
                            // {rewarded: true, amount: 10, type: "coins"}.
                            ad.show(activity) { reward ->
                                rewarded = true
                                completion(
                                    BridgeResponse.success(
                                        id,
                                        JSONObject().apply {
                                            put("rewarded", true)
                                            put("amount", reward.amount)
                                            put("type", reward.type)
                                        }
                                    )
                                )
                            }
                        }

                        override fun onAdFailedToLoad(error: LoadAdError) {
                            completion(
                                BridgeResponse.error(
                                    id,
                                    "AD_LOAD_FAILED",
                                    "Rewarded ad load failed: ${error.message}"
                                )
                            )
                        }
                    }
                )
            }
        }
    }

    // MARK: - Banner

    private var bannerView: AdView? = null

    fun showBanner(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        val adUnitId = params.optString("adUnitId", "")
        if (adUnitId.isBlank()) {
            completion(BridgeResponse.error(id, "INVALID_PARAMS", "Missing adUnitId")); return
        }
        ensureSDKInitialized {
            mainHandler.post {
                // Any earlier banner is removed and destroyed first, so repeated showBanner calls
                // never stack views and at most one banner is tracked.
                hideBannerView()
                val view = AdView(activity).apply {
                    setAdSize(AdSize.BANNER)
                    setAdUnitId(adUnitId)
                }
                // android.R.id.content is the activity's content FrameLayout, so the banner is
                // drawn over the app's own views.
                val content = activity.window.decorView.findViewById<FrameLayout>(android.R.id.content)
                // Wrap-content size with bottom and horizontal-center gravity pins the standard
                // banner to the bottom middle of the screen.
                val lp = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                )
                content.addView(view, lp)
                view.loadAd(AdRequest.Builder().build())
                // Stored so that hideBanner or the next showBanner can find, detach and destroy
                // this view.
                bannerView = view
                // Sent right after loadAd starts, so ok true means the view is attached, not that
                // an ad has filled.
                completion(
                    BridgeResponse.success(
                        id,
                        JSONObject().apply { put("ok", true) }
                    )
                )
            }
        }
    }

    /**
     * Needs no adUnitId and ignores params. It reports success even when no banner is showing.
     */
    fun hideBanner(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        mainHandler.post {
            hideBannerView()
            completion(
                BridgeResponse.success(
                    id,
                    JSONObject().apply { put("ok", true) }
                )
            )
        }
    }

    /**
     * Detaches the view only if its parent is a FrameLayout, then destroys it. Clearing the field
     * makes repeated calls do nothing.
     */
    private fun hideBannerView() {
        bannerView?.let {
            (it.parent as? FrameLayout)?.removeView(it)
            it.destroy()
        }
        bannerView = null
    }
}
