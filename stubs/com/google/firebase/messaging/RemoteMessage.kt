// Stand-in for com.google.firebase.messaging.RemoteMessage: a Firebase Cloud Messaging message
// as delivered to the device, carrying the sender's "data" key/value pairs.
package com.google.firebase.messaging

class RemoteMessage(data: Map<String, String>) {
    /** The message's data payload (a copy of the map it was made with). */
    val data: Map<String, String> = LinkedHashMap(data)

    override fun toString(): String = "RemoteMessage(data=$data)"
}
