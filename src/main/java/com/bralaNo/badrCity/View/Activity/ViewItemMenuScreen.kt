/*
 * Shows one menu item loaded from Firestore, using the document path passed in the launching
 * intent. The document is fetched once, converted into an Item, and its name and logo are shown
 * when non-empty. Its menu image URLs are paged in a ViewPager with a circle indicator. Both the
 * close button and Back finish the activity.
 */
package com.bralaNo.badrCity.View.Activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.bralaNo.badrCity.Adapter.ImagesPager
import com.bralaNo.badrCity.Class.Operations
import com.bralaNo.badrCity.Model.Item
import com.bralaNo.badrCity.R
import com.google.firebase.firestore.FirebaseFirestore

import me.relex.circleindicator.CircleIndicator

class ViewItemMenuScreen : AppCompatActivity() {

    private val operations = Operations.instance

    private lateinit var item: Item

    private val db = FirebaseFirestore.getInstance()

    private var documentRef: String = ""

    private var documentPath: String = ""
    private var dataPath: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_item_menu_screen)

        initialize()
    }

    private fun initialize() {
        if(intent.hasExtra("documentPath"))
            documentPath = intent.getStringExtra("documentPath")!!


        onClick()
        getProductData()
    }

    private fun onClick() {
        findViewById<ImageView>(R.id.closeBtn).setOnClickListener { finish() }
    }



    private fun getProductData() {
        // Only a success listener is attached, so a failed or missing document leaves the screen
        // as inflated.
        db.document(documentPath)
                .get().addOnSuccessListener {
                    if (it.exists()) {
                        item = it.toObject(Item::class.java)!!
                        if (item.name.isNotEmpty()) findViewById<TextView>(R.id.nameTv).text = item.name
                        if (item.logo.isNotEmpty()) operations.setImageStringUrlInCircleImageView(item.logo, findViewById(R.id.logoIv), this)
                        // The menu is shown only when the list is non-empty and its first entry is
                        // not blank; later entries are not checked.
                        if (!item.menuList.isNullOrEmpty()) if ( item.menuList!![0].trim().isNotEmpty())  displayMenu(item.menuList!!)

                    }
                }
    }

    private fun displayMenu(menuList: List<String>) {
        val pagerAdapter = ImagesPager(this, menuList)
        findViewById<ViewPager>(R.id.viewPager).adapter = pagerAdapter
        // The indicator is bound to the same pager, so its dots follow the current page.
        findViewById<CircleIndicator>(R.id.circleIndicator).setViewPager(findViewById(R.id.viewPager))
    }

    override fun onBackPressed() {
        finish()
    }
}
