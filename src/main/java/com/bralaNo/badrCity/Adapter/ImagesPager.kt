/*
 * Feeds a ViewPager one zoomable PhotoView page for each image URL string in itemMenu, loading
 * each image through the shared Operations helper. Pages are created in instantiateItem and
 * removed in destroyItem. The page view itself serves as the key object, so isViewFromObject only
 * compares identity.
 */
package com.bralaNo.badrCity.Adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.bralaNo.badrCity.Class.Operations
import com.bralaNo.badrCity.R
import com.github.chrisbanes.photoview.PhotoView

class ImagesPager(private val activity: Activity, private val itemMenu: List<String>) : PagerAdapter() {

    private val operations = Operations.instance

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Inflated with no parent, so the view is attached only by the addView call below.
        val view = LayoutInflater.from(activity).inflate(R.layout.menu_item, null)
        val mImageView: PhotoView = view.findViewById(R.id.menuImage)

        operations.setImageStringUrlInImageView(getItemMenuAt(position), mImageView, activity)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        // Undoes the addView from instantiateItem, since the key object is that same inflated
        // view.
        container.removeView(view as View)
    }

    override fun getCount(): Int {
        return itemMenu.size
    }

    private fun getItemMenuAt(position: Int): String {
        return itemMenu[position]
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return `object` === view
    }
}
