/*
 * Robolectric tests for the news list opened from the drawer, the single-news view, the about
 * page, and admin adding, editing and deleting news. Timestamps are built with NewsFragment's own
 * dateFormat, so the expected texts match what the screen shows. stored() reads the News
 * collection back through a success listener, which fills the list once Host.idle has run.
 */
package com.bralaNo.badrCity

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralaNo.badrCity.Model.News
import com.bralaNo.badrCity.View.Activity.HomeScreen
import com.bralaNo.badrCity.View.Fragment.AboutFragment
import com.bralaNo.badrCity.View.Fragment.NewsFragment
import com.bralaNo.badrCity.View.Fragment.ViewNewsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class NewsTest {
    /** A stamp as the app writes it, for 09:15 on that day. */
    private fun stamp(day: String, month: Int = 3, year: Int = 2024) =
        NewsFragment.instance.dateFormat.format(GregorianCalendar(year, month - 1, day.toInt(), 9, 15).time)

    /**
     * The description is always "About " plus the title, which the view and edit tests check
     * against.
     */
    private fun news(id: String, title: String, day: String, image: String = "", month: Int = 3, year: Int = 2024) = Host.put(
        "News/$id", "title" to title, "description" to "About $title", "image" to image, "timeStamp" to stamp(day, month, year)
    )

    private fun newsList(): HomeScreen {
        val home = Host.home()
        Host.openDrawerItem(home, R.id.nav_news)
        return home
    }

    private fun rows(home: HomeScreen) = Host.rows(home.findViewById<RecyclerView>(R.id.newsRecyclerView))
    /**
     * docs stays empty unless the success listener has run by the time Host.idle returns.
     */
    private fun stored(): List<Map<String, Any?>> {
        var docs: List<Map<String, Any?>> = emptyList()
        Host.db.collection("News").get().addOnSuccessListener { q ->
            docs = q.documents.map { it.toObject(News::class.java)!!.run { mapOf("id" to it.id, "title" to title, "description" to description, "image" to image, "timeStamp" to timeStamp) } }
        }
        Host.idle()
        return docs
    }

    @Test
    fun newsListNewestFirstAndRowOpensTheNews() {
        Host.reset()
        news("a", "Water cut", "03")
        news("b", "New park", "12", month = 2)
        news("c", "Market day", "07", month = 1, year = 2025)
        val home = newsList()
        val rows = rows(home)
        // Rows are ordered newest stamp first, not by insertion: c is a year later, then a, then
        // b, a month before a.
        assertEquals(listOf("Market day", "Water cut", "New park"), rows.map { Host.text(it, R.id.titleTv) })
        assertEquals(stamp("07", 1, 2025), Host.text(rows[0], R.id.dateTv))
        // Without admin, the edit and delete buttons are gone on every row.
        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.editBtn).visibility)
        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.deleteBtn).visibility)

        rows[0].performClick()
        Host.idle()
        val view = Host.shown(home) as ViewNewsFragment
        val v = view.requireView()
        assertEquals("Market day", Host.text(v, R.id.title))
        assertEquals("About Market day", Host.text(v, R.id.description))
        assertEquals(stamp("07", 1, 2025), Host.text(v, R.id.date))
        // Back returns to the list, which is rebuilt with all three rows.
        v.findViewById<View>(R.id.backBtn).performClick()
        Host.idle()
        assertTrue(Host.shown(home) is NewsFragment)
        assertEquals(3, rows(home).size)

        // A news document that is gone still leaves the back button working.
        home.showFragment(ViewNewsFragment.getInstance().apply { arguments = Bundle().apply { putString("newsId", "gone") } })
        Host.idle()
        Host.shown(home).requireView().findViewById<View>(R.id.backBtn).performClick()
        Host.idle()
        assertTrue(Host.shown(home) is NewsFragment)
    }

    @Test
    fun aboutShowsTheContactAboutText() {
        Host.reset()
        Host.sampleData()
        val home = Host.home()
        Host.openDrawerItem(home, R.id.nav_about)
        assertTrue(Host.shown(home) is AboutFragment)
        // The about text comes from Host.sampleData.
        assertEquals("About Badr City", Host.text(Host.shown(home)!!.requireView(), R.id.aboutDescription))
    }

    @Test
    fun adminAddsNewsWithPickedImage() {
        Host.reset(admin = true)
        news("old", "Old news", "01")
        val home = newsList()
        home.findViewById<View>(R.id.fab_addNewNews).performClick()
        Host.idle()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etNewsTitle_AddNewsDialog).setText("road works")
        dialog.findViewById<EditText>(R.id.etNewsDescription_AddNewsDialog).setText("closed on friday")
        dialog.findViewById<View>(R.id.btnAdd_AddNewsDialog).performClick()
        Host.idle()
        // Adding without an image shows the toast and keeps the dialog open.
        assertEquals("برجاء إختيار الصورة !", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.btnNewsImage_AddNewsDialog).performClick()
        // A lost pick closes the latest dialog and shows a toast starting with "Failed ".
        Host.pick(home, "news.jpg", lost = true)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed "))

        dialog.findViewById<View>(R.id.btnNewsImage_AddNewsDialog).performClick()
        Host.pick(home, "news.jpg")
        // Only the second, successful pick stores a file under News/.
        assertEquals(1, com.google.firebase.storage.FirebaseStorage.getInstance().paths().count { it.startsWith("News/") })

        dialog.findViewById<View>(R.id.btnAdd_AddNewsDialog).performClick()
        Host.idle()
        Host.yes()
        assertFalse(dialog.isShowing)
        val doc = stored().single { it["id"] != "old" }
        // Title and description are saved with their first letter upper-cased.
        assertEquals("Road works", doc["title"])
        assertEquals("Closed on friday", doc["description"])
        assertTrue((doc["image"] as String).startsWith("https://"))
        // The new stamp is written in the form digits/digits/digits , hh:mm:ss.
        assertTrue((doc["timeStamp"] as String).matches(Regex("\\d{4}/\\d\\d/\\d\\d , \\d\\d:\\d\\d:\\d\\d")))
        assertEquals(listOf("Road works", "Old news").sorted(), rows(home).map { Host.text(it, R.id.titleTv) }.sorted())
    }

    @Test
    fun adminEditsAndDeletesNewsRow() {
        Host.reset(admin = true)
        news("n1", "Old title", "05", "https://example.com/n1.jpg")
        news("n2", "Other", "02")
        val home = newsList()
        val row = rows(home)[0]
        // n1 comes first because day 05 is later than day 02, and admin sees its edit button.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.editBtn).visibility)
        row.findViewById<View>(R.id.editBtn).performClick()
        Host.idle()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        val title = dialog.findViewById<EditText>(R.id.etNewsTitle_AddNewsDialog)
        assertEquals("Old title", title.text.toString())
        assertEquals("About Old title", dialog.findViewById<EditText>(R.id.etNewsDescription_AddNewsDialog).text.toString())
        title.setText("New title")
        dialog.findViewById<View>(R.id.btnAdd_AddNewsDialog).performClick()
        Host.idle()
        Host.yes()
        val first = rows(home)[0]
        assertEquals("New title", Host.text(first, R.id.titleTv))
        // Editing keeps the original stamp rather than writing a new one, and no extra document is
        // added.
        assertEquals(stamp("05"), Host.text(first, R.id.dateTv))
        assertEquals(2, stored().size)

        first.findViewById<View>(R.id.deleteBtn).performClick()
        Host.idle()
        // Delete first asks with the delete_confirmation text; only Host.yes removes the row and
        // its document.
        assertEquals(Host.string(R.string.delete_confirmation), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        Host.yes()
        assertEquals(listOf("Other"), rows(home).map { Host.text(it, R.id.titleTv) })
        assertEquals(listOf("n2"), stored().map { it["id"] })
    }
}
