/*
 * Shows every ad document from the Firestore "ADS" collection in a live single-column list, with
 * running ads first, and lets the user stop or start an ad, push a notification about it, or open
 * it for editing. The host context is saved in onAttach, and the view in onViewCreated; initialize
 * then builds the query and adapter. onStart and onStop turn the adapter's live listener on and
 * off. Each item action first asks for confirmation in a dialog that cannot be cancelled, except
 * editing. Starting an ad also turns off every other ad.
 */
package com.bralaNo.badrCity.View.Fragment

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralaNo.badrCity.Adapter.AdsAdapter
import com.bralaNo.badrCity.Class.NotificationSender
import com.bralaNo.badrCity.Class.Operations
import com.bralaNo.badrCity.Model.ADS
import com.bralaNo.badrCity.Model.NotificationBody
import com.bralaNo.badrCity.Model.NotificationType
import com.bralaNo.badrCity.R
import com.bralaNo.badrCity.View.Activity.EditAdsDataScreen
import com.bralaNo.badrCity.View.Activity.HomeScreen
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.DocumentSnapshot

class ADSDashboardFragment : Fragment() {
    private val operations = Operations.instance
    private lateinit var homeScreen: HomeScreen
    private lateinit var v: View
    private lateinit var adsAdapter: AdsAdapter
    private lateinit var adsCollection: CollectionReference
    internal val db = FirebaseFirestore.getInstance()
    private lateinit var mContext: Context

    override fun onAttach(context: Context) {
        // Saved for building the adapter and dialogs; being lateinit, any use before onAttach
        // throws.
        mContext = context
        super.onAttach(context)
    }

    companion object {
        /**
         * The getter is synchronized; the instance is created once when the companion loads, but
         * the var lets callers replace it.
         */
        @get:Synchronized
        var instance: ADSDashboardFragment = ADSDashboardFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.ads_dashboard_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be assigned before initialize, because recyclerViewSetUp looks up the RecyclerView
        // through v.
        v = view
        initialize()
    }

    private fun initialize() {
        // Throws ClassCastException if this fragment is hosted by any activity other than
        // HomeScreen.
        homeScreen = activity as HomeScreen
        hideKeyboard(homeScreen)

        adsCollection = db.collection("ADS")
        recyclerViewSetUp()
    }

    private fun recyclerViewSetUp() {
        // Firestore orders false before true, so descending puts running ads on top; documents
        // without a "running" field are left out of an orderBy query.
        val query = adsCollection.orderBy("running", Query.Direction.DESCENDING)
        val options =
            FirestoreRecyclerOptions.Builder<ADS>().setQuery(query, ADS::class.java).build()
        adsAdapter = AdsAdapter(mContext,options)
        // No rows exist yet; data only arrives once startListening runs in onStart.
        adsAdapter.notifyDataSetChanged()

        adsAdapter.setOnItemClickListener(object : AdsAdapter.OnItemClickListener {
            override fun onChangeStatusClick(documentSnapshot: DocumentSnapshot?, position: Int) {
                // Both !! throw if the snapshot is null or cannot be mapped to ADS.
                val ads: ADS = documentSnapshot!!.toObject(ADS::class.java)!!
                // The dialog follows the current state: a running ad offers to stop (writes
                // false), a stopped one offers to start (writes true).
                if (ads.running) {
                    val builder = AlertDialog.Builder(mContext)
                    builder.setTitle(builder.context.getString(R.string.stopAds))
                    builder.setMessage(builder.context.getString(R.string.stopAds_confirmation))
                    // Only this document is written, and no completion listener is attached, so a
                    // failed update gives no feedback.
                    builder.setPositiveButton(builder.context.getString(R.string.yes)) { dialog, which ->
                        documentSnapshot.reference.update("running", false)
                        dialog.dismiss()
                    }

                    builder.setNegativeButton(builder.context.getString(R.string.no), null)

                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                    builder.setCancelable(false)

                    builder.show()
                } else {
                    val builder = AlertDialog.Builder(mContext)
                    builder.setTitle(builder.context.getString(R.string.playAds))
                    builder.setMessage(builder.context.getString(R.string.playAds_confirmation))
                    // Two steps that are not atomic: this ad is set true, then the whole
                    // collection is read and others set false. Until that finishes, two ads can be
                    // running; if the read fails, the others keep their state.
                    builder.setPositiveButton(builder.context.getString(R.string.yes)) { dialog, which ->
                        documentSnapshot.reference.update("running", true)
                        // Only one ad may run at a time: stop every other ad
                        db.collection("ADS").get()
                            .addOnCompleteListener(object : OnCompleteListener<QuerySnapshot> {
                                override fun onComplete(task: Task<QuerySnapshot>) {
                                    if (task.isSuccessful) {
                                        // The result is dereferenced only after isSuccessful, so
                                        // it is present here.
                                        for (document in task.result!!) {
                                            // Skips the ad just started so the loop does not turn
                                            // it back off.
                                            if (document.reference != documentSnapshot.reference)
                                                document.reference.update("running", false)
                                        }
                                    }
                                }
                            })
                        dialog.dismiss()
                    }

                    builder.setNegativeButton(builder.context.getString(R.string.no), null)

                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                    builder.setCancelable(false)

                    builder.show()
                }

            }

            override fun onPushNotificationClick(
                documentSnapshot: DocumentSnapshot?,
                position: Int
            ) {
                // The ad is mapped when clicked, so the notification carries the field values read
                // at that moment.
                val ads = documentSnapshot!!.toObject(ADS::class.java)!!

                val builder = AlertDialog.Builder(mContext)
                builder.setTitle(builder.context.getString(R.string.push_notification))
                builder.setMessage(builder.context.getString(R.string.push_notification_confirmation))
                // The body packs the Ads type id, company name, title, logo, image and the
                // document's path into one notification request.
                builder.setPositiveButton(builder.context.getString(R.string.yes)) { dialog, which ->
                    val body = NotificationBody( NotificationType.Ads.id
                        ,ads.companyName, ads.title, ads.companyLogo, ads.image, documentSnapshot.reference.path)
                    NotificationSender(body,mContext).createNotification()
                    dialog.dismiss()
                }

                // The empty listener means "no" only closes the dialog.
                builder.setNegativeButton(
                    builder.context.getString(R.string.no),
                    DialogInterface.OnClickListener { _, _ -> })

                builder.setIcon(android.R.drawable.ic_dialog_alert)
                builder.setCancelable(false)

                builder.show()
            }

            override fun onEditClick(documentSnapshot: DocumentSnapshot?, position: Int) {
                val intent = Intent(activity, EditAdsDataScreen::class.java)
                // The edit screen receives the ad only as its document path string under the
                // "adsPath" key.
                intent.putExtra("adsPath", documentSnapshot!!.reference.path)
                startActivity(intent)
            }

        })

        val recyclerView = v.findViewById<RecyclerView>(R.id.adsRecyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = true
        // A span count of 1 lays the grid out as a single vertical column.
        recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 1)
        recyclerView.adapter = adsAdapter
        // Keeps up to 10000 off-screen item views bound instead of recycling them.
        recyclerView.setItemViewCacheSize(10000)
    }

    private fun stopAdsList() {
        // Sets running to false on every document in the collection; a failed read changes
        // nothing.
        adsCollection.get()
            .addOnCompleteListener(object : OnCompleteListener<QuerySnapshot> {
                override fun onComplete(task: Task<QuerySnapshot>) {
                    if (task.isSuccessful) {
                        for (document in task.result!!) {
                            document.reference.update("running", false)
                        }
                    }
                }
            })
    }

    override fun onStart() {
        super.onStart()
        // onStart runs after onViewCreated, so adsAdapter is already initialized when listening
        // begins.
        adsAdapter.startListening()
    }

    override fun onStop() {
        super.onStop()
        // Stops the snapshot listener while the fragment is not visible; onStart resumes it.
        adsAdapter.stopListening()
    }

    private fun hideKeyboard(activity: Activity) {
        // Called from initialize so any keyboard left open from the previous screen closes when
        // the dashboard appears.
        val inputMethodManager =
            activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view = activity.currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(activity)
        }
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
