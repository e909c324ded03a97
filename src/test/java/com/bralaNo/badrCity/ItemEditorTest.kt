/*
 * Robolectric tests for the item editor (ItemDataScreen) and the edit and delete buttons on the
 * items list, run against the database that Host.db exposes. Each test calls Host.reset, seeds
 * documents with Host.put, and opens the screen through screen(). It then fills fields, taps
 * views, confirms dialogs with Host.yes, and reads stored documents back as Doc. Host.idle follows
 * every action before any assertion reads state. Both phone and menu lists end in an add cell, so
 * helpers drop or target the last row.
 */
package com.bralaNo.badrCity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.bralaNo.badrCity.Class.App
import com.bralaNo.badrCity.Model.ItemType
import com.bralaNo.badrCity.Model.Reference
import com.bralaNo.badrCity.View.Activity.ItemDataScreen
import com.google.firebase.firestore.GeoPoint
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ItemEditorTest {
    /**
     * Mutable holder whose properties all default to null, so toObject can map both item documents
     * and ADS documents into it; any field a document lacks stays null.
     */
    class Doc {
        var name: String? = null; var logo: String? = null; var service: String? = null; var location: String? = null
        var link: String? = null; var type: Int? = null; var geoPoint: GeoPoint? = null
        var menuList: List<String>? = null; var numberList: List<String>? = null
        var companyName: String? = null; var companyLogo: String? = null
    }

    /**
     * Collection under category food and subcategory fast, matching the Reference that screen()
     * sets, so what the editor writes is what saved() reads.
     */
    private val items = "Categories/food/SubCategories/fast/Items"

    /**
     * App.reference must be set before buildActivity, because setup() runs the activity's creation
     * straight away. Without an id the screen opens empty for a new item; with an id it is passed
     * as the itemId extra.
     */
    private fun screen(id: String? = null): ItemDataScreen {
        App.reference = Reference("food", "fast", "")
        val i = Intent(RuntimeEnvironment.getApplication(), ItemDataScreen::class.java)
        if (id != null) i.putExtra("itemId", id)
        return Robolectric.buildActivity(ItemDataScreen::class.java, i).setup().get().also { Host.idle() }
    }

    /**
     * The view type comes from the call site, for example v<EditText>(id) or a RecyclerView
     * parameter.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)
    private fun Activity.set(id: Int, s: String) = v<EditText>(id).setText(s)
    private fun Activity.tap(id: Int) { v<View>(id).performClick(); Host.idle() }

    private fun saveYes(a: Activity) { a.tap(R.id.saveBtn); Host.yes() }

    /**
     * dropLast(1) skips the trailing add cell; for example, numbers a, b and c give four rows, and
     * this returns only the first three texts.
     */
    private fun numbers(a: Activity) = Host.rows(a.v(R.id.phoneNumbersRV)).dropLast(1).map { Host.text(it, R.id.phoneNumber) }

    /**
     * Returns the dialog so a caller can check that it stayed open with an error, as in the
     * duplicate-number case.
     */
    private fun addPhone(a: Activity, n: String): Dialog {
        Host.rows(a.v(R.id.phoneNumbersRV)).last().performClick(); Host.idle()
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.phoneNumber_Dialog).setText(n)
        d.findViewById<View>(R.id.btnSave_Dialog).performClick(); Host.idle()
        return d
    }

    /**
     * The !! calls make a missing document fail the test with a NullPointerException instead of
     * returning nulls.
     */
    private fun doc(path: String): Doc {
        val t = Host.db.document(path).get(); Host.idle()
        return t.result!!.toObject(Doc::class.java)!!
    }

    private fun saved(): List<Doc> {
        val t = Host.db.collection(items).get(); Host.idle()
        return t.result!!.map { it.toObject(Doc::class.java)!! }
    }

    /**
     * Seeds item i1 with type 1, three menu URLs and numbers a, b and c; the edit and drag tests
     * rely on these exact orders.
     */
    private fun putItem() {
        Host.put("$items/i1", "name" to "Old", "logo" to "https://x/logo.png", "service" to "Food", "location" to "Here",
            "link" to "", "type" to 1, "geoPoint" to GeoPoint(0.0, 0.0),
            "menuList" to listOf("https://x/m1", "https://x/m2", "https://x/m3"), "numberList" to listOf("a", "b", "c"))
    }

    @Test
    fun newItemIsSavedWithEveryField() {
        Host.reset(admin = true)
        val a = screen()
        a.tap(R.id.logoIV); Host.pick(a, "logo")
        a.set(R.id.nameET, "pizza hut"); a.set(R.id.serviceET, "Pizza"); a.set(R.id.locationET, "Main st")
        a.set(R.id.geoLatitudeET, "30.5"); a.set(R.id.geoLongitudeET, "31.25"); a.set(R.id.facebookLinkET, "https://fb.com/p")
        // Tapping the add cell and picking one image leaves two rows: the image and the add cell.
        Host.rows(a.v(R.id.menuRV)).last().performClick(); Host.idle(); Host.pick(a, "menu")
        assertEquals(2, Host.rows(a.v(R.id.menuRV)).size)
        addPhone(a, "0100"); addPhone(a, "0200")
        assertEquals(listOf("0100", "0200"), numbers(a))
        a.v<RadioGroup>(R.id.typeRG).check(R.id.best2TypeRB)
        saveYes(a)
        val d = saved().single()
        // The typed name starts lower-case but is expected stored with its first letter
        // upper-cased; the other fields were typed already capitalised.
        assertEquals(listOf("Pizza hut", "Pizza", "Main st", "https://fb.com/p"), listOf(d.name, d.service, d.location, d.link))
        assertEquals(GeoPoint(30.5, 31.25), d.geoPoint)
        assertEquals(ItemType.Best2.id, d.type)
        assertEquals(listOf("0100", "0200"), d.numberList)
        // The logo and menu values are expected to be https URLs containing "Logo" and "Menu", not
        // the picked names "logo" and "menu".
        assertTrue(d.logo!!.startsWith("https://") && d.logo!!.contains("Logo"))
        assertTrue(d.menuList!!.single().startsWith("https://") && d.menuList!![0].contains("Menu"))
        assertTrue(a.isFinishing)
    }

    @Test
    fun mistakesAreRefused() {
        Host.reset(admin = true)
        val a = screen()
        a.set(R.id.nameET, "x"); a.set(R.id.serviceET, "y")
        // With no logo picked, save stops at the toast before the coordinates are checked.
        a.tap(R.id.saveBtn)
        assertEquals("برجاء إختيار اللوجو !", ShadowToast.getTextOfLatestToast())
        a.tap(R.id.logoIV); Host.pick(a, "logo")
        // A latitude without a longitude puts the error on the longitude field; the next step
        // checks the reverse.
        a.set(R.id.geoLatitudeET, "30"); a.tap(R.id.saveBtn)
        assertNotNull(a.v<EditText>(R.id.geoLongitudeET).error)
        a.set(R.id.geoLatitudeET, ""); a.set(R.id.geoLongitudeET, "31"); a.tap(R.id.saveBtn)
        assertNotNull(a.v<EditText>(R.id.geoLatitudeET).error)
        // "." is not a number, so the coordinates message replaces the plain required error.
        a.set(R.id.geoLatitudeET, "."); a.tap(R.id.saveBtn)
        assertEquals("برجاء إدخال إحداثيات صحيحة !", a.v<EditText>(R.id.geoLatitudeET).error)
        // None of the refused saves above got as far as the confirmation dialog.
        assertFalse(ShadowDialog.getLatestDialog() is AlertDialog)
        addPhone(a, "0100")
        // Adding the same number twice keeps the dialog open with an error and leaves the list at
        // one entry.
        val d = addPhone(a, "0100")
        assertTrue(d.isShowing)
        assertEquals("موجود بالفعل !", d.findViewById<EditText>(R.id.phoneNumber_Dialog).error)
        assertEquals(listOf("0100"), numbers(a))
        assertTrue(saved().isEmpty())
    }

    @Test
    fun editingRewritesTheItemAndItsAds() {
        Host.reset(admin = true)
        putItem()
        // ad1 points at i1 and ad2 at i2, so only ad1 is expected to pick up the edited name and
        // logo.
        Host.put("ADS/ad1", "companyRef" to Host.db.document("$items/i1"), "companyName" to "Old", "companyLogo" to "")
        Host.put("ADS/ad2", "companyRef" to Host.db.document("$items/i2"), "companyName" to "Other", "companyLogo" to "")
        val a = screen("i1")
        assertEquals("Old", a.v<EditText>(R.id.nameET).text.toString())
        assertEquals(listOf("a", "b", "c"), numbers(a))
        // Edit opens the dialog prefilled with "a"; saving asks for confirmation, which Host.yes
        // answers. Deleting row 1 ("b") then gives z, c.
        Host.rows(a.v(R.id.phoneNumbersRV))[0].findViewById<View>(R.id.edit).performClick(); Host.idle()
        val d = ShadowDialog.getLatestDialog()
        assertEquals("a", d.findViewById<EditText>(R.id.phoneNumber_Dialog).text.toString())
        d.findViewById<EditText>(R.id.phoneNumber_Dialog).setText("z")
        d.findViewById<View>(R.id.btnSave_Dialog).performClick(); Host.idle(); Host.yes()
        Host.rows(a.v(R.id.phoneNumbersRV))[1].findViewById<View>(R.id.delete).performClick(); Host.idle(); Host.yes()
        assertEquals(listOf("z", "c"), numbers(a))
        Host.rows(a.v(R.id.menuRV))[0].findViewById<View>(R.id.deleteMenuImage).performClick(); Host.idle(); Host.yes()
        // Deleting the first of three menu images leaves two images plus the add cell.
        assertEquals(3, Host.rows(a.v(R.id.menuRV)).size)
        a.set(R.id.nameET, "New name")
        saveYes(a)
        val i = doc("$items/i1")
        // No new logo was picked, so the stored logo URL is kept unchanged.
        assertEquals(listOf("New name", "https://x/logo.png"), listOf(i.name, i.logo))
        assertEquals(listOf("z", "c"), i.numberList)
        assertEquals(listOf("https://x/m2", "https://x/m3"), i.menuList)
        val ad = doc("ADS/ad1")
        assertEquals(listOf("New name", "https://x/logo.png"), listOf(ad.companyName, ad.companyLogo))
        assertEquals("Other", doc("ADS/ad2").companyName)
        assertTrue(a.isFinishing)
    }

    /**
     * ItemTouchHelper attaches itself as an item decoration, so it is found there; single fails if
     * there is not exactly one. Its callback is private, so reflection reads the mCallback field.
     */
    private fun callback(rv: RecyclerView): ItemTouchHelper.Callback {
        val h = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.single { it is ItemTouchHelper }
        return ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(h) as ItemTouchHelper.Callback
    }

    /**
     * Host.rows runs before the lookup; !! fails when no holder is bound at that adapter position.
     */
    private fun vh(rv: RecyclerView, p: Int) = Host.rows(rv).let { rv.findViewHolderForAdapterPosition(p)!! }

    /**
     * Calls onMove directly, as a drag would; the Boolean result tells whether the callback
     * accepted the move.
     */
    private fun move(rv: RecyclerView, from: Int, to: Int) = callback(rv).onMove(rv, vh(rv, from), vh(rv, to)).also { Host.idle() }

    private fun swipe(rv: RecyclerView, p: Int) { callback(rv).onSwiped(vh(rv, p), ItemTouchHelper.START); Host.idle() }

    /**
     * Zero means the row can be neither dragged nor swiped.
     */
    private fun flags(rv: RecyclerView, p: Int) = callback(rv).getMovementFlags(rv, vh(rv, p))

    @Test
    fun dragAndSwipeKeepTheAddCellLast() {
        Host.reset(admin = true)
        putItem()
        val a = screen("i1")
        val phones = a.v<RecyclerView>(R.id.phoneNumbersRV)
        // Position 3 is the add cell after a, b and c, so it gets no movement flags.
        assertEquals(0, flags(phones, 3))
        assertTrue(flags(phones, 0) != 0)
        assertTrue(move(phones, 0, 2))
        assertEquals(listOf("b", "c", "a"), numbers(a))
        // Any move into or out of the add cell is refused, which keeps it last.
        assertFalse(move(phones, 2, 3) || move(phones, 3, 0))
        swipe(phones, 3)
        assertEquals(listOf("b", "c", "a"), numbers(a))
        // Swiping removes a row with no confirmation: b, c, a loses b to give c, a. Swiping the
        // add cell above changed nothing.
        swipe(phones, 0)
        assertEquals(listOf("c", "a"), numbers(a))
        val menu = a.v<RecyclerView>(R.id.menuRV)
        assertEquals(0, flags(menu, 3))
        assertTrue(flags(menu, 0) != 0)
        // Moving 2 to 0 turns m1, m2, m3 into m3, m1, m2, and swiping row 1 then removes m1,
        // giving the saved m3, m2.
        assertTrue(move(menu, 2, 0))
        assertFalse(move(menu, 0, 3) || move(menu, 3, 1))
        swipe(menu, 3)
        swipe(menu, 1)
        assertEquals(3, Host.rows(menu).size)
        saveYes(a)
        val i = doc("$items/i1")
        assertEquals(listOf("c", "a"), i.numberList)
        assertEquals(listOf("https://x/m3", "https://x/m2"), i.menuList)
    }

    @Test
    fun deleteAfterDragRemovesTheTappedNumber() {
        Host.reset(admin = true)
        putItem()
        val a = screen("i1")
        val phones = a.v<RecyclerView>(R.id.phoneNumbersRV)
        // After the drag the rows read b, c, a, so row 2 holds "a"; the delete must act on the
        // moved position, not the original one.
        move(phones, 0, 2)
        Host.rows(phones)[2].findViewById<View>(R.id.delete).performClick(); Host.idle(); Host.yes()
        assertEquals(listOf("b", "c"), numbers(a))
    }

    @Test
    fun itemsListEditOpensTheEditorAndDeleteAsks() {
        Host.reset(admin = true)
        Host.put("Categories/food", "title" to "Food", "prior" to 1, "image" to "")
        Host.put("Categories/food/SubCategories/fast", "title" to "Fast", "prior" to 1, "image" to "")
        putItem()
        val home = Host.home()
        // The first tap picks the food category, and the second picks fast from the subcategories
        // that the same list then shows.
        repeat(2) { Host.rows(home.v(R.id.subCategoriesRecyclerView))[0].performClick(); Host.idle() }
        val row = Host.rows(home.v(R.id.itemsRecyclerView)).single()
        row.findViewById<View>(R.id.editBtn).performClick()
        // Edit starts the editor with the row's document id as the itemId extra.
        assertEquals("i1", shadowOf(home).nextStartedActivity.getStringExtra("itemId"))
        row.findViewById<View>(R.id.deleteBtn).performClick(); Host.idle(); Host.yes()
        assertTrue(saved().isEmpty())
        assertTrue(Host.rows(home.v(R.id.itemsRecyclerView)).isEmpty())
    }
}
