/*
 * Turns each incoming Firebase data message into a posted notification with custom layouts.
 * onMessageReceived reads the data map into a NotificationBody, then builds a new builder and a
 * small and a large RemoteViews layout, and creates the channel on Android O and later. It also
 * prepares a HomeScreen intent carrying the type and document path. The type picks which layouts
 * are filled with text and downloaded bitmaps. Common fields, the tap intent and the post come
 * last. The lateinit fields are reassigned on every message, so they only carry state within one
 * call.
 */
package com.bralaNo.badrCity.Notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.bralaNo.badrCity.Model.NotificationBody
import com.bralaNo.badrCity.Model.NotificationType
import com.bralaNo.badrCity.R
import com.bralaNo.badrCity.View.Activity.HomeScreen
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.net.URL
import java.util.Random

class MyFirebaseMessagingService: FirebaseMessagingService() {

    /**
     * Used both when building each notification and when creating the channel, so the two must
     * keep the same id or notifications on O and later target a channel that does not exist.
     */
    private val ADMIN_CHANNEL_ID: String = "admin_channel"
    /**
     * Each message starts a new builder, so no view or time set for an earlier message stays.
     */
    private lateinit var notificationBuilder: NotificationCompat.Builder
    /**
     * Compact layout; both the News and Ads types fill it.
     */
    private lateinit var contentViewSmall: RemoteViews
    /**
     * Expanded layout; only the Ads type fills it and attaches it.
     */
    private lateinit var contentViewBig: RemoteViews
    private lateinit var pendingIntent: PendingIntent
    private lateinit var intent: Intent
    private lateinit var notificationBody: NotificationBody


    /**
     * Each layout is filled and the notification is posted within this one call, including the
     * blocking image downloads.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        //region save in model
        notificationBody = NotificationBody(
            remoteMessage.data["type"]!!.toInt(),
            remoteMessage.data["title"].toString(),
            remoteMessage.data["message"].toString(),
            remoteMessage.data["logo"].toString(),
            remoteMessage.data["image"].toString(),
            remoteMessage.data["documentPath"].toString()
        )

        //endregion
        notificationBuilder = NotificationCompat.Builder(this, ADMIN_CHANNEL_ID)
        // Runs after the payload parse, so a message with a missing or non-numeric "type" throws
        // before anything is posted. Missing text keys become the string "null" through
        // toString(), which counts as non-empty below.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        //region initialize layout of notification
        contentViewBig = RemoteViews(packageName, R.layout.custom_notification_large)
        contentViewSmall = RemoteViews(packageName,R.layout.custom_notification_small)
        //endregion

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every message. Recreating a channel with an existing id leaves the
            // importance, lights and vibration it was first given.
            setupChannels(notificationManager)
        }

        //region send parameter when user click the notification
        intent = Intent(this@MyFirebaseMessagingService, HomeScreen::class.java)
        // These extras are what HomeScreen receives when the user taps the notification.
        intent.putExtra("notification_type", notificationBody.type)
        intent.putExtra("documentPath", notificationBody.documentPath)
        //endregion

        //region viewsAccordingToTheType
        when (notificationBody.type) {
            // News fills only the compact layout with title, message and image, with no logo and
            // no expanded view. Empty strings leave the layout's own default text.
            NotificationType.News.id -> {
                if (notificationBody.title.isNotEmpty())
                    contentViewSmall.setTextViewText(R.id.title_smallNotification, notificationBody.title)
                if (notificationBody.message.isNotEmpty())
                    contentViewSmall.setTextViewText(R.id.message_smallNotification, notificationBody.message)
                try {
                    if (notificationBody.image.isNotEmpty()){
                        //region small
                        if (notificationBody.image.contains("https://")) {
                            val url = URL(notificationBody.image)
                            val connection = url.openConnection()
                            val input = connection.inputStream
                            // use closes the stream even if decoding throws. decodeStream returns
                            // null for data it cannot decode, which the next check filters out.
                            val bitmap = input.use { BitmapFactory.decodeStream(it) }
                            if (bitmap != null)
                                contentViewSmall.setImageViewBitmap(R.id.image_smallNotification, bitmap)
                        }
                        //endregion
                    }
                } catch (e: Exception) {
                }

                notificationBuilder.setCustomContentView(contentViewSmall)
            }
            // Ads fill both layouts with title, message, image and logo. Each layout runs its own
            // download, so the same image and logo URLs are fetched twice per message.
            NotificationType.Ads.id -> {
                //region small
                if (notificationBody.title.isNotEmpty())
                    contentViewSmall.setTextViewText(R.id.title_smallNotification, notificationBody.title)
                if (notificationBody.message.isNotEmpty())
                    contentViewSmall.setTextViewText(R.id.message_smallNotification, notificationBody.message)
                try {
                    if (notificationBody.image.isNotEmpty()){
                        //region small
                        if (notificationBody.image.contains("https://")) {
                            val url = URL(notificationBody.image)
                            val connection = url.openConnection()
                            val input = connection.inputStream
                            val bitmap = input.use { BitmapFactory.decodeStream(it) }
                            if (bitmap != null)
                                contentViewSmall.setImageViewBitmap(R.id.image_smallNotification, bitmap)
                        }
                        //endregion
                    }
                } catch (e: Exception) {
                }
                // Kept in a separate try from the image, so a failed logo does not prevent the
                // image already set, and the reverse.
                try {
                    if (notificationBody.logo.isNotEmpty()) {
                        if (notificationBody.logo.contains("https://")) {
                            val url = URL(notificationBody.logo)
                            val connection = url.openConnection()
                            val input = connection.inputStream
                            val bitmap = input.use { BitmapFactory.decodeStream(it) }
                            if (bitmap != null)
                                contentViewSmall.setImageViewBitmap(R.id.logo_smallNotification, bitmap)
                        }
                    }
                } catch (e: Exception) {
                }
                //endregion

                //region large
                if (notificationBody.title.isNotEmpty())
                    contentViewBig.setTextViewText(R.id.title_largeNotification, notificationBody.title)
                if (notificationBody.message.isNotEmpty())
                    contentViewBig.setTextViewText(R.id.message_largeNotification, notificationBody.message)
                try {
                    if (notificationBody.image.isNotEmpty()){
                        if (notificationBody.image.contains("https://")) {
                            val url = URL(notificationBody.image)
                            val connection = url.openConnection()
                            val input = connection.inputStream
                            val bitmap = input.use { BitmapFactory.decodeStream(it) }
                            if (bitmap != null)
                                contentViewBig.setImageViewBitmap(R.id.image_largeNotification, bitmap)
                        }
                    }
                } catch (e: Exception) {
                }
                try {
                    if (notificationBody.logo.isNotEmpty()) {
                        if (notificationBody.logo.contains("https://")) {
                            val url = URL(notificationBody.logo)
                            val connection = url.openConnection()
                            val input = connection.inputStream
                            val bitmap = input.use { BitmapFactory.decodeStream(it) }
                            if (bitmap != null)
                                contentViewBig.setImageViewBitmap(R.id.logo_largeNotification, bitmap)
                        }
                    }
                } catch (e: Exception) {
                }
                //endregion

                notificationBuilder.setCustomContentView(contentViewSmall)
                // A type other than News or Ads reaches the post with no custom view, showing only
                // the standard title and text set below.
                notificationBuilder.setCustomBigContentView(contentViewBig)
            }
        }
        //endregion
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // FLAG_ONE_SHOT lets the pending intent fire only once. A request code per document keeps
        // an earlier notification's intent, and its extras, from standing in for this one.
        pendingIntent = PendingIntent.getActivity(this@MyFirebaseMessagingService, notificationBody.documentPath.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT)
        // On O and later the channel controls sound, so this setting only takes effect on older
        // versions.
        val notificationSoundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        notificationBuilder.setSmallIcon(R.mipmap.notification_icon)
        notificationBuilder.setContentTitle(notificationBody.title)
        notificationBuilder.setContentText(notificationBody.message)
        // Removes the notification once the user taps it.
        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setSound(notificationSoundUri)
        notificationBuilder.setContentIntent(pendingIntent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Accent tint for the small icon; skipped below Lollipop.
            notificationBuilder.color = resources.getColor(R.color.colorPrimaryDark)
        }
        // The id is drawn from 0 to 2999, so two messages that draw the same number replace one
        // another instead of both showing.
        notificationManager.notify(Random().nextInt(3000), notificationBuilder.build())
    }

    /**
     * Channels only exist from Android O, matching the version check at the call site.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun setupChannels(notificationManager: NotificationManager) {

        // These strings are what the user sees for this channel in the system notification
        // settings.
        val adminChannelName = "New notification"
        val adminChannelDescription = "Device to device notification"

        val adminChannel =
            NotificationChannel(ADMIN_CHANNEL_ID, adminChannelName, NotificationManager.IMPORTANCE_HIGH)
        adminChannel.description = adminChannelDescription
        adminChannel.enableLights(true)
        adminChannel.lightColor = Color.RED
        adminChannel.enableVibration(true)

        // Must run before notify, because on O and later a notification posted to an unknown
        // channel id is not shown.
        notificationManager.createNotificationChannel(adminChannel)


    }
}
