/*
 * Runs Google Sign-In through an activity result and turns the outcome into JSON bridge responses.
 * signInWithGoogle stores the call id and completion and launches the sign-in intent.
 * handleActivityResult takes that stored pair, clears it and answers with an ID token, a
 * cancellation or a failure. The Google client is built on first use, requesting an ID token for
 * googleWebClientId and the email. Apple sign-in always answers NOT_AVAILABLE, and signOut answers
 * once the client's sign-out task completes.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import org.json.JSONObject

/**
 * Service wrapping Google Sign-In for social authentication.
 *
 * Uses com.google.android.gms.auth.api.signin.GoogleSignIn for Google authentication.
 * signInWithApple reports NOT_AVAILABLE on Android.
 */
class SocialAuthService(
    private val activity: Activity,
    private val googleWebClientId: String
) {
    companion object {
        const val RC_GOOGLE_SIGN_IN = 9001
        private const val TAG = "SocialAuth"
    }

    /**
     * Written by signInWithGoogle and cleared by handleActivityResult only when both it and the
     * completion are present. A second sign-in before a result replaces the pair.
     */
    private var pendingGoogleId: String? = null
    private var pendingGoogleCompletion: ((JSONObject) -> Unit)? = null

    /**
     * Lazy, so the options and client are created on the first sign-in or sign-out rather than at
     * construction.
     */
    private val googleSignInClient: GoogleSignInClient by lazy {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(googleWebClientId)
            .requestEmail()
            .build()
        GoogleSignIn.getClient(activity, gso)
    }

    /**
     * Launches the Google sign-in flow.
     */
    fun signInWithGoogle(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        pendingGoogleId = id
        pendingGoogleCompletion = completion

        val signInIntent = googleSignInClient.signInIntent
        activity.startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN)
    }

    /**
     * Apple Sign-In is not available on Android.
     */
    fun signInWithApple(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        completion(BridgeResponse.error(id, "NOT_AVAILABLE", "Apple Sign-In is not available on Android"))
    }

    /**
     * Signs out of the Google account.
     */
    fun signOut(id: String, params: JSONObject, completion: (JSONObject) -> Unit) {
        // The listener does not inspect the task's outcome, so success true is sent whenever the
        // sign-out task completes.
        googleSignInClient.signOut().addOnCompleteListener {
            completion(BridgeResponse.success(id, JSONObject().apply {
                put("success", true)
            }))
        }
    }

    /**
     * Delivers the Google sign-in result to the pending caller.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "handleActivityResult: requestCode=$requestCode resultCode=$resultCode")
        if (requestCode != RC_GOOGLE_SIGN_IN) return
        // A result with this request code but no stored id or completion is logged and dropped
        // without touching state.
        val id = pendingGoogleId ?: run {
            Log.w(TAG, "No pending Google sign-in state (id=$pendingGoogleId, completion=$pendingGoogleCompletion)")
            return
        }
        val completion = pendingGoogleCompletion ?: run {
            Log.w(TAG, "No pending Google sign-in state (id=$pendingGoogleId, completion=$pendingGoogleCompletion)")
            return
        }
        clearGoogleState()

        // Unlike the scanner's cancel path, a cancelled activity here is reported as an error with
        // code CANCELLED.
        if (resultCode == Activity.RESULT_CANCELED) {
            Log.w(TAG, "Google sign-in cancelled by user (RESULT_CANCELED)")
            completion(BridgeResponse.error(id, "CANCELLED", "Google sign-in cancelled"))
            return
        }

        try {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            // getResult throws ApiException when the sign-in task failed, which sends control to
            // the catch block below.
            val account: GoogleSignInAccount? = task.getResult(ApiException::class.java)
            val idToken = account?.idToken
            val email = account?.email

            Log.d(TAG, "Google account: email=$email, hasIdToken=${!idToken.isNullOrEmpty()}")
            // Success requires a non-empty ID token; email and name are added only when the
            // account supplies them.
            if (!idToken.isNullOrEmpty()) {
                completion(BridgeResponse.success(id, JSONObject().apply {
                    put("idToken", idToken)
                    put("provider", "google")
                    account?.email?.let { put("email", it) }
                    account?.displayName?.let { put("name", it) }
                }))
            } else {
                completion(BridgeResponse.error(id, "AUTH_FAILED", "Failed to get Google ID token"))
            }
        } catch (e: ApiException) {
            Log.e(TAG, "Google sign-in ApiException: statusCode=${e.statusCode} message=${e.message}")
            // Code and message are both chosen from the status code. 12501 gives CANCELLED with a
            // fixed message. Any other status, say 10, gives AUTH_FAILED and "Google sign-in
            // failed (10): " followed by the exception message.
            val code = when (e.statusCode) {
                12501 -> "CANCELLED"  // Google SIGN_IN_CANCELLED
                else -> "AUTH_FAILED"
            }
            val msg = when (e.statusCode) {
                12501 -> "Google sign-in cancelled"
                else -> "Google sign-in failed (${e.statusCode}): ${e.message}"
            }
            completion(BridgeResponse.error(id, code, msg))
        }
    }

    private fun clearGoogleState() {
        pendingGoogleId = null
        pendingGoogleCompletion = null
    }
}
