// Stand-in for com.google.firebase.messaging.FirebaseMessagingService, the device side of
// Firebase Cloud Messaging: a Service whose onMessageReceived the host (or a test) calls with
// each data message that arrives.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    /** Called with each message delivered to this device. Does nothing unless overridden. */
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    /** Messages are handed over by calling [onMessageReceived]; nothing binds to this service. */
    override fun onBind(intent: Intent?): IBinder? = null
}
