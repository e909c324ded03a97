/*
 * Loads one item document from Firestore into a bottom sheet and shows its logo, name, service,
 * location and action buttons. On each resume, initialize takes the document reference from a
 * serialized ADS argument's companyRef, or builds it from an itemId argument under the category
 * path in App.reference. getProductData then reads that document and passes it to showItemData,
 * which fills the view saved in onViewCreated. Any button whose data is missing is disabled and
 * dimmed to half alpha. The host activity must be a HomeScreen and arguments must be set, because
 * both are force-cast.
 */
package com.bralaNo.badrCity.View.Fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import com.bralaNo.badrCity.Class.App
import com.bralaNo.badrCity.Class.Connection
import com.bralaNo.badrCity.Class.Operations
import com.bralaNo.badrCity.Model.ADS
import com.bralaNo.badrCity.Model.Item
import com.bralaNo.badrCity.R
import com.bralaNo.badrCity.View.Activity.HomeScreen
import com.bralaNo.badrCity.View.Activity.ViewItemMenuScreen
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import de.hdodenhof.circleimageview.CircleImageView

class BottomSheetViewItemData : BottomSheetDialogFragment(){
    companion object{
        /**
         * Only the getter is synchronized, so reads of the shared instance lock on the companion
         * but assignments do not.
         */
        @get:Synchronized
        var instance=BottomSheetViewItemData()
    }

    private var itemId:String=""
    private val operations=Operations.instance
    private val connection=Connection.instance
    /**
     * These lateinit fields are set in onAttach, onViewCreated, initialize and the fetch callback,
     * and reading one before its step has run throws.
     */
    private lateinit var mContext:Context
    private lateinit var bottomSheetView:View
    private lateinit var item:Item
    private val db= FirebaseFirestore.getInstance()
    private lateinit var documentRef:DocumentReference
    private lateinit var documentPath:String
    private lateinit var homeScreen: HomeScreen
    private lateinit var ads:ADS

    override fun onAttach(context: Context) {
        this.mContext=context
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_view_item_data, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        bottomSheetView=view
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Runs on every resume, so coming back to the sheet fetches the document again and sets every
     * listener again.
     */
    override fun onResume() {
        initialize()
        super.onResume()
    }

    private fun initialize() {
        homeScreen= activity as HomeScreen
        // An ADS argument wins over itemId, and in that case itemId is never read.
        if(arguments!!.getSerializable("ads")!=null){
            ads=arguments!!.getSerializable("ads") as ADS
            documentRef=ads.companyRef
            getProductData()
        }else {
            // With no itemId the method returns before documentRef is set, so nothing is fetched
            // and the views keep their layout text.
            if(arguments!!.getString("itemId","").isNullOrEmpty())
                return
            itemId=arguments!!.getString("itemId","")
            documentRef=db.collection("Categories").document(App.reference.main).collection("SubCategories").document(App.reference.sub).collection("Items").document(itemId)
            getProductData()
        }
    }

    private fun getProductData() {
        // Only an existing document is shown, and no failure listener is attached, so a failed
        // read leaves the sheet unfilled.
        db.document(documentRef.path).get().addOnSuccessListener { document ->
            if (document.exists()) {
                documentPath = document.reference.path
                // The non-null assertion throws if the document cannot be mapped to Item.
                item = document.toObject(Item::class.java)!!
                showItemData()
            }
        }
    }

    private fun showItemData() {
        operations.setImageStringUrlInCircleImageView(item.logo,bottomSheetView.findViewById<CircleImageView>(R.id.itemLogo_view),mContext)
        // An empty field leaves that view's layout text unchanged.
        if(item.name.length>0){
            val name=bottomSheetView.findViewById<TextView>(R.id.itemName_view)
            name.text=item.name
        }
        if(item.service.length>0){
            val service=bottomSheetView.findViewById<TextView>(R.id.itemService_view)
            service.text=item.service
        }
        if(item.location.length>0){
            // This is the same view as locationBtn below, so the location text becomes the button
            // label.
            val location=bottomSheetView.findViewById<TextView>(R.id.locationBtn)
            location.text=item.location
        }

        val locationBtn=bottomSheetView.findViewById<TextView>(R.id.locationBtn)
        // The map click is wired only when geoPoint is non-null and both coordinates are nonzero.
        // For example, latitude 30.1 with longitude 0.0 disables the button.
        if(item.geoPoint != null)
            if(item.geoPoint.latitude != 0.0)
                if(item.geoPoint.longitude != 0.0)
                    locationBtn.setOnClickListener { connection.openLocationOnGoogleMap(item.geoPoint, homeScreen) }
                else {
                    locationBtn.isEnabled=false
                    locationBtn.alpha=0.5F
                }
            else {
                locationBtn.isEnabled=false
                locationBtn.alpha=0.5F
            }
        else {
            locationBtn.isEnabled=false
            locationBtn.alpha=0.5F
        }

        // The view with the facebookBtn id opens item.link, whatever that link is.
        val VisitBtn=bottomSheetView.findViewById<TextView>(R.id.facebookBtn)
        if(item.link.isEmpty()){
            VisitBtn.isEnabled=false
            VisitBtn.alpha=0.5F
        }else
            VisitBtn.setOnClickListener {  connection.openLink(homeScreen,item.link) }

        val shareBtn=bottomSheetView.findViewById<TextView>(R.id.shareBtn)
        // Share is also gated on item.link, even though it passes the whole item.
        if(item.link.isEmpty()){
            shareBtn.isEnabled=false
            shareBtn.alpha=0.5F
        }else
            shareBtn.setOnClickListener {  connection.shareItem(homeScreen,item) }

        val menuBtn=bottomSheetView.findViewById<TextView>(R.id.menuBtn)
        if(item.menuList.isNullOrEmpty()){
            menuBtn.isEnabled=false
            menuBtn.alpha=0.5F
        }else
            menuBtn.setOnClickListener { openMenu() }

        // Only the first entry is checked for blankness, and blank later entries still appear in
        // the picker.
        if(!(item.numberList.isNullOrEmpty()))
            if(item.numberList[0].trim().isNotEmpty()) {
                var selectedPhoneNumber=""
                val numberLayout=bottomSheetView.findViewById<LinearLayout>(R.id.callingLayout)
                    numberLayout.visibility=View.VISIBLE

                val numbersPicker = bottomSheetView.findViewById<NumberPicker>(R.id.numbersPicker)
                numbersPicker.minValue = 0
                // The index range matches the list. Three numbers give 0..2, and displayedValues
                // shows the number text in place of the indexes.
                numbersPicker.maxValue = item.numberList.size-1
                numbersPicker.displayedValues = item.numberList.toTypedArray()
                numbersPicker.wrapSelectorWheel = true
                // Seeds the selection from the picker's current index so calling works before any
                // scroll; newVal in the listener is the new index.
                selectedPhoneNumber=item.numberList[numbersPicker.value]

                val callingBtn=bottomSheetView.findViewById<ImageView>(R.id.callingBtn)
                // The lambda reads selectedPhoneNumber at click time, so it picks up changes made
                // by the value listener below.
                callingBtn.setOnClickListener { homeScreen.calling(selectedPhoneNumber) }

                numbersPicker.setOnValueChangedListener { _, _, newVal -> selectedPhoneNumber=item.numberList[newVal] }
            }
    }

    private fun openMenu() {
        // The document path is passed as the "documentPath" extra for ViewItemMenuScreen to use.
        if(documentRef.path.isNotEmpty()) {
            val i=Intent(homeScreen,ViewItemMenuScreen::class.java)
            i.putExtra("documentPath", documentRef.path)
            startActivity(i)
        }
    }
}
