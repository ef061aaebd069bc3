// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, whose token comes from Google Play
// services and Firebase's servers; neither exists here. The token is made on this device once per
// process and answered through the served play-services Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val deviceToken: String by lazy { UUID.randomUUID().toString().replace("-", "") }

    val token: Task<String>
        get() = Tasks.forResult(deviceToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
