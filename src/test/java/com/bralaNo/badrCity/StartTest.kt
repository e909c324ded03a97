/*
 * Robolectric tests of start-up and navigation. They cover the splash delay and its offline
 * dialog, the home screen's drawer and category grid, and the intents started by drawer items.
 * They also cover back-press handling, including after a rotation, and the admin sign-in checks.
 * Each test calls Host.reset first, moves the fake clock with Host.advance and runs queued work
 * with Host.idle.
 */
package com.bralaNo.badrCity

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.EditText
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralaNo.badrCity.Class.App
import com.bralaNo.badrCity.View.Activity.HomeScreen
import com.bralaNo.badrCity.View.Activity.SplashScreen
import com.bralaNo.badrCity.View.Fragment.AboutFragment
import com.bralaNo.badrCity.View.Fragment.MainCategoriesFragment
import com.bralaNo.badrCity.View.Fragment.NewsFragment
import com.bralaNo.badrCity.View.Fragment.SubCategoriesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class StartTest {

    @Test
    fun splashOpensHomeAfterThreeSeconds() {
        Host.reset()
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        // Nothing has started at 2900 ms and HomeScreen has started by 3000 ms, which pins the
        // splash delay to that last 100 ms window; the splash must also finish itself.
        Host.advance(2900)
        assertNull(shadowOf(splash).peekNextStartedActivity())
        Host.advance(100)
        assertEquals(HomeScreen::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun offlineSplashOffersRetryAndLater() {
        Host.reset()
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the device look offline, so the splash shows an AlertDialog
        // instead of moving on.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        val first = ShadowDialog.getLatestDialog() as AlertDialog
        // Retrying while still offline must show a new dialog rather than reuse the first one.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        val retried = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(retried !== first && retried.isShowing)
        // After the negative button and three seconds, the splash finishes without starting any
        // activity.
        retried.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.advance(3000)
        assertTrue(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun homeShowsDrawerAndCategoriesByPrior() {
        Host.reset()
        Host.sampleData()
        val home = Host.startFromSplash()
        assertTrue(Host.shown(home) is MainCategoriesFragment)
        assertEquals(Host.string(R.string.home_page), Host.text(home.window.decorView, R.id.toolbar_title))
        val drawer = Host.drawerItems(home)
        // The user build shows eight drawer items and no ads dashboard entry.
        assertEquals(8, drawer.size)
        assertFalse(Host.string(R.string.ads_dashboard) in drawer)
        val list = home.findViewById<RecyclerView>(R.id.subCategoriesRecyclerView)
        // The grid has three columns. The expected names are not in alphabetical order, so the
        // check depends on the sort by prior that the test name refers to.
        assertEquals(3, (list.layoutManager as GridLayoutManager).spanCount)
        assertEquals(listOf("Pharmacies", "Restaurants", "Car services"), Host.rows(list).map { Host.text(it, R.id.titleTv) })
    }

    @Test
    fun drawerContactActionsUseTheContactDocument() {
        Host.reset()
        Host.sampleData()
        val home = Host.home()
        // Granted first because the calling item is expected to start ACTION_CALL with the number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        // nextStartedActivity removes the intent it returns, so each call sees only the intent
        // started by its own drawer item.
        fun next(item: Int): Intent {
            Host.openDrawerItem(home, item)
            return shadowOf(home).nextStartedActivity
        }
        val call = next(R.id.nav_calling)
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:0123456789", call.dataString)
        assertEquals("https://wa.me/20123456789", next(R.id.nav_whatsApp).dataString)
        assertEquals("https://facebook.com/badrcity", next(R.id.nav_facebook).dataString)
        assertEquals("https://forms.example.com/add", next(R.id.nav_addActivity).dataString)
        // The started intent wraps the send intent in EXTRA_INTENT, as Intent.createChooser does,
        // so the store link is read from the wrapped intent.
        val share = next(R.id.nav_shareApp).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://play.google.com/store/apps/details?id=com.bralaNo.badrCity"))
    }

    @Test
    fun backClosesDrawerStepsToParentAndExitsOnSecondPress() {
        Host.reset()
        Host.sampleData()
        val home = Host.home()
        val drawer = home.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Opened without animation; back must then close the drawer instead of leaving the
        // activity.
        drawer.openDrawer(GravityCompat.START, false)
        home.onBackPressed()
        Host.advance(1000)
        drawer.computeScroll() // no frames are drawn here: let the closing slide finish
        Host.idle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(home.isFinishing)

        // From the sub-category screen, and from news and about below, back must return to the
        // main categories and restore the home title.
        App.reference.main = "food"
        home.showFragment(SubCategoriesFragment.instance)
        Host.idle()
        home.onBackPressed()
        Host.idle()
        assertTrue(Host.shown(home) is MainCategoriesFragment)
        for (screen in listOf(R.id.nav_news to NewsFragment::class.java, R.id.nav_about to AboutFragment::class.java)) {
            Host.openDrawerItem(home, screen.first)
            assertTrue(screen.second.isInstance(Host.shown(home)))
            home.onBackPressed()
            Host.idle()
            assertTrue(Host.shown(home) is MainCategoriesFragment)
            assertEquals(Host.string(R.string.home_page), Host.text(home.window.decorView, R.id.toolbar_title))
        }

        // The first back on the home screen only shows the press-again toast. The toast is reset
        // after reopening home so the next check sees a fresh one, and only two backs in a row
        // finish the activity.
        home.onBackPressed()
        assertEquals(Host.string(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast())
        Host.openDrawerItem(home, R.id.nav_homepage) // closing the drawer starts the count again
        ShadowToast.reset()
        home.onBackPressed()
        assertFalse(home.isFinishing)
        assertEquals(Host.string(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast())
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun backStepsToTheParentAfterTurningTheScreen() {
        Host.reset()
        Host.sampleData()
        val controller = Robolectric.buildActivity(HomeScreen::class.java).setup()
        Host.idle()
        App.reference.main = "food"
        controller.get().showFragment(SubCategoriesFragment.instance)
        Host.idle()
        // The land qualifier plus configurationChange recreates the activity, so controller.get()
        // returns the new instance, and back must still step to the parent.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        Host.idle()
        controller.get().onBackPressed()
        Host.idle()
        assertTrue(Host.shown(controller.get()) is MainCategoriesFragment)
    }

    @Test
    fun adminSignInChecksThePassword() {
        Host.reset(admin = true)
        // In the admin build the splash shows the sign-in dialog.
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        Host.idle()
        val dialog = ShadowDialog.getLatestDialog()
        val password = dialog.findViewById<EditText>(R.id.password_et)
        // Each attempt types the text, clicks login, runs queued work and moves the clock three
        // seconds, so a successful sign-in has already left the splash by the time the checks run.
        fun logIn(text: String) {
            password.setText(text)
            dialog.findViewById<android.view.View>(R.id.login_btn).performClick()
            Host.idle()
            Host.advance(3000)
        }
        // An empty field and a five-character entry each set a different field error, and a wrong
        // password shows a toast and starts nothing. Only the real password closes the dialog and
        // starts HomeScreen.
        logIn("")
        assertEquals("كلمة المرور مطلوبة !", password.error)
        logIn("abc12")
        assertEquals("أقل عدد لكلمة المرور هو 6", password.error)
        logIn("wrong-password")
        assertEquals("برجاء إدخال بيانات صحيحة !", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(splash).nextStartedActivity)
        logIn(Host.ADMIN_PASSWORD)
        assertFalse(dialog.isShowing)
        assertEquals(HomeScreen::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
