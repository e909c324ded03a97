/*
 * Shows a live Firestore list of the items under the category and subcategory held in
 * App.reference, with a search box, one advertisement banner and admin-only controls. onCreateView
 * inflates the layout and runs initialize, which builds the collection references, wires the
 * search box and toolbar, sets up the list and then loads the banner; onStart and onStop switch
 * the adapter's listening on and off. A search stores the term in the shared App.searchText and
 * swaps in a fresh ItemsFragment, whose itemQuery reads that value and whose recyclerViewSetUp
 * then clears it. ads and adsPath are filled only when the banner query returns a running ad, so
 * the banner's click and push handlers depend on that load.
 */
package com.bralaNo.badrCity.View.Fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bralaNo.badrCity.Adapter.ItemsAdapter
import com.bralaNo.badrCity.Class.App
import com.bralaNo.badrCity.Class.Connection
import com.bralaNo.badrCity.Class.NotificationSender
import com.bralaNo.badrCity.Class.Operations
import com.bralaNo.badrCity.Model.ADS
import com.bralaNo.badrCity.Model.ADSType
import com.bralaNo.badrCity.Model.AccountType
import com.bralaNo.badrCity.Model.Item
import com.bralaNo.badrCity.Model.NotificationBody
import com.bralaNo.badrCity.Model.NotificationType
import com.bralaNo.badrCity.R
import com.bralaNo.badrCity.View.Activity.EditAdsDataScreen
import com.bralaNo.badrCity.View.Activity.HomeScreen
import com.bralaNo.badrCity.View.Activity.ItemDataScreen
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

class ItemsFragment : Fragment() {
    private val operations = Operations.instance
    private val connection = Connection.instance
    private val db = FirebaseFirestore.getInstance()
    private lateinit var mContext: Context
    private lateinit var itemsCollection: CollectionReference
    private lateinit var adsCollection: CollectionReference
    private lateinit var itemsAdapter: ItemsAdapter
    private lateinit var homeScreen: HomeScreen
    private lateinit var itemsFragmentView: View
    private lateinit var searchET: EditText
    lateinit var ads: ADS
    private lateinit var adsPortionLayout: View
    private lateinit var adsViewLayout: View
    private lateinit var adsHereLayout: View
    lateinit var adsPath: String


    /**
     * A single shared instance is created eagerly and its getter is synchronized; the search code
     * swaps in new ItemsFragment objects rather than this instance.
     */
    companion object {
        @get:Synchronized
        var instance = ItemsFragment()
    }

    /**
     * mContext is kept for the adapter, image loading and dialogs, so the fragment must be
     * attached before onCreateView runs.
     */
    override fun onAttach(context: Context) {
        mContext = context
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        itemsFragmentView = inflater.inflate(R.layout.items_fragment, container, false)
        initialize()
        return itemsFragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Order matters: itemsCollection must be set before recyclerViewSetUp calls itemQuery, and
     * adsCollection before displayADS queries it. The hosting activity must be a HomeScreen, or
     * the cast throws.
     */
    private fun initialize() {
        searchET = itemsFragmentView.findViewById(R.id.searchEditText)
        homeScreen = activity as HomeScreen
        homeScreen.supportActionBar!!.hide()
        hideKeyboard(homeScreen)
        toolbarSetUp()
        if (App.accountType == AccountType.Admin) showAdminView()
        // The path is Categories/{main}/SubCategories/{sub}/Items, taken from the shared
        // App.reference.
        itemsCollection = db.collection("Categories")
            .document(App.reference.main)
            .collection("SubCategories")
            .document(App.reference.sub)
            .collection("Items")
        adsCollection = db.collection("ADS")

        // A search only runs when isEditTextValid accepts the box. It replaces the whole fragment
        // so that the new instance builds its query from App.searchText.
        itemsFragmentView.findViewById<ImageView>(R.id.searchBtn).setOnClickListener {
            if (operations.isEditTextValid(searchET)) {
                App.searchText = operations.getEditTextString(searchET)
                homeScreen.supportFragmentManager.beginTransaction()
                    .replace(R.id.nav_host_fragment, ItemsFragment())
                    .commit()
            }
        }
        // Emptying the box clears the term and reloads the unfiltered list. When itemQuery refills
        // the box with a non-empty term, this listener fires but does not reload, so no loop
        // arises.
        searchET.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    App.searchText = ""
                    homeScreen.supportFragmentManager.beginTransaction()
                        .replace(R.id.nav_host_fragment, ItemsFragment())
                        .commit()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        recyclerViewSetUp()
        displayADS()
    }

    private fun displayADS() {
        adsPortionLayout = itemsFragmentView.findViewById(R.id.adsPortionLayout)
        adsViewLayout = adsPortionLayout.findViewById(R.id.adsViewLayout)
        adsHereLayout = adsPortionLayout.findViewById(R.id.adsHereLayout)
        fetchADSData()
    }

    /**
     * Only ads with running == true are fetched, and when several match only documents[0] is
     * shown.
     */
    private fun fetchADSData() {
        adsCollection.whereEqualTo("running", true).get()
            .addOnSuccessListener { queryDocumentSnapshots ->
                if (queryDocumentSnapshots != null && !queryDocumentSnapshots.isEmpty) {
                    ads = queryDocumentSnapshots.documents[0].toObject(ADS::class.java)!!
                    adsPath = queryDocumentSnapshots.documents[0].reference.path
                    showADS(true)
                    displayADSData()
                    adsViewLayout.setOnClickListener {
                        // Link ads open their URL only when it is non-empty, and Images or Video
                        // ads open the detail fragment. Any other type does nothing on click.
                        if (ads.type == ADSType.Link.id && ads.link.isNotEmpty()) connection.openLink((activity as HomeScreen), ads.link)
                        else if (ads.type == ADSType.Images.id || ads.type == ADSType.Video.id) openADSDataScreen(ads)
                    }
                } else {
                    showADS(false)
                    adsHereLayout.setOnClickListener {
                        // The placeholder opens the contact_us link, and does nothing when
                        // App.contactInfo or that field is null.
                        App.contactInfo?.contact_us?.let { it1 -> connection.openLink(activity as HomeScreen, it1) }
                    }
                }
            }
    }

    /**
     * Reuses the shared ADSDataFragment.instance and replaces its arguments, passing the ad as a
     * Serializable along with false under previousIsADSListFragment.
     */
    private fun openADSDataScreen(ads: ADS) {
        val args = Bundle()
        args.putBoolean("previousIsADSListFragment", false)
        args.putSerializable(
            "ADS",
            ads
        )
        val fragment = ADSDataFragment.instance
        fragment.arguments = args
        homeScreen.showFragment(fragment)
    }

    /**
     * Exactly one of the two layouts is visible: the real banner when true, the placeholder when
     * false.
     */
    private fun showADS(ok: Boolean) {
        if (ok) {
            adsViewLayout.visibility = View.VISIBLE
            adsHereLayout.visibility = View.GONE
        } else {
            adsViewLayout.visibility = View.GONE
            adsHereLayout.visibility = View.VISIBLE
        }
    }

    private fun displayADSData() {
        operations.setImageStringUrlInCircleImageView(
            ads.companyLogo, adsViewLayout.findViewById(R.id.companyLogo_adsLayout), mContext
        )
        // The name and title are written only when they are non-blank after trimming; otherwise
        // the layout's own text remains.
        if (ads.companyName.trim().isNotEmpty()) (adsViewLayout.findViewById(R.id.companyName_adsLayout) as TextView).text =
            ads.companyName.trim()
        if (ads.title.trim().isNotEmpty()) (adsViewLayout.findViewById(R.id.title_adsLayout) as TextView).text =
            ads.title.trim()
        operations.setImageStringUrlInImageView(
            ads.image, (adsViewLayout.findViewById(R.id.image_adsLayout) as ImageView), mContext
        )
        // Only admins see the push icon, and it is wired here, after ads and adsPath are set.
        if (App.accountType == AccountType.Admin) {
            (adsViewLayout.findViewById<ImageView>(R.id.pushNotification_adsLayout)).run {
                visibility = View.VISIBLE
                setOnClickListener {
                    pushAdsNotification()
                }
            }
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside. Only Yes sends a notification: it builds
     * an Ads-type body from the banner's fields plus adsPath, which identifies the ad document. No
     * just closes the dialog.
     */
    private fun pushAdsNotification() {
        AlertDialog.Builder(mContext).run {
            setTitle(context.getString(R.string.push_notification))
            setMessage(context.getString(R.string.push_notification_confirmation))
            setPositiveButton(context.getString(R.string.yes)) { di, _ ->
                val body = NotificationBody(
                    NotificationType.Ads.id,
                    ads.companyName,
                    ads.title,
                    ads.companyLogo,
                    ads.image,
                    adsPath
                )
                NotificationSender(body, mContext).createNotification()
                di.dismiss()
            }
            setNegativeButton(context.getString(R.string.no)) { _, _ -> }
            setIcon(android.R.drawable.ic_dialog_alert)
            setCancelable(false)
            show()
        }
    }

    /**
     * Back clears the shared search term and the box before showing the shared
     * SubCategoriesFragment.
     */
    private fun toolbarSetUp() {
        itemsFragmentView.findViewById<Toolbar>(R.id.myToolBar).run {
            setNavigationIcon(R.drawable.ic_arrow_back)
            setNavigationOnClickListener {
                App.searchText = ""
                searchET.setText(App.searchText)
                homeScreen.showFragment(SubCategoriesFragment.instance)
            }
        }
    }

    /**
     * The admin button opens ItemDataScreen with no itemId extra, unlike onEditClick, which passes
     * one.
     */
    private fun showAdminView() {
        itemsFragmentView.findViewById<FloatingActionButton>(R.id.fab_addNewItem).run {
            visibility = View.VISIBLE
            setOnClickListener {
                startActivity(
                    Intent(
                        activity, ItemDataScreen::class.java
                    )
                )
            }
        }
    }

    private fun itemQuery(): Query {
        var query: Query
        App.searchText.run {
            query = if (this.isEmpty()) itemsCollection.orderBy("type", Query.Direction.DESCENDING)
            else {
                // Puts the term back into the new fragment's box so the user still sees what was
                // searched.
                searchET.setText(App.searchText)
                itemsCollection.orderBy("name", Query.Direction.ASCENDING)
                    .startAt(App.searchText.capitalize()).endAt(App.searchText.capitalize() + "\uf8ff")
            }
        }
        return query
    }

    /**
     * The adapter is built on a Firestore query, so rows appear and update only while it is
     * listening, between onStart and onStop.
     */
    private fun recyclerViewSetUp() {
        val query: Query = itemQuery()
        val options = FirestoreRecyclerOptions.Builder<Item>().setQuery(query, Item::class.java).build()
        itemsAdapter = ItemsAdapter(mContext, options)
        itemsAdapter.notifyDataSetChanged()
        // Each handler takes the clicked row's DocumentSnapshot. Opening an item passes its
        // document id to a bottom sheet, and editing passes the same id to ItemDataScreen.
        itemsAdapter.setOnItemClickListener(object : ItemsAdapter.OnItemClickListener {
            override fun onItemClick(documentSnapshot: DocumentSnapshot?, position: Int) {
                val item: Item? = documentSnapshot?.toObject(Item::class.java)
                val itemId = documentSnapshot!!.id
                val bundle = Bundle()
                bundle.putString("itemId", itemId)
                val bottomSheetViewItemData = BottomSheetViewItemData()
                bottomSheetViewItemData.arguments = bundle
                bottomSheetViewItemData.show(
                    activity!!.supportFragmentManager,
                    "BottomSheetViewItemData"
                )
            }

            override fun onEditClick(documentSnapshot: DocumentSnapshot?, position: Int) {
                val item: Item? = documentSnapshot?.toObject(Item::class.java)
                startActivity(
                    Intent(activity, ItemDataScreen::class.java)
                        .putExtra("itemId", documentSnapshot!!.id)
                )
            }

            // Only the first number is dialed; nothing happens when numberList is null or empty.
            override fun onCallClick(documentSnapshot: DocumentSnapshot?, position: Int) {
                val item: Item? = documentSnapshot?.toObject(Item::class.java)
                val numbers = item!!.numberList
                numbers?.let {
                    if (numbers.size > 0) homeScreen.calling(numbers[0])
                }
            }

            // Passes the item's full document path rather than its id, so EditAdsDataScreen can
            // locate it directly.
            override fun onADSClick(documentSnapshot: DocumentSnapshot?, position: Int) {
                startActivity(
                    Intent(activity, EditAdsDataScreen::class.java)
                        .putExtra("itemPath", documentSnapshot!!.reference.path)
                )
            }
        })
        itemsFragmentView.findViewById<RecyclerView>(R.id.itemsRecyclerView).run {
            setHasFixedSize(true)
            isNestedScrollingEnabled = true
            layoutManager = LinearLayoutManager(mContext)
            adapter = itemsAdapter
            setItemViewCacheSize(10000)
        }
        // The term is cleared only after the query is built, so a later ItemsFragment starts
        // unfiltered unless a search sets the term again.
        App.searchText = ""
    }

    /**
     * itemsAdapter is assigned in onCreateView, which runs before onStart, so it is initialized
     * here.
     */
    override fun onStart() {
        super.onStart()
        itemsAdapter.startListening()
    }

    override fun onStop() {
        super.onStop()
        // Stopping here detaches the Firestore listener while the fragment is not visible.
        itemsAdapter.stopListening()
    }

    private fun hideKeyboard(activity: Activity) {
        val imm: InputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // With nothing focused, a throwaway View stands in so that a window token can still be
        // passed to the input manager.
        var view: View? = activity.currentFocus
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
