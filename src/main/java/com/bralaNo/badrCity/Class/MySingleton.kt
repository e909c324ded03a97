package com.bralaNo.badrCity.Class

import android.content.Context

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class MySingleton private constructor(private val ctx: Context) {
    private var requestQueue: RequestQueue? = null

    init {
        requestQueue = getRequestQueue()
    }

    private fun getRequestQueue(): RequestQueue? {
        // getApplicationContext() is key, it keeps you from leaking the Activity or BroadcastReceiver if someone passes one in.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ctx.applicationContext)
        }
        return requestQueue
    }


    fun <T> addToRequestQueue(req: Request<T>) {
        // Never null here, because init and getRequestQueue create the queue when it is missing.
        getRequestQueue()!!.add(req)
    }

    companion object {

        private var instance: MySingleton? = null

        /**
         * Synchronized so concurrent first calls build one instance. Later calls ignore their
         * context argument.
         */
        @Synchronized
        fun getInstance(context: Context): MySingleton? {
            // If no instance available, create one
            if (instance == null)
                instance = MySingleton(context)
            return instance
        }

    }
}
