/*
 * Robolectric tests of the category browser and its admin editing. Main categories and their
 * SubCategories are seeded at Firestore paths. HomeScreen opens on the main list, and tapping a
 * row shows SubCategoriesFragment. Admins add or edit through a dialog: they fill the title and
 * prior, pick an image, and confirm with yes. The tests check the live list order and the stored
 * Category document. Both lists sort by prior in ascending order, and a new image is uploaded as
 * soon as it is picked.
 */
package com.bralaNo.badrCity

import android.app.Dialog
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.bralaNo.badrCity.Class.App
import com.bralaNo.badrCity.Model.Category
import com.bralaNo.badrCity.View.Activity.HomeScreen
import com.bralaNo.badrCity.View.Fragment.MainCategoriesFragment
import com.bralaNo.badrCity.View.Fragment.SubCategoriesFragment
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CategoriesTest {
    private val img = "https://example.com/c.png"

    /**
     * The main and sub category screens both use subCategoriesRecyclerView, so the shown
     * fragment's list is read either way.
     */
    private fun rows(home: HomeScreen) = Host.rows(Host.shown(home).requireView().findViewById<RecyclerView>(R.id.subCategoriesRecyclerView))
    private fun titles(home: HomeScreen) = rows(home).map { Host.text(it, R.id.titleTv) }
    private fun row(home: HomeScreen, title: String) = rows(home).first { Host.text(it, R.id.titleTv) == title }
    private fun field(d: Dialog, id: Int) = d.findViewById<EditText>(id)

    /**
     * Their priors are 5, 1 and 9, so the list shows Pharmacies, Restaurants, Car services.
     */
    private fun categories() {
        Host.put("Categories/food", "title" to "Restaurants", "prior" to 5, "image" to img)
        Host.put("Categories/health", "title" to "Pharmacies", "prior" to 1, "image" to img)
        Host.put("Categories/cars", "title" to "Car services", "prior" to 9, "image" to img)
    }

    private fun openSub(home: HomeScreen, title: String) {
        row(home, title).performClick()
        Host.idle()
    }

    private fun pickImage(home: HomeScreen, d: Dialog) {
        d.findViewById<View>(R.id.btnCategoryImage_AddCategoryDialog).performClick()
        Host.pick(home, "category.jpg")
    }

    /**
     * Tapping add opens a confirmation dialog, and yes in it performs the save.
     */
    private fun save(d: Dialog) {
        d.findViewById<View>(R.id.btnAdd_AddCategoryDialog).performClick()
        Host.idle()
        Host.yes()
    }

    /**
     * Returns null when the document does not exist, because toObject gives null for a missing
     * document.
     */
    private fun stored(path: String): Category? {
        var c: Category? = null
        Host.db.document(path).get().addOnSuccessListener { c = it.toObject(Category::class.java) }
        Host.idle()
        return c
    }

    private fun newDoc(collection: String, old: Set<String>): Category {
        var docs = listOf<com.google.firebase.firestore.DocumentSnapshot>()
        Host.db.collection(collection).get().addOnSuccessListener { docs = it.documents }
        Host.idle()
        return docs.single { it.id !in old }.toObject(Category::class.java)!!
    }

    @Test
    fun tappingCategoryShowsItsSubCategoriesByPriorWithTitleAndBackArrow() {
        Host.reset()
        categories()
        Host.put("Categories/food/SubCategories/pizza", "title" to "Pizza", "prior" to 2, "image" to "")
        Host.put("Categories/food/SubCategories/grill", "title" to "Grills", "prior" to 1, "image" to "")
        Host.put("Categories/cars/SubCategories/wash", "title" to "Car wash", "prior" to 0, "image" to "")
        val home = Host.home()
        assertEquals(listOf("Pharmacies", "Restaurants", "Car services"), titles(home))
        // The prior label is hidden for an ordinary user.
        assertEquals(View.GONE, rows(home)[0].findViewById<View>(R.id.priorTv).visibility)
        openSub(home, "Restaurants")
        // Opening a category stores its document id as the main part of App.reference.
        assertEquals("food", App.reference.main)
        val sub = Host.shown(home)
        assertTrue(sub is SubCategoriesFragment)
        // Grills (prior 1) comes before Pizza (prior 2), and the subcategory under cars is not
        // listed.
        assertEquals(listOf("Grills", "Pizza"), titles(home))
        val bar = sub.requireView().findViewById<Toolbar>(R.id.myToolBar)
        assertEquals("Restaurants", Host.text(bar, R.id.toolbar_title))
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is ImageButton }.performClick()
        Host.idle()
        assertTrue(Host.shown(home) is MainCategoriesFragment)
        // Going back rebuilds the main list with all three rows.
        assertEquals(3, rows(home).size)
    }

    @Test
    fun adminAddsMainCategoryWithUploadedImageIntoOpenListAfterTheMistakes() {
        Host.reset(admin = true)
        categories()
        val home = Host.home()
        home.findViewById<View>(R.id.fab_addNewMainCategory).performClick()
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<View>(R.id.btnAdd_AddCategoryDialog).performClick()
        // Add with an empty title only sets an error on the title field.
        assertNotNull(field(d, R.id.etCategoryTitle_AddCategoryDialog).error)
        field(d, R.id.etCategoryTitle_AddCategoryDialog).setText("bakeries")
        field(d, R.id.etCategoryPrior_AddCategoryDialog).setText("4")
        d.findViewById<View>(R.id.btnAdd_AddCategoryDialog).performClick()
        // With a title but no image, a toast is shown and the same dialog stays open.
        assertEquals("برجاء إختيار صورة القسم !", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getLatestDialog() === d)
        pickImage(home, d)
        // Picking uploads right away, before the save, as one file under Categories/.
        val file = FirebaseStorage.getInstance().paths().single()
        assertTrue(file.startsWith("Categories/"))
        save(d)
        assertFalse(d.isShowing)
        // "bakeries" is stored capitalized. Prior 4 places it between 1 and 5, and admins see
        // every prior label.
        assertEquals(listOf("Pharmacies", "Bakeries", "Restaurants", "Car services"), titles(home))
        assertEquals(listOf("1", "4", "5", "9"), rows(home).map { Host.text(it, R.id.priorTv) })
        val doc = newDoc("Categories", setOf("food", "health", "cars"))
        assertEquals(4, doc.prior)
        // The stored image is the upload's download URL, which carries the URL-encoded storage
        // path.
        assertTrue(doc.image.startsWith("https://") && doc.image.contains(Uri.encode(file)))
    }

    @Test
    fun adminEditMovesRowToItsNewPriorAndDeleteRemovesIt() {
        Host.reset(admin = true)
        categories()
        val home = Host.home()
        row(home, "Pharmacies").findViewById<View>(R.id.editBtn).performClick()
        Host.idle()
        val d = ShadowDialog.getLatestDialog()
        assertEquals("Pharmacies", field(d, R.id.etCategoryTitle_AddCategoryDialog).text.toString())
        // The edit dialog is pre-filled with the row's title and prior.
        assertEquals("1", field(d, R.id.etCategoryPrior_AddCategoryDialog).text.toString())
        field(d, R.id.etCategoryTitle_AddCategoryDialog).setText("drugstores")
        field(d, R.id.etCategoryPrior_AddCategoryDialog).setText("7")
        save(d)
        // Prior 7 moves the edited row between Restaurants (5) and Car services (9).
        assertEquals(listOf("Restaurants", "Drugstores", "Car services"), titles(home))
        assertEquals("7", Host.text(row(home, "Drugstores"), R.id.priorTv))
        // The edit updates the existing document id rather than creating a new one.
        assertEquals(7, stored("Categories/health")!!.prior)
        row(home, "Restaurants").findViewById<View>(R.id.deleteBtn).performClick()
        Host.idle()
        Host.yes()
        assertEquals(listOf("Drugstores", "Car services"), titles(home))
        assertNull(stored("Categories/food"))
    }

    @Test
    fun adminAddsSubCategoryWithImage() {
        Host.reset(admin = true)
        categories()
        Host.put("Categories/food/SubCategories/pizza", "title" to "Pizza", "prior" to 2, "image" to img)
        val home = Host.home()
        openSub(home, "Restaurants")
        Host.shown(home).requireView().findViewById<View>(R.id.fab_addNewSubCategory).performClick()
        val d = ShadowDialog.getLatestDialog()
        field(d, R.id.etCategoryTitle_AddCategoryDialog).setText("grills")
        field(d, R.id.etCategoryPrior_AddCategoryDialog).setText("1")
        pickImage(home, d)
        // A subcategory's image is uploaded under its parent category's SubCategories path.
        assertTrue(FirebaseStorage.getInstance().paths().single().startsWith("Categories/food/SubCategories/"))
        save(d)
        assertEquals(listOf("Grills", "Pizza"), titles(home))
        val doc = newDoc("Categories/food/SubCategories", setOf("pizza"))
        assertEquals(1, doc.prior)
        assertTrue(doc.image.startsWith("https://"))
    }

    @Test
    fun adminEditsSubCategoryInOpenList() {
        Host.reset(admin = true)
        categories()
        Host.put("Categories/food/SubCategories/pizza", "title" to "Pizza", "prior" to 2, "image" to img)
        Host.put("Categories/food/SubCategories/grill", "title" to "Grills", "prior" to 3, "image" to img)
        val home = Host.home()
        openSub(home, "Restaurants")
        row(home, "Grills").findViewById<View>(R.id.editBtn).performClick()
        Host.idle()
        val d = ShadowDialog.getLatestDialog()
        assertEquals("3", field(d, R.id.etCategoryPrior_AddCategoryDialog).text.toString())
        field(d, R.id.etCategoryTitle_AddCategoryDialog).setText("Shawarma")
        field(d, R.id.etCategoryPrior_AddCategoryDialog).setText("0")
        save(d)
        // Prior 0 moves the edited row ahead of Pizza (2), and the document keeps its grill id
        // under the new title.
        assertEquals(listOf("Shawarma", "Pizza"), titles(home))
        assertEquals("Shawarma", stored("Categories/food/SubCategories/grill")!!.title)
    }
}
