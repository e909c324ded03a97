/*
 * Robolectric tests of the ads as users see them and as admins manage them. Ads are seeded as ADS
 * documents linked to one item, and itemsScreen opens that item's subcategory list, where a
 * running ad shows as a banner. Tapping the banner either opens the link or shows ADSDataFragment
 * with a pager or a video. Another test drives the admin dashboard opened from the drawer. It
 * toggles running, opens the editor and deletes, then checks both the list rows and the stored
 * running flags.
 */
package com.bralaNo.badrCity

import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bralaNo.badrCity.Class.App
import com.bralaNo.badrCity.Model.ADS
import com.bralaNo.badrCity.Model.NotificationType
import com.bralaNo.badrCity.Model.Reference
import com.bralaNo.badrCity.View.Activity.EditAdsDataScreen
import com.bralaNo.badrCity.View.Activity.HomeScreen
import com.bralaNo.badrCity.View.Fragment.ADSDataFragment
import com.bralaNo.badrCity.View.Fragment.BottomSheetViewItemData
import com.bralaNo.badrCity.View.Fragment.ItemsFragment
import com.google.firebase.firestore.GeoPoint
import me.relex.circleindicator.CircleIndicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val itemPath = "Categories/food/SubCategories/grill/Items/kfc"

    /**
     * Writes an ad with defaults for every field. Because mapOf keeps the last value for a
     * repeated key, pairs in more override the defaults. For example, passing "link" to a URL
     * replaces the empty link.
     */
    private fun ad(id: String, type: Int, running: Boolean, vararg more: Pair<String, Any?>) = Host.put(
        "ADS/$id", "companyRef" to Host.db.document(itemPath), "companyName" to "Shop $id", "companyLogo" to "",
        "title" to "Offer $id", "running" to running, "imageList" to listOf<String>(), "image" to "", "type" to type,
        "link" to "", "video" to "", *more
    )

    /**
     * The item document is written first. App.reference is then pointed at food/grill so
     * ItemsFragment queries that subcategory before it is shown.
     */
    private fun itemsScreen(): HomeScreen {
        Host.put(
            itemPath, "name" to "Kfc", "logo" to "", "location" to "Main st", "type" to 1, "geoPoint" to GeoPoint(0.0, 0.0),
            "menuList" to listOf<String>(), "numberList" to listOf("0100"), "link" to "", "service" to "Fried chicken"
        )
        val home = Host.home()
        App.reference = Reference("food", "grill", "")
        home.showFragment(ItemsFragment.instance)
        Host.idle()
        return home
    }

    private fun tapBanner() {
        // The banner must already be visible, which needs a running ad to have loaded.
        val banner = ItemsFragment.instance.requireView().findViewById<View>(R.id.adsViewLayout)
        assertEquals(View.VISIBLE, banner.visibility)
        banner.performClick()
        Host.idle()
    }

    private fun adView(home: HomeScreen): View {
        val shown = Host.shown(home)
        // The ad screen replaces whatever HomeScreen was showing in its fragment container.
        assertTrue(shown is ADSDataFragment)
        return shown.requireView()
    }

    private fun running(): Map<String, Boolean> {
        val out = HashMap<String, Boolean>()
        // Each ad's id is mapped to its running flag. The map fills only once idle lets the
        // success listener run.
        Host.db.collection("ADS").get().addOnSuccessListener { q -> q.documents.forEach { out[it.id] = it.toObject(ADS::class.java)!!.running } }
        Host.idle()
        return out
    }

    @Test
    fun linkAdBannerOpensTheLink() {
        Host.reset()
        ad("l", 1, true, "link" to "https://shop.example.com/offer")
        val home = itemsScreen()
        tapBanner()
        // A link ad opens its link as an ACTION_VIEW intent instead of an in-app screen.
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://shop.example.com/offer", intent.dataString)
    }

    @Test
    fun imagesAdOpensPagerAndCompanyNameOpensItemSheet() {
        Host.reset()
        ad("i", 3, true, "imageList" to listOf("https://example.com/1.jpg", "https://example.com/2.jpg", "https://example.com/3.jpg"))
        val home = itemsScreen()
        tapBanner()
        val v = adView(home)
        // Three image URLs give three pager pages and three indicator dots.
        assertEquals(3, v.findViewById<ViewPager>(R.id.offerImagesViewPager).adapter!!.count)
        assertEquals(3, v.findViewById<CircleIndicator>(R.id.offerImagesCircleIndicator).childCount)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.viewPagerLayout).visibility)

        // Tapping the company name follows companyRef and opens the item sheet with that item's
        // stored name and service.
        v.findViewById<TextView>(R.id.offerCompanyName_adsLayout).performClick()
        Host.idle()
        val sheet = home.supportFragmentManager.findFragmentByTag("BottomSheetViewItemData") as BottomSheetViewItemData
        assertEquals("Kfc", Host.text(sheet.requireView(), R.id.itemName_view))
        assertEquals("Fried chicken", Host.text(sheet.requireView(), R.id.itemService_view))
    }

    @Test
    fun adOpenedFromTheItemsAfterANotificationAdBacksToTheItems() {
        Host.reset()
        ad("i", 3, true, "imageList" to listOf("https://example.com/1.jpg"))
        // The notification extras make HomeScreen open the ad at documentPath straight away,
        // without a banner tap.
        val home = Host.home(Intent(RuntimeEnvironment.getApplication(), HomeScreen::class.java)
            .putExtra("notification_type", NotificationType.Ads.id).putExtra("documentPath", "ADS/i"))
        adView(home)
        App.reference = Reference("food", "grill", "")
        home.showFragment(ItemsFragment.instance)
        Host.idle()
        tapBanner()
        // The back arrow is the toolbar's only ImageButton child. Going back from an ad opened
        // through the banner must return to the items list, even though the first ad came from a
        // notification.
        val bar = adView(home).findViewById<Toolbar>(R.id.myToolBar)
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is ImageButton }.performClick()
        Host.idle()
        assertTrue(Host.shown(home) is ItemsFragment)
    }

    @Test
    fun videoAdOpensVideoLayout() {
        Host.reset()
        ad("v", 2, true, "video" to "https://example.com/ad.mp4")
        val home = itemsScreen()
        tapBanner()
        val v = adView(home)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.videoLayout).visibility)
        // For a video ad the pager is INVISIBLE rather than GONE, and the video layout is shown.
        assertEquals(View.INVISIBLE, v.findViewById<View>(R.id.viewPagerLayout).visibility)
    }

    @Test
    fun dashboardStartsStopsEditsAndDeletesAds() {
        Host.reset(admin = true)
        ad("a", 1, false)
        ad("b", 1, true)
        ad("c", 1, false)
        val home = Host.home()
        Host.openDrawerItem(home, R.id.nav_ads)
        val list = home.findViewById<RecyclerView>(R.id.adsRecyclerView)
        fun row(id: String) = Host.rows(list).single { Host.text(it, R.id.companyName_adsLayout) == "Shop $id" }
        fun icon(id: String) = shadowOf(row(id).findViewById<ImageView>(R.id.statusBtn).drawable).createdFromResId
        // Of a, b and c, only b is running, and the running ad is listed first.
        assertEquals("Shop b", Host.text(Host.rows(list)[0], R.id.companyName_adsLayout))
        assertEquals(3, Host.rows(list).size)

        row("a").findViewById<View>(R.id.statusBtn).performClick()
        Host.idle()
        Host.yes()
        // Starting a also stops b, so after the toggle only a is running, and it moves to the top
        // with the stop icon.
        assertEquals(mapOf("a" to true, "b" to false, "c" to false), running())
        assertEquals("Shop a", Host.text(Host.rows(list)[0], R.id.companyName_adsLayout))
        assertEquals(R.drawable.ic_stop, icon("a"))

        row("a").findViewById<View>(R.id.statusBtn).performClick()
        Host.idle()
        Host.yes()
        assertEquals(mapOf("a" to false, "b" to false, "c" to false), running())
        // Stopping a leaves no ad running, and its icon returns to play.
        assertEquals(R.drawable.ic_play, icon("a"))

        row("c").findViewById<View>(R.id.editBtn).performClick()
        Host.idle()
        val edit = shadowOf(home).nextStartedActivity
        assertEquals(EditAdsDataScreen::class.java.name, edit.component!!.className)
        // Edit opens the editor activity with the ad's document path under adsPath.
        assertEquals("ADS/c", edit.getStringExtra("adsPath"))

        row("c").findViewById<View>(R.id.deleteBtn).performClick()
        Host.idle()
        assertEquals(Host.string(R.string.delete_confirmation), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        Host.yes()
        // After deleting c, both the stored documents and the live list drop it, leaving b and
        // then a.
        assertEquals(setOf("a", "b"), running().keys)
        assertEquals(listOf("Shop b", "Shop a"), Host.rows(list).map { Host.text(it, R.id.companyName_adsLayout) })
    }
}
