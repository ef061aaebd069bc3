// Stands in for Google Sign-In (com.google.android.gms:play-services-auth), which isn't used here:
// it needs Google Play services and Google's servers. Task, Tasks, ApiException and Status are the
// real play-services classes.
//
// The sign-in intent is a plain Intent with action GoogleSignIn.ACTION_SIGN_IN (an account chooser,
// answered by whoever plays it) carrying extras "server_client_id" (String, from requestIdToken)
// and "request_email" (Boolean).
// The result intent it answers with carries:
//   "id_token"     String  the ID token (missing: the app reports AUTH_FAILED)
//   "email"        String  optional
//   "display_name" String  optional
//   "status_code"  Int     optional; non-zero fails the sign-in with ApiException(Status(code)),
//                          e.g. 12501 for a cancelled sign-in
// A null result intent fails with status 8 (INTERNAL_ERROR).
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Entry points: a client for the given options, and the account out of a sign-in result. */
object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN"
    const val EXTRA_SERVER_CLIENT_ID = "server_client_id"
    const val EXTRA_REQUEST_EMAIL = "request_email"
    const val EXTRA_ID_TOKEN = "id_token"
    const val EXTRA_EMAIL = "email"
    const val EXTRA_DISPLAY_NAME = "display_name"
    const val EXTRA_STATUS_CODE = "status_code"

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(options)

    /** A completed task: the account from the result extras, or ApiException for a failure status. */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val status = data?.getIntExtra(EXTRA_STATUS_CODE, CommonStatusCodes.SUCCESS) ?: CommonStatusCodes.INTERNAL_ERROR
        if (data == null || status != CommonStatusCodes.SUCCESS) {
            return Tasks.forException(ApiException(Status(status)))
        }
        return Tasks.forResult(GoogleSignInAccount(
            data.getStringExtra(EXTRA_ID_TOKEN),
            data.getStringExtra(EXTRA_EMAIL),
            data.getStringExtra(EXTRA_DISPLAY_NAME)
        ))
    }
}
