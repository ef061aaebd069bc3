// Stands in for Google Sign-In's client (play-services-auth), which isn't used here. See
// GoogleSignIn.kt for the sign-in intent and its result extras.
package com.google.android.gms.auth.api.signin

import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Builds the sign-in intent for its options and signs out. */
class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {

    /** Opens the account chooser, telling it what the app asked for. */
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)
            .putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.serverClientId)
            .putExtra(GoogleSignIn.EXTRA_REQUEST_EMAIL, options.requestEmail)

    /** No account is kept on this side, so signing out is complete at once. */
    fun signOut(): Task<Void?> = Tasks.forResult(null)
}
