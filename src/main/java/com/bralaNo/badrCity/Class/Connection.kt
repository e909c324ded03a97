/*
 * Starts Android activities through implicit intents to share text, open links, place calls and
 * show a map location, and is exposed through a companion instance. Each method needs an Activity
 * to launch from. The share and link methods swallow any exception, so a failed launch leaves the
 * screen unchanged.
 */
package com.bralaNo.badrCity.Class

import android.app.Activity
import android.content.Intent
import android.net.Uri

import com.bralaNo.badrCity.Model.Item
import com.google.firebase.firestore.GeoPoint

import java.util.Locale

class Connection {
    private val operations = Operations.instance

    fun shareApp(activity: Activity, link: String) {
        if (link.isNotEmpty()) {
            try {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT,"تطبيق مدينة بدر...\nيمكنك تحميله من الرابط التالي:\n\n $link")
                activity.startActivity(Intent.createChooser(intent, "مشاركة التطبيق"))
            } catch (e: Exception) {
            }
        }
    }

    fun openLink(activity: Activity, link: String) {
        try {
            if (link.isNotEmpty()) {
                activity.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(link)))
            }
        } catch (e: Exception) {
        }
    }

    fun calling(activity: Activity, phoneNumber: String) {
        if (phoneNumber.isNotEmpty()) {
            // ACTION_CALL places the call at once and needs the CALL_PHONE permission, which
            // Operations.requestCallPhonePermissions asks for.
            activity.startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$phoneNumber")))
        }
    }

    fun openLocationOnGoogleMap(geoPoint: GeoPoint, activity: Activity) {
        // Locale.ENGLISH keeps a dot as the decimal separator and Latin digits whatever the device
        // locale; %f prints six decimals, so latitude 29.5 becomes 29.500000.
        val gmmIntentUri = Uri.parse(
            String.format(
                Locale.ENGLISH,
                "http://maps.google.com/maps?q=loc:%f,%f",
                geoPoint.latitude,
                geoPoint.longitude
            )
        )
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        activity.startActivity(mapIntent)
    }

    fun shareItem(activity: Activity, item: Item) {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            // Takes only the first number of the item; with an empty numberList the index throws,
            // the catch below swallows it and no share sheet appears.
            val sharedText = item.name + "\n" + item.numberList[0]+ "\n\n\n"+
                    "من تطبيق مدينة بدر...\n" +
                    "يمكنك تحميله من الرابط التالي:\n\n " + App.contactInfo?.googlePlay
            intent.putExtra(Intent.EXTRA_TEXT, sharedText)
            activity.startActivity(Intent.createChooser(intent, "مشاركة"))
        } catch (e: Exception) {
        }
    }

    companion object {
        @get:Synchronized
        var instance = Connection()
    }


}
