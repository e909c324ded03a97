package com.bralaNo.badrCity

import android.app.Dialog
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

@RunWith(RobolectricTestRunner::class)
class NewsTest {
    private fun news(id: String, title: String, day: String, image: String = "") = Host.put(
        "News/$id", "title" to title, "description" to "About $title", "image" to image, "timeStamp" to "$day Mar 2024 , 09:15:00 AM"
    )

    private fun newsList(): HomeScreen {
        val home = Host.home()
        Host.openDrawerItem(home, R.id.nav_news)
        return home
    }

    private fun rows(home: HomeScreen) = Host.rows(home.findViewById<RecyclerView>(R.id.newsRecyclerView))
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
        news("b", "New park", "12")
        news("c", "Market day", "07")
        val home = newsList()
        val rows = rows(home)
        assertEquals(listOf("New park", "Market day", "Water cut"), rows.map { Host.text(it, R.id.titleTv) })
        assertEquals("12 Mar 2024 , 09:15:00 AM", Host.text(rows[0], R.id.dateTv))
        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.editBtn).visibility)
        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.deleteBtn).visibility)

        rows[1].performClick()
        Host.idle()
        val view = Host.shown(home) as ViewNewsFragment
        val v = view.requireView()
        assertEquals("Market day", Host.text(v, R.id.title))
        assertEquals("About Market day", Host.text(v, R.id.description))
        assertEquals("07 Mar 2024 , 09:15:00 AM", Host.text(v, R.id.date))
        v.findViewById<View>(R.id.backBtn).performClick()
        Host.idle()
        assertTrue(Host.shown(home) is NewsFragment)
        assertEquals(3, rows(home).size)
    }

    @Test
    fun aboutShowsTheContactAboutText() {
        Host.reset()
        Host.sampleData()
        val home = Host.home()
        Host.openDrawerItem(home, R.id.nav_about)
        assertTrue(Host.shown(home) is AboutFragment)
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
        assertEquals("برجاء إختيار الصورة !", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        dialog.findViewById<View>(R.id.btnNewsImage_AddNewsDialog).performClick()
        Host.pick(home, "news.jpg")
        assertEquals(1, com.google.firebase.storage.FirebaseStorage.getInstance().paths().count { it.startsWith("News/") })

        dialog.findViewById<View>(R.id.btnAdd_AddNewsDialog).performClick()
        Host.idle()
        Host.yes()
        assertFalse(dialog.isShowing)
        val doc = stored().single { it["id"] != "old" }
        assertEquals("Road works", doc["title"])
        assertEquals("Closed on friday", doc["description"])
        assertTrue((doc["image"] as String).startsWith("https://"))
        assertTrue((doc["timeStamp"] as String).matches(Regex("\\d\\d \\w{3} \\d{4} , \\d\\d:\\d\\d:\\d\\d [AP]M")))
        assertEquals(listOf("Road works", "Old news").sorted(), rows(home).map { Host.text(it, R.id.titleTv) }.sorted())
    }

    @Test
    fun adminEditsAndDeletesNewsRow() {
        Host.reset(admin = true)
        news("n1", "Old title", "05", "https://example.com/n1.jpg")
        news("n2", "Other", "02")
        val home = newsList()
        val row = rows(home)[0]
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
        assertEquals("05 Mar 2024 , 09:15:00 AM", Host.text(first, R.id.dateTv))
        assertEquals(2, stored().size)

        first.findViewById<View>(R.id.deleteBtn).performClick()
        Host.idle()
        assertEquals(Host.string(R.string.delete_confirmation), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        Host.yes()
        assertEquals(listOf("Other"), rows(home).map { Host.text(it, R.id.titleTv) })
        assertEquals(listOf("n2"), stored().map { it["id"] })
    }
}
