/*
 * Robolectric tests for the sign-in and ad routes, driven through Played: post sends a call, until
 * waits for a condition, and reply, ask, result and code read the answers. Before a call, the
 * tests set static hooks on the sign-in and ads classes that choose the outcome of the next show
 * or load. These hooks are RewardedAd.reward, RewardedAd.closeNextEarly and
 * MobileAds.failNextLoad. Google sign-in is answered through the pending chooser activity with a
 * crafted result intent.
 */
package cc.garterex.lecy

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.auth.api.signin.GoogleSignIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AuthAdsTest {

    /** Starts a Google sign-in and answers the account chooser with [resultCode] and [data]. */
    private fun Played.signIn(resultCode: Int, data: Intent?): JSONObject {
        // Each call starts a new sign-in and waits until the chooser is pending, so the answer
        // reaches this request.
        post("signInWithGoogle")
        until { host.pendingActivity()?.action == GoogleSignIn.ACTION_SIGN_IN }
        host.answerActivity(resultCode, data)
        return reply()
    }

    private fun account(vararg extras: Pair<String, Any>) = Intent().apply {
        // Int values stay int extras, as the status code must; every other value is stored as a
        // string.
        extras.forEach { (key, value) -> if (value is Int) putExtra(key, value) else putExtra(key, value.toString()) }
    }

    @Test
    fun googleSignInAnswersWithTheChosenAccount() {
        val app = Played()
        app.post("signInWithGoogle")
        app.until { app.host.pendingActivity()?.action == GoogleSignIn.ACTION_SIGN_IN }
        val chooser = app.host.pendingActivity()!!
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, chooser.action)
        // The chooser is asked to return the email.
        assertTrue(chooser.getBooleanExtra(GoogleSignIn.EXTRA_REQUEST_EMAIL, false))
        app.host.answerActivity(Activity.RESULT_OK, account(GoogleSignIn.EXTRA_ID_TOKEN to "made-token",
            GoogleSignIn.EXTRA_EMAIL to "ann@example.com", GoogleSignIn.EXTRA_DISPLAY_NAME to "Ann Lee"))
        val result = app.reply().result()
        assertEquals("made-token", result.getString("idToken"))
        assertEquals("google", result.getString("provider"))
        assertEquals("ann@example.com", result.getString("email"))
        assertEquals("Ann Lee", result.getString("name"))
    }

    @Test
    fun signInFailuresCancelsAppleAndSignOut() {
        val app = Played()
        assertEquals("CANCELLED", app.signIn(Activity.RESULT_CANCELED, null).code())
        // A RESULT_OK result carrying status code 12501 counts as CANCELLED, while status code 7
        // gives AUTH_FAILED.
        assertEquals("CANCELLED", app.signIn(Activity.RESULT_OK, account(GoogleSignIn.EXTRA_STATUS_CODE to 12501)).code())
        assertEquals("AUTH_FAILED", app.signIn(Activity.RESULT_OK, account(GoogleSignIn.EXTRA_STATUS_CODE to 7)).code())
        // A result without an id token fails even when it has an email.
        assertEquals("AUTH_FAILED", app.signIn(Activity.RESULT_OK, account(GoogleSignIn.EXTRA_EMAIL to "ann@example.com")).code())
        // Apple sign-in is not offered here, and signOut succeeds without a prior sign-in.
        assertEquals("NOT_AVAILABLE", app.ask("signInWithApple").code())
        assertEquals(true, app.ask("signOut").result().getBoolean("success"))
    }

    @Test
    fun adsShowInterstitialRewardedAndOneBannerAtTheBottom() {
        val app = Played()
        assertEquals(true, app.ask("admob.showInterstitial", JSONObject().put("adUnitId", "made/inter")).result().getBoolean("shown"))
        // The interstitial is shown as a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // The reward that the next rewarded ad grants.
        RewardedAd.reward = RewardItem(5, "coins")
        val watched = app.ask("admob.showRewarded", JSONObject().put("adUnitId", "made/reward"))
        val reward = watched.result()
        assertEquals(5, reward.getInt("amount"))
        assertEquals("coins", reward.getString("type"))
        // Closing it after the reward answers nothing more; closing one before answers no reward.
        ShadowDialog.getLatestDialog().dismiss()
        RewardedAd.closeNextEarly = true
        val closed = app.ask("admob.showRewarded", JSONObject().put("adUnitId", "made/reward"))
        // Different request ids, so the second reply belongs to the second show.
        assertNotEquals(watched.getString("id"), closed.getString("id"))
        assertEquals("{\"rewarded\":false}", closed.result().toString())

        val content = app.host.activity.findViewById<ViewGroup>(android.R.id.content)
        val banners = { (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<AdView>() }
        app.ask("admob.showBanner", JSONObject().put("adUnitId", "made/banner1"))
        app.ask("admob.showBanner", JSONObject().put("adUnitId", "made/banner2"))
        // The second showBanner replaces the first, leaving one banner at the bottom center of the
        // content view.
        assertEquals(1, banners().size)
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (banners()[0].layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(true, app.ask("admob.hideBanner").result().getBoolean("ok"))
        assertTrue(banners().isEmpty())
    }

    @Test
    fun adsNeedAnAdUnitAndReportFailedLoads() {
        val app = Played()
        for (method in listOf("admob.showInterstitial", "admob.showRewarded", "admob.showBanner")) {
            // A blank adUnitId is rejected with INVALID_PARAMS by all three routes.
            assertEquals("INVALID_PARAMS", app.ask(method, JSONObject().put("adUnitId", " ")).code())
        }
        for (method in listOf("admob.showInterstitial", "admob.showRewarded")) {
            // Set again for each method, so each load fails with this error.
            MobileAds.failNextLoad = LoadAdError(3, "No fill")
            val failed = app.ask(method, JSONObject().put("adUnitId", "made/unit"))
            assertEquals("AD_LOAD_FAILED", failed.code())
            // The failure message ends with the load error's own message.
            assertTrue(failed.getJSONObject("error").getString("message").endsWith("No fill"))
        }
        // No ad dialog is left showing after the failed loads; the ?: covers the case where no
        // dialog was ever created.
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing ?: false)
    }
}
