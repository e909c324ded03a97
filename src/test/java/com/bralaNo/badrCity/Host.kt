/*
 * Shared test harness that drives the app under Robolectric. reset must run first in every test.
 * It puts the App companion fields and every singleton fragment instance back to a fresh state,
 * and it empties Firestore and storage. The other helpers seed documents, launch HomeScreen
 * directly or through the splash, pump the main looper so queued callbacks run, and lay out lists
 * so their rows exist. They also answer dialogs, feed picked content back to activities and use
 * the drawer. Almost every helper ends with idle so the next assertion sees settled state.
 */
package com.bralaNo.badrCity

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bralaNo.badrCity.Class.App
import com.bralaNo.badrCity.Model.AccountType
import com.bralaNo.badrCity.Model.Reference
import com.bralaNo.badrCity.View.Activity.HomeScreen
import com.bralaNo.badrCity.View.Activity.SplashScreen
import com.bralaNo.badrCity.View.Fragment.ADSDashboardFragment
import com.bralaNo.badrCity.View.Fragment.ADSDataFragment
import com.bralaNo.badrCity.View.Fragment.AboutFragment
import com.bralaNo.badrCity.View.Fragment.ItemsFragment
import com.bralaNo.badrCity.View.Fragment.MainCategoriesFragment
import com.bralaNo.badrCity.View.Fragment.NewsFragment
import com.bralaNo.badrCity.View.Fragment.SubCategoriesFragment
import com.bralaNo.badrCity.View.Fragment.ViewNewsFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.time.Duration

/** The host's part, as Robolectric plays it: shared by the tests and the README's start (StartApp). */
object Host {
    /**
     * Registered together with the admin email by reset(admin = true), so a splash sign-in with
     * this password can succeed.
     */
    const val ADMIN_PASSWORD = "host-admin-pass"

    /**
     * Looked up on each access rather than held, so every call goes to the current Firestore
     * instance.
     */
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    /** A fresh app process: the companions' shared state and the stand-ins' data start over. */
    fun reset(admin: Boolean = false) {
        App.accountType = if (admin) AccountType.Admin else AccountType.User
        App.reference = Reference("", "", "")
        App.contactInfo = null
        App.searchText = ""
        // The fragments are held as companion singletons, so each one is replaced to stop an
        // earlier test's state from leaking in. ViewNewsFragment is set through its setter.
        MainCategoriesFragment.instance = MainCategoriesFragment()
        SubCategoriesFragment.instance = SubCategoriesFragment()
        ItemsFragment.instance = ItemsFragment()
        ADSDataFragment.instance = ADSDataFragment()
        NewsFragment.instance = NewsFragment()
        AboutFragment.instance = AboutFragment()
        ADSDashboardFragment.instance = ADSDashboardFragment()
        ViewNewsFragment.setInstance(ViewNewsFragment())
        db.clear()
        FirebaseStorage.getInstance().clear()
        if (admin) FirebaseAuth.getInstance().addAccount(string(R.string.admin_email), ADMIN_PASSWORD)
    }

    fun string(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

    /**
     * Runs every task queued on the main looper. Firestore results and UI posts arrive there, so
     * their effects only show after this call.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Writes a document through the Firestore stand-in. */
    fun put(path: String, vararg fields: Pair<String, Any?>) {
        // set replaces the whole document. When a key is repeated in fields, the last pair wins.
        db.document(path).set(mapOf(*fields))
        idle()
    }

    /** Sample data: three categories and the contact document. */
    fun sampleData() {
        // Priors 2, 1 and 3 list the categories as Pharmacies, Restaurants, Car services.
        put("Categories/food", "title" to "Restaurants", "prior" to 2, "image" to "")
        put("Categories/health", "title" to "Pharmacies", "prior" to 1, "image" to "")
        put("Categories/cars", "title" to "Car services", "prior" to 3, "image" to "")
        put(
            "Services/Contact", "calling" to "0123456789", "whatsApp" to "https://wa.me/20123456789",
            "facebook" to "https://facebook.com/badrcity", "googlePlay" to "https://play.google.com/store/apps/details?id=com.bralaNo.badrCity",
            "addActivity" to "https://forms.example.com/add", "contact_us" to "https://forms.example.com/contact", "about" to "About Badr City"
        )
    }

    /** Launches the launcher activity and lets the splash hand over (signing in first in the admin build). */
    fun startFromSplash(password: String? = null, signIn: (Dialog) -> Unit = {}): HomeScreen {
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        idle()
        // A null password means no sign-in dialog is expected. signIn can fill other dialog fields
        // before the password is typed and login is tapped.
        if (password != null) {
            val dialog = ShadowDialog.getLatestDialog()
            signIn(dialog)
            dialog.findViewById<TextView>(R.id.password_et).text = password
            dialog.findViewById<View>(R.id.login_btn).performClick()
            idle()
        }
        // Moves the looper clock 3 seconds so the splash's timed hand-over runs. The intent it
        // starts is then used to build HomeScreen.
        advance(3000)
        val next = shadowOf(splash).nextStartedActivity
        return Robolectric.buildActivity(HomeScreen::class.java, next).setup().get().also { idle() }
    }

    fun home(intent: Intent? = null): HomeScreen =
        Robolectric.buildActivity(HomeScreen::class.java, intent).setup().get().also { idle() }

    /** The list's row views, after a layout pass of a phone-sized screen. */
    fun rows(list: RecyclerView): List<View> {
        idle()
        // Rows are created only for the space the list occupies, so a 1080 by 20000 pixel exact
        // size lays out every row of these short lists at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The screen HomeScreen shows. */
    fun shown(home: HomeScreen): Fragment = home.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!

    /** Answers the latest confirmation dialog (androidx or framework AlertDialog) with yes. */
    fun yes() {
        val dialog = ShadowDialog.getLatestDialog()
        (if (dialog is AlertDialog) dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        else (dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick()
        idle()
    }

    /**
     * Hands picked content back to the activity whose picker (image or video chooser) is open.
     * [lost]: the uploaded file is gone again before its download URL is asked for.
     */
    fun pick(activity: Activity, name: String, lost: Boolean = false) {
        val uri = Uri.parse("content://media/picked/$name")
        // Registers the name's bytes as the content of a per-name URI, so the activity can read
        // the picked file back.
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(name.toByteArray()))
        val shadow = shadowOf(activity)
        val stored = FirebaseStorage.getInstance().paths()
        // Delivers RESULT_OK with the URI for the latest intent started for a result, which is the
        // picker that was opened.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        // For a lost upload, tasks run one at a time until a new storage path appears. Storage is
        // then emptied before the URL request can run.
        while (lost && FirebaseStorage.getInstance().paths() == stored) shadowOf(Looper.getMainLooper()).runOneTask()
        if (lost) FirebaseStorage.getInstance().clear()
        idle()
        Thread.sleep(2) // uploads are named by the millisecond
    }

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

    fun drawerItems(home: HomeScreen): List<String> {
        val menu = home.findViewById<com.google.android.material.navigation.NavigationView>(R.id.navigationView).menu
        // Only visible items are returned, so entries hidden for non-admins are left out.
        return (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.title.toString() }
    }

    /** Taps a drawer item; the drawer's closing slide is let finish, as no frames are drawn here. */
    fun openDrawerItem(home: HomeScreen, id: Int) {
        val drawer = home.findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawer_layout)
        // Opens without animation so the menu action can be performed at once.
        drawer.openDrawer(GravityCompat.START, false)
        home.findViewById<com.google.android.material.navigation.NavigationView>(R.id.navigationView).menu.performIdentifierAction(id, 0)
        advance(1000)
        drawer.computeScroll()
        idle()
    }
}
