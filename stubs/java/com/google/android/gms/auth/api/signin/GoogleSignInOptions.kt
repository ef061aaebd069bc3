// Stands in for Google Sign-In's options (play-services-auth), which aren't used here.
package com.google.android.gms.auth.api.signin

/** What a sign-in asks for: an ID token for a server client id, and the email address. */
class GoogleSignInOptions private constructor(
    internal val serverClientId: String?,
    internal val requestEmail: Boolean
) {
    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }

    class Builder(base: GoogleSignInOptions) {
        private var serverClientId = base.serverClientId
        private var requestEmail = base.requestEmail

        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }

        fun requestEmail() = apply { requestEmail = true }

        fun build() = GoogleSignInOptions(serverClientId, requestEmail)
    }
}
