/*
 * Builds a data-only Firebase Cloud Messaging message from a NotificationBody and posts it through
 * the shared Volley queue to the devices subscribed to one fixed topic. createNotification copies
 * the body's fields into a JSON "data" object and wraps it with the topic as "to".
 * pushNotification then attaches the authorization and content-type headers and reports the
 * outcome with a toast.
 */
package com.bralaNo.badrCity.Class

import android.content.Context
import android.util.Log
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.bralaNo.badrCity.Model.NotificationBody

import org.json.JSONException
import org.json.JSONObject

import java.util.HashMap

class NotificationSender(
    private val notificationBody: NotificationBody,
    private val context: Context
) {

    fun createNotification() {
        try {
            val data = JSONObject()
            data.put("type", notificationBody.type)
            data.put("title", notificationBody.title)
            data.put("message", notificationBody.message)
            data.put("logo", notificationBody.logo)
            data.put("image", notificationBody.image)
            data.put("documentPath", notificationBody.documentPath)
            val notificationFormObject = JSONObject()
            notificationFormObject.put("to", TOPIC)
            notificationFormObject.put("data", data)
            pushNotification(notificationFormObject)
        } catch (e: JSONException) {
            // After a JSONException no request is queued, and the failure is only logged.
            Log.d(TAG, "onCreate: " + e.message)
        }

    }

    private fun pushNotification(notification: JSONObject) {
        // This Volley constructor takes no method argument, so it sends POST whenever the body is
        // non-null, and it delivers both callbacks on the main thread, where the toasts must be
        // shown.
        val jsonObjectRequest: JsonObjectRequest =
            object : JsonObjectRequest(
                FCM_API,
                notification,
                Response.Listener { response ->
                    Log.d(TAG, "onResponse: $response")
                    Toast.makeText(context, "تهانينا.. تم إرسال الإشعار بنجاح!", Toast.LENGTH_SHORT).show()
                },
                Response.ErrorListener { error ->
                    Toast.makeText(context, "حدث خطأ ما!", Toast.LENGTH_LONG).show()
                    Log.d(TAG, "onErrorResponse: Didn't work.... $error")
                }
            ) {
                override fun getHeaders(): Map<String, String> {
                    val params = HashMap<String, String>()
                    // The endpoint reads the server key from the Authorization header in the
                    // "key=" form that serverKey is built with.
                    params["Authorization"] = serverKey
                    params["Content-Type"] = contentType
                    return params
                }
            }
        MySingleton.getInstance(context)!!.addToRequestQueue(jsonObjectRequest)
    }

    companion object {
        private const val TAG = "NOTIFICATION TAG"
        private const val TOPIC = "/topics/userABC"

        /**
         * A getter, so the system property "fcm.api" is read on every request and replaces the
         * default endpoint whenever it is set.
         */
        private val FCM_API get() = System.getProperty("fcm.api") ?: "https://fcm.googleapis.com/fcm/send"
        private const val serverKey = "key=" +
                "YOUR_FCM_SERVER_KEY"
        private const val contentType = "application/json"
        private const val key = "YOUR_FCM_SERVER_KEY"

    }

}
