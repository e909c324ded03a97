/*
 * Robolectric tests of EditAdsDataScreen in its two modes. In the first mode it creates a new ad
 * from an item path. In the second it edits an existing ADS document. Each test seeds Firestore
 * through Host, launches the screen with one extra, and drives the form with taps. It then picks
 * media through Host.pick, confirms the save and reads the ADS collection back into Doc objects to
 * check what was written. Host.idle after every tap lets the queued Firestore and upload callbacks
 * run before the next assertion.
 */
package com.bralaNo.badrCity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bralaNo.badrCity.Model.ADSType
import com.bralaNo.badrCity.View.Activity.EditAdsDataScreen
import com.google.firebase.firestore.DocumentReference
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdEditorTest {
    /**
     * All fields are nullable vars with defaults, so toObject can build a Doc from any ADS
     * document. A field missing from the document stays null.
     */
    class Doc {
        var companyRef: DocumentReference? = null; var companyName: String? = null; var companyLogo: String? = null
        var title: String? = null; var type: Int? = null; var link: String? = null; var image: String? = null
        var imageList: List<String>? = null; var video: String? = null; var running: Boolean? = null
    }

    /**
     * An item document nested under a category and a subcategory. New ads point their companyRef
     * at it.
     */
    private val item = "Categories/food/SubCategories/fast/Items/i1"

    /**
     * The extra name picks the mode: "itemPath" starts a new ad for that item, and "adsPath" loads
     * an existing ad for editing.
     */
    private fun screen(extra: String, path: String): EditAdsDataScreen {
        val i = Intent(RuntimeEnvironment.getApplication(), EditAdsDataScreen::class.java).putExtra(extra, path)
        return Robolectric.buildActivity(EditAdsDataScreen::class.java, i).setup().get().also { Host.idle() }
    }

    private fun <T : View> Activity.v(id: Int): T = findViewById(id)
    private fun Activity.tap(id: Int) { v<View>(id).performClick(); Host.idle() }
    /**
     * Visibility of the link, images and video sections, in that order. For example, [true, false,
     * false] means only the link section is showing.
     */
    private fun Activity.shown() = listOf(R.id.offerLink_layout, R.id.offerViewPagerImages_layout, R.id.offerVideo_layout)
        .map { v<View>(it).visibility == View.VISIBLE }

    /**
     * Save only opens a confirmation dialog, and nothing is written until yes is pressed.
     */
    private fun saveYes(a: Activity) {
        a.tap(R.id.saveBtn)
        Host.yes()
    }

    private fun ads(): Map<String, Doc> {
        // The get task completes on the main looper, so idle has to run before result is read, or
        // result would still be null.
        val t = Host.db.collection("ADS").get(); Host.idle()
        return t.result!!.associate { it.reference.path to it.toObject(Doc::class.java)!! }
    }

    @Test
    fun newAdIsLinkedToTheItemAndSaved() {
        Host.reset(admin = true)
        Host.put(item, "name" to "Pizza", "logo" to "https://x/logo.png", "type" to 1)
        val a = screen("itemPath", item)
        assertEquals("Pizza", a.v<TextView>(R.id.CompanyName).text.toString())
        // A new ad starts as the link type.
        assertEquals(listOf(true, false, false), a.shown())
        a.tap(R.id.videoTypeRB)
        assertEquals(listOf(false, false, true), a.shown())
        a.tap(R.id.imagesTypeRB)
        assertEquals(listOf(false, true, false), a.shown())
        a.tap(R.id.offerImage); Host.pick(a, "main")
        // The last row of the images list is the add cell, and tapping it opens the picker. After
        // one pick the list holds the image plus that cell, so there are two rows.
        Host.rows(a.v(R.id.recyclerViewOfferViewPagerImages)).last().performClick(); Host.idle(); Host.pick(a, "img")
        assertEquals(2, Host.rows(a.v(R.id.recyclerViewOfferViewPagerImages)).size)
        a.v<EditText>(R.id.offerTitle).setText("big sale")
        saveYes(a)
        val d = ads().values.single()
        assertEquals(Host.db.document(item), d.companyRef)
        // The title was typed as "big sale" and is stored with its first letter upper-cased.
        assertEquals(listOf("Pizza", "https://x/logo.png", "Big sale"), listOf(d.companyName, d.companyLogo, d.title))
        assertEquals(ADSType.Images.id, d.type)
        // The picked content is uploaded to storage, and the saved value is its download URL. The
        // main image and the menu images get differently tagged file names.
        assertTrue(d.image!!.startsWith("https://") && d.image!!.contains("MAIN_IMAGE"))
        assertTrue(d.imageList!!.single().startsWith("https://") && d.imageList!![0].contains("MENU_IMAGE"))
        // A new ad is saved as not running.
        assertEquals(false, d.running)
        assertTrue(a.isFinishing)
    }

    @Test
    fun saveChecksThenVideoAd() {
        Host.reset(admin = true)
        Host.put(item, "name" to "Pizza", "logo" to "https://x/logo.png", "type" to 1)
        val a = screen("itemPath", item)
        a.v<EditText>(R.id.offerTitle).setText("t")
        a.tap(R.id.saveBtn)
        // With a title typed but no main image picked, save shows a toast and opens no dialog.
        assertEquals("برجاء إختيار الصورة !", ShadowToast.getTextOfLatestToast())
        // The upload disappears before its URL is fetched, so the progress dialog must close and a
        // toast starting "Failed " must appear.
        a.tap(R.id.offerImage); Host.pick(a, "main", lost = true)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed "))
        a.tap(R.id.offerImage); Host.pick(a, "main")
        a.tap(R.id.saveBtn)
        // The link type requires the link field, so leaving it empty marks the field with an
        // error.
        assertNotNull(a.v<EditText>(R.id.offerLink).error)
        a.tap(R.id.imagesTypeRB); a.tap(R.id.saveBtn)
        assertEquals("برجاء إختيار الصور !", ShadowToast.getTextOfLatestToast())
        a.tap(R.id.videoTypeRB); a.tap(R.id.saveBtn)
        assertEquals("برجاء إختيار الفيديو !", ShadowToast.getTextOfLatestToast())
        // None of the failed saves opened a confirmation dialog, and the ADS collection stays
        // empty.
        assertFalse(ShadowDialog.getLatestDialog() is AlertDialog)
        assertTrue(ads().isEmpty())
        a.tap(R.id.btnUploadVideo); Host.pick(a, "clip")
        saveYes(a)
        val d = ads().values.single()
        assertEquals(ADSType.Video.id, d.type)
        // The picked content is named just "clip", so the .mp4 in the URL comes from the screen's
        // own naming of the upload.
        assertTrue(d.video!!.startsWith("https://") && d.video!!.contains(".mp4"))
    }

    @Test
    fun editingOverwritesTheAd() {
        Host.reset(admin = true)
        Host.put("ADS/ad1", "companyRef" to Host.db.document(item), "companyName" to "Pizza", "companyLogo" to "https://x/logo.png",
            "title" to "Old", "image" to "https://x/img.png", "type" to 1, "link" to "https://old", "imageList" to listOf<String>(),
            "video" to "", "running" to false)
        // In edit mode the form is filled from the stored document, including the section that
        // matches its type.
        val a = screen("adsPath", "ADS/ad1")
        assertEquals("Old", a.v<EditText>(R.id.offerTitle).text.toString())
        assertEquals("https://old", a.v<EditText>(R.id.offerLink).text.toString())
        assertEquals(listOf(true, false, false), a.shown())
        a.v<EditText>(R.id.offerTitle).setText("New")
        a.v<EditText>(R.id.offerLink).setText("https://new")
        saveYes(a)
        val d = ads().getValue("ADS/ad1")
        // No new image was picked, so the stored image URL is kept while the title and link are
        // replaced.
        assertEquals(listOf("New", "https://new", "https://x/img.png"), listOf(d.title, d.link, d.image))
        assertEquals(Host.db.document(item), d.companyRef)
        // The edit writes back to ADS/ad1, so no second ad document appears.
        assertEquals(1, ads().size)
        assertTrue(a.isFinishing)
    }
}
