/*
 * Shows one advertisement passed in through the fragment arguments: the company logo, name and
 * title, and then either an image carousel or a looping video. When the view is created,
 * initialize reads the arguments, displayAdsData fills the layout, and toolbarSetUp wires the back
 * arrow. The arguments decide both what is drawn and which fragment HomeScreen.showFragment
 * returns to on back. Tapping the company name opens a BottomSheetViewItemData with the same ad.
 */
package com.bralaNo.badrCity.View.Fragment

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.bralaNo.badrCity.Adapter.ImagesPager
import com.bralaNo.badrCity.Class.App
import com.bralaNo.badrCity.Class.Operations
import com.bralaNo.badrCity.Model.ADS
import com.bralaNo.badrCity.Model.ADSType
import com.bralaNo.badrCity.R
import com.bralaNo.badrCity.View.Activity.HomeScreen
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import de.hdodenhof.circleimageview.CircleImageView
import me.relex.circleindicator.CircleIndicator

class ADSDataFragment : Fragment() {

    companion object {
        /**
         * A single reusable fragment object whose getter is synchronized, so reads of the property
         * lock on the companion.
         */
        @get:Synchronized
        var instance = ADSDataFragment()
    }

    private val app = App.instance
    private val operations = Operations.instance
    /**
     * Set in onAttach and later used to load the logo, so displayAdsData must only run while the
     * fragment is attached.
     */
    private lateinit var mContext: Context
    private lateinit var v: View
    private lateinit var homeScreen: HomeScreen
    private lateinit var ads: ADS
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    private lateinit var adsCollection: CollectionReference
    private lateinit var offerImagesViewPager: ViewPager
    private lateinit var offerImagesPager: ImagesPager
    private var ADS_VideoView: VideoView? = null
    /**
     * Defaults to true, so back returns to ADSDashboardFragment unless the arguments say
     * otherwise. It is only consulted when isNotification is false.
     */
    private var previousIsADSListFragment = true
    private var isNotification: Boolean = false
    private var adsPath: String? = null

    override fun onAttach(context: Context) {
        mContext = context
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.ads_data_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        v = view
        initialize()
    }

    private fun initialize() {
        // The hosting activity must be HomeScreen, or this cast throws.
        homeScreen = activity as HomeScreen
        adsCollection = db.collection("ADS")
        // With no arguments, nothing is filled in and the back arrow gets no icon or listener.
        if (arguments != null) {
            // getBoolean returns false when the key is absent, so a missing flag means the
            // fragment was not opened from a notification.
            isNotification = arguments?.getBoolean("isNotification")!!
            if (arguments?.getBoolean("isNotification")!!) {
                isNotification = arguments?.getBoolean("isNotification")!!
            } else {
                // Read only for non-notification opens, and falls back to true when the key is
                // missing.
                previousIsADSListFragment = arguments?.getBoolean("previousIsADSListFragment", true)!!
            }
            // The "ADS" key must hold a serialized ADS; a missing value or a different type makes
            // this cast throw.
            ads = (arguments?.getSerializable("ADS") as ADS)
            displayAdsData()
            toolbarSetUp()
        }
    }

    private fun toolbarSetUp() {
        val toolbar = v.findViewById<Toolbar>(R.id.myToolBar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        // Back goes to the main categories when opened from a notification, otherwise to the previous list
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isNotification) {
                    homeScreen.showFragment(MainCategoriesFragment.instance)
                } else {
                    val fragment =
                        if (previousIsADSListFragment) ADSDashboardFragment.instance else ItemsFragment.instance
                    homeScreen.showFragment(fragment)
                }
            }
        })
    }

    /**
     * The logo is always requested. The name and title are set only when non-blank after trimming,
     * so blank values leave the layout's own text, and a blank name is also not clickable.
     */
    private fun displayAdsData() {
        val companyLogo = ads.companyLogo
        val offerCompanyLogo = v.findViewById<CircleImageView>(R.id.offerCompanyLogo_adsLayout)
        operations.setImageStringUrlInCircleImageView(companyLogo, offerCompanyLogo, mContext)
        if (ads.companyName.trim().isNotEmpty()) {
            val offerCompanyName = v.findViewById<TextView>(R.id.offerCompanyName_adsLayout)
            offerCompanyName.text = ads.companyName.trim()
            offerCompanyName.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    openItemData()
                }
            })
        }
        if (ads.title.trim().isNotEmpty()) {
            val offerTitle = v.findViewById<TextView>(R.id.offerTitle_adsLayout)
            offerTitle.text = ads.title.trim()
        }
        // An Images-type ad shows the pager only if it has images, and any other type shows the
        // video only if the URL is non-empty. If neither holds, neither layout's visibility is
        // changed.
        when (ads.type) {
            ADSType.Images.id -> {
                if (!ads.imageList.isNullOrEmpty()) {
                    showViewPagerLayout(true)
                }
            } else -> {
                if (ads.video.isNotEmpty()) {
                    showViewPagerLayout(false)
                }
            }
        }
    }

    /**
     * Exactly one of the two layouts is made visible. INVISIBLE rather than GONE keeps the hidden
     * one's space. For example, false hides the pager and shows and starts the video.
     */
    private fun showViewPagerLayout(isViewPager: Boolean) {
        if (isViewPager) {
            v.findViewById<RelativeLayout>(R.id.viewPagerLayout).visibility = View.VISIBLE
            v.findViewById<RelativeLayout>(R.id.videoLayout).visibility = View.INVISIBLE
            displayViewPager()
        } else {
            v.findViewById<RelativeLayout>(R.id.viewPagerLayout).visibility = View.INVISIBLE
            v.findViewById<RelativeLayout>(R.id.videoLayout).visibility = View.VISIBLE
            displayVideo()
        }
    }

    /**
     * start is called right after the URI is set. Looping and the MediaController are applied
     * later, in the prepared callback, once the MediaPlayer exists.
     */
    private fun displayVideo() {
        val uri = Uri.parse(ads.video)
        val view = v.findViewById<VideoView>(R.id.ADS_VideoView)
        view.setVideoURI(uri)
        view.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(p0: MediaPlayer?) {
            }
        })
        view.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer?) {
                // With looping on, the video restarts when it ends instead of stopping.
                mp!!.isLooping = true
                view.setDrawingCacheEnabled(true)

                val controller = MediaController(activity as Context)
                controller.setAnchorView(view)
                view.setMediaController(controller)
                view.requestFocus()
            }
        })
        view.start()
        ADS_VideoView = view
    }

    private fun displayViewPager() {
        // The adapter is built from the ad's image list with HomeScreen as its context.
        offerImagesPager = ImagesPager(homeScreen, ads.imageList)
        offerImagesViewPager = v.findViewById<ViewPager>(R.id.offerImagesViewPager)
        offerImagesViewPager.adapter = offerImagesPager

        // The indicator is bound after the adapter is assigned, so its dots match the image count.
        v.findViewById<CircleIndicator>(R.id.offerImagesCircleIndicator)
            .setViewPager(offerImagesViewPager)
    }

    /**
     * The ad is passed under the key "ads". activity!! throws if the fragment is no longer
     * attached when the name is tapped.
     */
    private fun openItemData() {
        val bundle = Bundle()
        bundle.putSerializable("ads", ads)
        val bottomSheetViewItemData = BottomSheetViewItemData()
        bottomSheetViewItemData.arguments = bundle
        bottomSheetViewItemData.show(activity!!.supportFragmentManager, "BottomSheetViewItemData")
    }
}
