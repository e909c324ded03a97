/*
 * Exercises push notifications in both directions under Robolectric. The receive helper feeds
 * MyFirebaseMessagingService a data-only RemoteMessage, picks out the one notification it posts,
 * and checks that tapping it would start HomeScreen with the type and document path. The first
 * three tests then open HomeScreen from that intent and check what it shows or starts. The last
 * two run inside withServer, which starts a local FcmSendServer and publishes its address in the
 * fcm.api system property, then drive the admin screens to send a push and inspect the requests
 * the server recorded.
 */
package com.bralaNo.badrCity

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralaNo.badrCity.Notification.MyFirebaseMessagingService
import com.bralaNo.badrCity.View.Activity.HomeScreen
import com.bralaNo.badrCity.View.Fragment.ADSDataFragment
import com.bralaNo.badrCity.View.Fragment.ViewNewsFragment
import com.google.firebase.messaging.FcmSendServer
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Each call builds a new service whose onCreate has already run, so a test that sends several
     * messages through one service must keep the instance.
     */
    private fun service() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    /**
     * Returns the new notification and its tap intent. It fails the calling test if the intent
     * does not target HomeScreen or loses the type or path.
     */
    private fun receive(type: Int, path: String, service: MyFirebaseMessagingService = service()): Pair<Notification, Intent> {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The snapshot taken before the message lets notifications from earlier calls in the same
        // test be subtracted, so single() fails only when this message posts none or several.
        val before = shadowOf(manager).allNotifications.toSet()
        val data = Bundle()
        // Every value goes in as a string, the type included, yet the check below expects the type
        // back as an int extra; the title, body, logo and image are fixed.
        mapOf("type" to "$type", "title" to "Hello", "message" to "Body", "logo" to "", "image" to "", "documentPath" to path).forEach(data::putString)
        service.onMessageReceived(RemoteMessage(data))
        val n = (shadowOf(manager).allNotifications - before).single()
        val intent = shadowOf(n.contentIntent).savedIntent
        assertEquals(HomeScreen::class.java.name, intent.component!!.className)
        assertEquals(type, intent.getIntExtra("notification_type", 0))
        assertEquals(path, intent.getStringExtra("documentPath"))
        return n to intent
    }

    /**
     * Returns the body's result. The finally block clears fcm.api and stops the server even when
     * an assertion in the body fails, so no later test sees a stale address.
     */
    private fun <T> withServer(key: String, body: (FcmSendServer) -> T): T {
        val server = FcmSendServer(key)
        System.setProperty("fcm.api", server.start())
        try {
            return body(server)
        } finally {
            System.clearProperty("fcm.api")
            server.stop()
        }
    }

    /**
     * Polls for up to ten seconds, sleeping 20 ms and idling the main looper each round, because
     * the toast can appear only after real time passes. The final assert then reports whatever
     * toast was shown last.
     */
    private fun awaitToast(text: String) {
        val end = System.currentTimeMillis() + 10_000
        while (ShadowToast.getTextOfLatestToast() != text && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            Host.idle()
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newsPushShowsSmallViewAndOpensTheNews() {
        Host.reset()
        Host.put("News/n1", "title" to "Water cut", "description" to "Sunday", "image" to "", "timeStamp" to "01 Mar 2024 , 09:00:00 AM")
        val service = service()
        val ad = receive(2, "ADS/a", service).first // the ad's big view and time must not stay on the next news
        // Lets the clock move so that the news notification's when can be strictly later than the
        // ad's, as the check below requires.
        Thread.sleep(5)
        val (n, intent) = receive(1, "News/n1", service)
        assertEquals(R.layout.custom_notification_small, n.contentView.layoutId)
        assertNull(n.bigContentView)
        assertTrue(n.`when` > ad.`when`)
        val home = Host.home(intent)
        assertEquals("Water cut", Host.text((Host.shown(home) as ViewNewsFragment).requireView(), R.id.title))
    }

    @Test
    fun adsPushShowsBothViewsAndOpensTheAdAfterAdminSignIn() {
        Host.reset(admin = true)
        Host.put(
            "ADS/a1", "companyName" to "Kfc", "companyLogo" to "", "title" to "Half price", "running" to true, "type" to 3,
            "imageList" to listOf("https://example.com/1.jpg", "https://example.com/2.jpg"), "image" to "", "link" to "", "video" to ""
        )
        val (n, intent) = receive(2, "ADS/a1")
        assertEquals(R.layout.custom_notification_small, n.contentView.layoutId)
        assertEquals(R.layout.custom_notification_large, n.bigContentView.layoutId)
        val home = Host.home(intent)
        // With admin set, the ad is held back: right after opening, another fragment is shown.
        // ADSDataFragment shows the company name only after the password is typed into the latest
        // dialog and login is clicked.
        assertTrue(Host.shown(home) !is ADSDataFragment)
        val login = ShadowDialog.getLatestDialog()
        login.findViewById<TextView>(R.id.password_et).text = Host.ADMIN_PASSWORD
        login.findViewById<View>(R.id.login_btn).performClick()
        Host.idle()
        assertEquals("Kfc", Host.text((Host.shown(home) as ADSDataFragment).requireView(), R.id.offerCompanyName_adsLayout))
    }

    @Test
    fun linkAdPushOpensTheLink() {
        Host.reset()
        Host.put("ADS/l1", "companyName" to "Kfc", "title" to "Menu", "running" to false, "type" to 1, "link" to "https://kfc.example.com")
        // An ad stored with type 1 and a link makes HomeScreen start ACTION_VIEW for that link,
        // even though the ad is not running.
        val home = Host.home(receive(2, "ADS/l1").second)
        val open = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://kfc.example.com", open.dataString)
    }

    @Test
    fun newsSaveWithPushPostsTheDataMessage() = withServer("YOUR_FCM_SERVER_KEY") { server ->
        Host.reset(admin = true)
        Host.put("News/n1", "title" to "Water cut", "description" to "Sunday", "image" to "https://example.com/n.jpg", "timeStamp" to "01 Mar 2024 , 09:00:00 AM")
        val home = Host.home()
        Host.openDrawerItem(home, R.id.nav_news)
        // Edits the first news row and checks yesRB before saving, so the save also sends a push,
        // which the single recorded request confirms.
        Host.rows(home.findViewById<RecyclerView>(R.id.newsRecyclerView))[0].findViewById<View>(R.id.editBtn).performClick()
        Host.idle()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<RadioButton>(R.id.yesRB).isChecked = true
        dialog.findViewById<View>(R.id.btnAdd_AddNewsDialog).performClick()
        Host.idle()
        Host.yes()
        awaitToast("تهانينا.. تم إرسال الإشعار بنجاح!")
        // The server was started with the key the Authorization header is checked against. The
        // data map is compared whole, so a missing or extra key fails, and type must be the number
        // 1 while every other value is a string.
        val sent = server.requests.single()
        assertEquals("key=YOUR_FCM_SERVER_KEY", sent.headers["Authorization"])
        assertTrue(sent.headers["Content-Type"]!!.startsWith("application/json"))
        assertEquals("/topics/userABC", sent.body.getString("to"))
        val data = sent.body.getJSONObject("data")
        assertEquals(
            mapOf("type" to 1, "title" to "Water cut", "message" to "Sunday", "logo" to "", "image" to "https://example.com/n.jpg", "documentPath" to "News/n1"),
            data.keys().asSequence().associateWith { data.get(it) }
        )
    }

    @Test
    fun dashboardPushRefusedShowsFailureToast() = withServer("another-key") {
        Host.reset(admin = true)
        Host.put("ADS/a1", "companyName" to "Kfc", "companyLogo" to "", "title" to "Half price", "running" to true, "type" to 1, "image" to "", "link" to "")
        val home = Host.home()
        Host.openDrawerItem(home, R.id.nav_ads)
        Host.rows(home.findViewById<RecyclerView>(R.id.adsRecyclerView))[0].findViewById<View>(R.id.pushNotificationBtn).performClick()
        Host.idle()
        Host.yes()
        awaitToast("حدث خطأ ما!")
        // When the server is started under a different key, the push ends in the awaited toast and
        // the server records no request.
        assertTrue(it.requests.isEmpty())
    }
}
