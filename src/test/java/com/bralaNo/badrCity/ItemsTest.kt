/*
 * Robolectric tests for a subcategory's items list on HomeScreen, the item bottom sheet, the menu
 * screen and calling with the phone permission. openItems seeds sample data, a pizza subcategory
 * and five items of types 1 to 5, then taps through to the list. Checks read started intents
 * through shadowOf(home).nextStartedActivity, which returns each intent once and then null.
 * Permission prompts are answered by feeding a result back to the activity.
 */
package com.bralaNo.badrCity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bralaNo.badrCity.View.Activity.HomeScreen
import com.bralaNo.badrCity.View.Activity.ViewItemMenuScreen
import com.bralaNo.badrCity.View.Fragment.BottomSheetViewItemData
import com.bralaNo.badrCity.View.Fragment.ItemsFragment
import com.google.firebase.firestore.GeoPoint
import me.relex.circleindicator.CircleIndicator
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ItemsTest {
    private val sub = "Categories/food/SubCategories/pizza"
    private val romaPath = "$sub/Items/roma"

    /**
     * Defaults give every item a geo point, a link and two menu entries. Pita overrides these with
     * latitude 0.0, an empty link, no menu and no numbers, which the sheet test expects to disable
     * those actions.
     */
    private fun item(id: String, name: String, type: Int, numbers: List<String>, lat: Double = 30.1, link: String = "https://facebook.com/$id", menu: List<String> = listOf("m1.jpg", "m2.jpg")) =
        Host.put("$sub/Items/$id", "name" to name, "type" to type, "service" to "$name service", "logo" to "", "location" to "$name street",
            "geoPoint" to GeoPoint(lat, 31.2), "link" to link, "menuList" to menu, "numberList" to numbers)

    /**
     * Matches the row by its title text; first throws if no row has that title.
     */
    private fun tap(home: HomeScreen, title: String) {
        Host.rows(Host.shown(home).requireView().findViewById(R.id.subCategoriesRecyclerView)).first { Host.text(it, R.id.titleTv) == title }.performClick()
        Host.idle()
    }

    private fun rows(home: HomeScreen) = Host.rows(Host.shown(home).requireView().findViewById<RecyclerView>(R.id.itemsRecyclerView))

    private fun names(home: HomeScreen) = rows(home).map { Host.text(it, R.id.name) }

    /**
     * The types are roma 5, pita 2, burger 1, kebab 4 and falafel 3, so the expected list order is
     * roma, kebab, falafel, pita, burger, highest type first. The Restaurants row is found among
     * the categories the first tap lists.
     */
    private fun openItems(): HomeScreen {
        Host.sampleData()
        Host.put(sub, "title" to "Pizza places", "prior" to 1, "image" to "")
        item("roma", "Pizza Roma", 5, listOf("0100", "0122"))
        item("pita", "Pita", 2, emptyList(), lat = 0.0, link = "", menu = emptyList())
        // Burger's first number is empty, and its call button is expected disabled even though a
        // second number exists.
        item("burger", "Burger", 1, listOf("", "0111"))
        item("kebab", "Kebab", 4, listOf("0155"))
        item("falafel", "Falafel", 3, listOf("0166"))
        // Network and phone-state permissions are granted before the home screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE)
        val home = Host.home()
        tap(home, "Restaurants")
        tap(home, "Pizza places")
        return home
    }

    private fun row(home: HomeScreen, name: String) = rows(home).first { Host.text(it, R.id.name) == name }

    /**
     * Looks the sheet up by its fragment tag; the cast fails if it was not shown.
     */
    private fun openSheet(home: HomeScreen, name: String): View {
        row(home, name).performClick()
        Host.idle()
        return (home.supportFragmentManager.findFragmentByTag("BottomSheetViewItemData") as BottomSheetViewItemData).requireView()
    }

    private fun started(home: HomeScreen): Intent = shadowOf(home).nextStartedActivity

    /**
     * The permission request arrives as a started-for-result intent with
     * ACTION_REQUEST_PERMISSIONS. Clearing the started list keeps that intent away from started().
     * The reply carries one result for the one requested permission.
     */
    private fun answerPermission(home: HomeScreen, result: Int) {
        val ask = shadowOf(home).nextStartedActivityForResult
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.intent.action)
        shadowOf(home).clearNextStartedActivities()
        shadowOf(home).receiveResult(ask.intent, Activity.RESULT_OK, Intent(ask.intent).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
    }

    @Test
    fun itemsOrderedByTypeWithBadgesCallButtonAndRunningAd() {
        Host.reset()
        Host.put("ADS/old", "companyName" to "Old Co", "title" to "Old title", "running" to false, "type" to 1, "link" to "", "image" to "", "companyLogo" to "")
        Host.put("ADS/live", "companyName" to "Roma Co", "title" to "Half price", "running" to true, "type" to 1, "link" to "https://roma.example", "image" to "", "companyLogo" to "")
        val home = openItems()
        assertTrue(Host.shown(home) is ItemsFragment)
        val rows = rows(home)
        assertEquals(listOf("Pizza Roma", "Kebab", "Falafel", "Pita", "Burger"), rows.map { Host.text(it, R.id.name) })
        val badges = rows.map { it.findViewById<ImageView>(R.id.statusImage) }
        // Types 5, 4, 3 and 2 show best1, best2, best3 and new; type 1 (burger) keeps an invisible
        // badge.
        assertEquals(listOf(R.drawable.ic_best1, R.drawable.ic_best2, R.drawable.ic_best3, R.drawable.ic_new),
            badges.take(4).map { assertEquals(View.VISIBLE, it.visibility); shadowOf(it.drawable).createdFromResId })
        assertEquals(View.INVISIBLE, badges[4].visibility)
        // Call is enabled only for rows whose first number is non-empty: pita has none and
        // burger's first is empty.
        assertEquals(listOf(true, true, true, false, false), rows.map { it.findViewById<View>(R.id.callBtn).isEnabled })
        val view = Host.shown(home).requireView()
        // Only the running ad (live) is shown; the stopped one (old) is ignored, and the
        // placeholder is hidden.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.adsViewLayout).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.adsHereLayout).visibility)
        assertEquals("Roma Co", Host.text(view, R.id.companyName_adsLayout))
        assertEquals("Half price", Host.text(view, R.id.title_adsLayout))
    }

    @Test
    fun noRunningAdShowsPlaceholderThatOpensContactUs() {
        Host.reset()
        Host.put("ADS/old", "companyName" to "Old Co", "title" to "Old title", "running" to false, "type" to 1)
        val home = openItems()
        val view = Host.shown(home).requireView()
        assertEquals(View.GONE, view.findViewById<View>(R.id.adsViewLayout).visibility)
        // With no running ad, the placeholder shows, and tapping it opens a web view intent to the
        // contact form.
        view.findViewById<View>(R.id.adsHereLayout).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        val intent = started(home)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://forms.example.com/contact", intent.dataString)
    }

    @Test
    fun searchFiltersByCapitalisedPrefixAndClearingRestores() {
        Host.reset()
        val home = openItems()
        val first = Host.shown(home)
        val field = first.requireView().findViewById<EditText>(R.id.searchEditText)
        val search = first.requireView().findViewById<View>(R.id.searchBtn)
        // An empty search only sets the required error; the fragment instance stays the same.
        search.performClick()
        Host.idle()
        assertEquals("مطلوبة !", field.error)
        assertTrue(first === Host.shown(home))

        field.setText("pi")
        search.performClick()
        Host.idle()
        // "pi" matches pita and roma, whose names start with "Pi". The results come back in a
        // different order from the type ordering.
        assertEquals(listOf("Pita", "Pizza Roma"), names(home))

        // Clearing the text alone, without tapping search, brings back the full type-ordered list.
        Host.shown(home).requireView().findViewById<EditText>(R.id.searchEditText).setText("")
        Host.idle()
        assertEquals(listOf("Pizza Roma", "Kebab", "Falafel", "Pita", "Burger"), names(home))
    }

    @Test
    fun itemSheetShowsDataOpensMapLinkShareAndCallsPickedNumber() {
        Host.reset()
        val home = openItems()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        val sheet = openSheet(home, "Pizza Roma")
        assertEquals("Pizza Roma", Host.text(sheet, R.id.itemName_view))
        assertEquals("Pizza Roma service", Host.text(sheet, R.id.itemService_view))
        assertEquals("Pizza Roma street", Host.text(sheet, R.id.locationBtn))

        sheet.findViewById<View>(R.id.locationBtn).performClick()
        started(home).let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            // Latitude 30.1 and longitude 31.2 appear with six decimals each in the map query.
            assertEquals("http://maps.google.com/maps?q=loc:30.100000,31.200000", it.dataString)
        }
        sheet.findViewById<View>(R.id.facebookBtn).performClick()
        assertEquals("https://facebook.com/roma", started(home).dataString)
        sheet.findViewById<View>(R.id.shareBtn).performClick()
        // Share goes through a chooser, whose EXTRA_INTENT holds the ACTION_SEND intent; its text
        // carries the first number and the store link.
        val share = started(home).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("0100") && text.contains("https://play.google.com/store/apps/details?id=com.bralaNo.badrCity"))

        val picker = sheet.findViewById<NumberPicker>(R.id.numbersPicker)
        assertEquals(listOf("0100", "0122"), picker.displayedValues.toList())
        picker.value = 1
        // Setting picker.value does not fire the listener, so it is called through the shadow;
        // index 1 selects 0122.
        shadowOf(picker).onValueChangeListener.onValueChange(picker, 0, 1)
        sheet.findViewById<View>(R.id.callingBtn).performClick()
        started(home).let {
            assertEquals(Intent.ACTION_CALL, it.action)
            assertEquals("tel:0122", it.dataString)
        }
    }

    @Test
    fun itemSheetWithoutPointLinkMenuOrNumbersDisablesThoseActions() {
        Host.reset()
        val home = openItems()
        val sheet = openSheet(home, "Pita")
        assertEquals("Pita", Host.text(sheet, R.id.itemName_view))
        // Pita's empty point, link, menu and numbers leave location, Facebook, share and menu
        // disabled and the calling row gone. A click on the disabled location button starts
        // nothing.
        for (id in listOf(R.id.locationBtn, R.id.facebookBtn, R.id.shareBtn, R.id.menuBtn)) assertFalse(sheet.findViewById<View>(id).isEnabled)
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.callingLayout).visibility)
        sheet.findViewById<View>(R.id.locationBtn).performClick()
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun menuButtonOpensMenuScreenWithPagerOfMenuImages() {
        Host.reset()
        val home = openItems()
        openSheet(home, "Pizza Roma").findViewById<View>(R.id.menuBtn).performClick()
        val intent = started(home)
        assertEquals(ViewItemMenuScreen::class.java.name, intent.component!!.className)
        // The intent carries the full item document path; the menu screen loads that path. Roma's
        // two menu entries give two pages and two indicator dots.
        assertEquals(romaPath, intent.getStringExtra("documentPath"))
        val menu = Robolectric.buildActivity(ViewItemMenuScreen::class.java, intent).setup().get()
        Host.idle()
        assertEquals("Pizza Roma", menu.findViewById<android.widget.TextView>(R.id.nameTv).text.toString())
        assertEquals(2, menu.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        assertEquals(2, menu.findViewById<CircleIndicator>(R.id.circleIndicator).childCount)
    }

    @Test
    fun callAsksPermissionThenCallsOnGrantAndToastsOnDenial() {
        Host.reset()
        val home = openItems()
        row(home, "Pizza Roma").findViewById<View>(R.id.callBtn).performClick()
        // Without CALL_PHONE granted, tapping call only asks for that one permission.
        assertEquals(listOf(Manifest.permission.CALL_PHONE), shadowOf(home).lastRequestedPermission.requestedPermissions.toList())
        answerPermission(home, PackageManager.PERMISSION_GRANTED)
        // After the grant, the call goes to roma's first number.
        started(home).let {
            assertEquals(Intent.ACTION_CALL, it.action)
            assertEquals("tel:0100", it.dataString)
        }
        assertNull(ShadowToast.getTextOfLatestToast())
        // calling is invoked directly for a second request; a denial starts nothing and shows the
        // toast.
        home.calling("0155")
        answerPermission(home, PackageManager.PERMISSION_DENIED)
        assertNull(shadowOf(home).nextStartedActivity)
        assertEquals("لن تستطيع الإتصال حتى يتم تفعيل سماحية الإتصال أولا !", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun callWithPermissionGrantedCallsAtOnce() {
        Host.reset()
        val home = openItems()
        // With CALL_PHONE already granted, the tap calls kebab's number with no permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        row(home, "Kebab").findViewById<View>(R.id.callBtn).performClick()
        started(home).let {
            assertEquals(Intent.ACTION_CALL, it.action)
            assertEquals("tel:0155", it.dataString)
        }
    }
}
