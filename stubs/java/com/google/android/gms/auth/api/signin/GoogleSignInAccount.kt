// Stands in for Google Sign-In's account (play-services-auth), which isn't used here. Built by
// GoogleSignIn.getSignedInAccountFromIntent from the result extras.
package com.google.android.gms.auth.api.signin

/** A signed-in Google account as the sign-in result gave it. */
class GoogleSignInAccount internal constructor(
    val idToken: String?,
    val email: String?,
    val displayName: String?
)
