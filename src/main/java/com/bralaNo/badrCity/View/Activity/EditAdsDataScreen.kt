/*
 * Lets a user create or edit an advertisement stored in Firestore, tied to a company document. The
 * launching intent decides the mode: an "itemPath" extra starts a blank ad for that company, while
 * an "adsPath" extra loads an existing ad to edit. Chosen image and video files are uploaded to
 * Firebase Storage first, and only their download URLs are kept on the ad. Save checks the fields
 * required by the selected type, asks for confirmation, then writes the whole ad in one set call.
 */
package com.bralaNo.badrCity.View.Activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.MediaController
import android.widget.RadioButton
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper

import com.bralaNo.badrCity.Adapter.ImagesAdapter
import com.bralaNo.badrCity.Class.App
import com.bralaNo.badrCity.Class.Operations
import com.bralaNo.badrCity.Class.SimpleItemTouchHelperCallback
import com.bralaNo.badrCity.Model.ADS
import com.bralaNo.badrCity.Model.ADSType
import com.bralaNo.badrCity.Model.Item
import com.bralaNo.badrCity.R
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

import kotlinx.android.synthetic.main.edit_ads_data_screen.*

@Suppress("DEPRECATION")
class EditAdsDataScreen : AppCompatActivity() {

    private val app = App.instance
    val operations = Operations.instance
    //    DataBase
    val db = FirebaseFirestore.getInstance()
    lateinit var adsCollection: CollectionReference
    private lateinit var AdsStorageReference: StorageReference


    // Built in menuImagesRecyclerView over imageList; it must be rebuilt whenever imageList is
    // replaced so the adapter sees the new list.
    lateinit var menuImagesAdapter: ImagesAdapter
    // Gallery image URLs. Upload results are appended here, and saveADS copies the list into
    // ads.imageList.
    var imageList = mutableListOf<String>()

    private var itemPath: String = ""
    var adsPath: String = ""
    // True for the create flow (new auto-ID document) and false when overwriting the document at
    // adsPath.
    var isNew=true
    private var item = Item
    // The ad being edited. In edit mode it is replaced by the object read from Firestore.
    var ads = ADS

    // Save is allowed only when this is set and ads.image also holds an https URL. It is set as
    // soon as an image is picked, before its upload finishes.
    private var isMainImageSelected:Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edit_ads_data_screen)
        // to use arabic
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        initialize()
    }

    private fun initialize() {
        buttonsClick()

        // Both the collection and the Storage folder are named "ADS", so ad documents and their
        // media share one name.
        adsCollection = db.collection("ADS")
        //        To Save Offer Image in Storage
        AdsStorageReference = FirebaseStorage.getInstance().reference.child("ADS")
        // If neither extra is present, nothing is fetched and the screen keeps the default ads
        // values.
        if(intent.hasExtra("itemPath")){

            itemPath = intent.getStringExtra("itemPath")!!
            isNew=true
            // The radio group listener is attached only further down, so this check does not
            // trigger it; showLayout and the type are set directly instead.
            typeRG.check(R.id.linkTypeRB)
            showLayout(ADSType.Link)
            // Every field is reset because ads may still hold values from an earlier use. Only
            // companyRef is known now; name and logo arrive later from fetchItemData.
            ads.companyRef = db.document(itemPath)
            ads.companyName = ""
            ads.companyLogo = ""
            ads.title = ""
            ads.image = ""
            ads.type = ADSType.Link.id
            ads.link = ""
            ads.video = ""
            ads.imageList = mutableListOf()
            ads.running = false
            menuImagesRecyclerView()
            fetchItemData()

        } else if(intent.hasExtra("adsPath")){
            adsPath=intent.getStringExtra("adsPath")!!
            isNew = false
            fetchAdsData()
        }

        // Keeps ads.type in step with the radio group. displayAdsData's typeRG.check runs after
        // the asynchronous fetch, once this listener exists, so it also sets the same type here.
        typeRG.setOnCheckedChangeListener{group,checkedId ->
            val radioButton = findViewById(checkedId) as RadioButton
            if (radioButton == linkTypeRB){
                showLayout(ADSType.Link)
                ads.type = ADSType.Link.id
            }
            else if(radioButton == imagesTypeRB){
                showLayout(ADSType.Images)
                ads.type = ADSType.Images.id
            }
            else if(radioButton == videoTypeRB){
                showLayout(ADSType.Video)
                ads.type = ADSType.Video.id
            }
        }

    }

    // Reads the company document and copies its name and logo into ads, which saveADS requires. If
    // the document is missing or the read fails, nothing changes and save stays blocked.
    private fun fetchItemData() {
        db.document(itemPath).get()
            .addOnSuccessListener { documentSnapshot ->
                if (documentSnapshot.exists()) {
                    item = documentSnapshot.toObject(Item::class.java)!!
                    ads.companyName = item.name
                    ads.companyLogo = item.logo
                    displayItemData()
                }
            }
    }

    private fun displayItemData() {
        operations.setImageStringUrlInCircleImageView(item.logo, CompanyLogo,this)
        if(item.name.isNotEmpty())
            CompanyName.text = item.name
    }
    
    // Loads the stored ad from adsPath. If no document exists there, the form stays empty.
    private fun fetchAdsData() {
        //        go to ADS collection and to ads document get it by ID (adsPath)
        db.document(adsPath).get()
            .addOnSuccessListener { documentSnapshot ->
                if (documentSnapshot.exists()) {
                    ads = documentSnapshot.toObject(ADS::class.java)!!
                    displayAdsData()
                }
            }
    }

    private fun displayAdsData() {
        operations.setImageStringUrlInCircleImageView(ads.companyLogo, CompanyLogo,this)
        if(ads.companyName.isNotEmpty())
            CompanyName.text = ads.companyName
        if(ads.title.isNotEmpty())
            offerTitle.setText(ads.title)
        operations.setImageStringUrlInImageView(ads.image, offerImage,this)
        // An ad that already has an https image URL counts as having its main image, so it can be
        // saved without picking it again.
        isMainImageSelected = ads.image.isNotEmpty() && ads.image.contains("https://")
        if(ads.link.isNotEmpty())
            offerLink.setText(ads.link)
        // A stored empty or null list leaves the local imageList unchanged. The recycler is
        // rebuilt because imageList may now be a new list object.
        if(ads.imageList!=null && ads.imageList!!.isNotEmpty())
        imageList=ads.imageList!!.toMutableList()
        menuImagesRecyclerView()
        // Any type id other than Link or Images falls through to the video layout.
        if(ads.type == ADSType.Link.id){
            typeRG.check(R.id.linkTypeRB)
            showLayout(ADSType.Link)
        }
        else if(ads.type == ADSType.Images.id){
            typeRG.check(R.id.imagesTypeRB)
            showLayout(ADSType.Images)
        }
        else{
            typeRG.check(R.id.videoTypeRB)
            showLayout(ADSType.Video)
        }
    }

    // Sets up a three-column grid over imageList and attaches drag-and-drop through
    // SimpleItemTouchHelperCallback, which works on the same adapter.
    private fun menuImagesRecyclerView() {
        menuImagesAdapter = ImagesAdapter(imageList,this)
        recyclerViewOfferViewPagerImages.apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = true
            layoutManager =
                androidx.recyclerview.widget.GridLayoutManager(
                    this@EditAdsDataScreen,
                    3
                )
            adapter = menuImagesAdapter
        }
        // Drag and drop
        val callback: ItemTouchHelper.Callback = SimpleItemTouchHelperCallback(this, menuImagesAdapter)
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(recyclerViewOfferViewPagerImages)
    }


    // Shows exactly one of the three input sections. Leaving the video section stops playback;
    // entering it loads ads.video.
    private fun showLayout(adsType: ADSType) {
        when(adsType){
            ADSType.Link ->{
                offerLink_layout.visibility = View.VISIBLE
                offerVideo_layout.visibility = View.GONE
                offerViewPagerImages_layout.visibility = View.GONE
                if(offerVideoView != null)
                    offerVideoView.stopPlayback()
            }
            ADSType.Video -> {
                offerLink_layout.visibility = View.GONE
                offerVideo_layout.visibility = View.VISIBLE
                offerViewPagerImages_layout.visibility = View.GONE
                displayVideo()
            }
            else -> {
                // Images
                offerLink_layout.visibility = View.GONE
                offerVideo_layout.visibility = View.GONE
                offerViewPagerImages_layout.visibility = View.VISIBLE
                if(offerVideoView != null)
                    offerVideoView.stopPlayback()
            }
        }
    }
    
    private fun buttonsClick() {
        backBtn.setOnClickListener { finish() }
        saveBtn.setOnClickListener { saveADS() }
        offerImage.setOnClickListener { selectMainImage() }
        btnUploadVideo.setOnClickListener { selectVideo() }
    }

    // imageList is copied to ads first, so any reorder done by dragging is saved.
    private fun saveADS() {
        ads.imageList = imageList
        // type
        val radioButton = findViewById(typeRG.checkedRadioButtonId) as RadioButton
        
        // The checks short-circuit from left to right, so offerTitle is validated only after the
        // company data passes. The company data (logo, name, path) has to be loaded before any
        // save can pass.
        if(ads.companyLogo.length != 0 && ads.companyName.length !=0 
            && ads.companyRef.path.isNotEmpty()
            && operations.isEditTextValid(offerTitle)
            && ads.image.contains("https://") && isMainImageSelected){
            // An invalid link returns silently; any message is left to operations.isEditTextValid.
            if(radioButton == linkTypeRB){
                if (operations.isEditTextValid(offerLink)){
                }else{ return }
            }
            if (radioButton == imagesTypeRB){
                if (ads.imageList.isNullOrEmpty()){
                    Toast.makeText(this, "برجاء إختيار الصور !", Toast.LENGTH_SHORT).show()
                    return
                }
            }
            
            if (radioButton == videoTypeRB){
                if (ads.video.isEmpty()){
                    Toast.makeText(this, "برجاء إختيار الفيديو !", Toast.LENGTH_SHORT).show()
                    return
                }
            }
            // The link is read for every type, so an image or video ad also stores whatever text
            // is in offerLink.
            ads.title = operations.getEditTextString(offerTitle).capitalize()
            // get Link
            ads.link = operations.getEditTextString(offerLink)

            // to add ads to firestore
            addAdsInFirestore()
        }else{
            // Only a missing main image gets a toast here. Other failed checks produce no message
            // from this method.
            if (ads.image.contains("https://") && isMainImageSelected){
                // do nothing
            }else{
                Toast.makeText(this, "برجاء إختيار الصورة !", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Nothing is written until the user confirms. The dialog cannot be cancelled, so the user has
    // to answer Yes or No.
    private fun addAdsInFirestore() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(builder.context.getString(R.string.save))
        builder.setMessage(builder.context.getString(R.string.save_confirmation))
        builder.setPositiveButton(builder.context.getString(R.string.yes)){dialog, _ ->
            loadingProgressbar.visibility = View.VISIBLE
            if(isNew){
                // document() with no argument makes a new auto-ID document under ADS.
                adsCollection.document().set(ads)
                    .addOnSuccessListener {
                        Toast.makeText(this, "تم بنجاح !", Toast.LENGTH_SHORT).show()
                        loadingProgressbar.visibility = View.GONE
                        // On success the screen closes. On failure it stays open so the user can
                        // retry.
                        finish()
                    }
                    .addOnFailureListener {
                        Toast.makeText(this, it.message.toString(), Toast.LENGTH_SHORT).show()
                        loadingProgressbar.visibility = View.GONE
                    }
            }
            else{
                // set overwrites the whole document at adsPath with the current ads object.
                db.document(adsPath).set(ads)
                    .addOnSuccessListener {
                        Toast.makeText(this, "تم بنجاح !", Toast.LENGTH_SHORT).show()
                        loadingProgressbar.visibility = View.GONE
                        finish()
                    }
                    .addOnFailureListener {
                        Toast.makeText(this, it.message.toString(), Toast.LENGTH_SHORT).show()
                        loadingProgressbar.visibility = View.GONE
                    }
            }
            // The dialog closes right away. The write result is reported later through the
            // listeners.
            dialog.dismiss()
        }
        builder.setNegativeButton(builder.context.getString(R.string.no)){_, _ ->
            loadingProgressbar.visibility = View.GONE
        }
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        builder.setCancelable(false)
        builder.show()

    }
    
    
    // Opens a system chooser for any image. The result comes back through onActivityResult under
    // the MAIN_IMAGE request code.
    private fun selectMainImage() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent,getString(R.string.select_image_chooser)),RequestCode.MAIN_IMAGE.id)
    }

    private fun selectVideo() {
        val intent = Intent()
        intent.type = "video/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent,getString(R.string.select_video_chooser)),RequestCode.VIDEO.id)
    }

    // Cancelled pickers (any result other than RESULT_OK) change nothing. Each request code sends
    // its URI to the upload with a matching Storage subfolder.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when(requestCode){
                RequestCode.MAIN_IMAGE.id ->{
                    if(data?.data != null){
                        // A picked main image unblocks the flag at once; ads.image is updated only
                        // when the upload returns its URL.
                        isMainImageSelected = true
                        val uri = data.data!!
                        uploadResourceToFirebaseStorage(uri,RequestCode.MAIN_IMAGE.child)
                    }else{ isMainImageSelected = false}
                }
                 
                RequestCode.MENU_IMAGE.id ->{
                    if(data?.data != null){
                        val uri = data.data!!
                        uploadResourceToFirebaseStorage(uri,RequestCode.MENU_IMAGE.child)
                    }
                }
                
                RequestCode.VIDEO.id ->{
                    if(data?.data != null){
                        val uri = data.data!!
                        uploadResourceToFirebaseStorage(uri,RequestCode.VIDEO.child)
                    }
                }
            }
        }
    }

    // Uploads to ADS/<child>/<current millis><extension>. Then it asks for the file's download URL
    // and routes it by resType into ads.image, imageList or ads.video.
    private fun uploadResourceToFirebaseStorage(uri: Uri, resType: String) {
        // The extension comes only from the request type, not from the picked file. Any non-video
        // upload is named .jpg.
        val extension : String = if(resType == RequestCode.VIDEO.child) ".mp4" else ".jpg"
        // Create a progress dialog
        val progressDialog = ProgressDialog(this)
        progressDialog.setTitle("تحميل ...")
        progressDialog.setCancelable(false)

        progressDialog.show()

        //first upload image in fire storage and after that get its download url
        AdsStorageReference.child(resType).child(System.currentTimeMillis().toString()+extension).putFile(uri)
            .addOnSuccessListener { taskSnapshot ->
                val urlTask = taskSnapshot.metadata!!.reference!!.downloadUrl
                // The download URL is fetched in a second request after putFile succeeds. Failure
                // at either step dismisses the dialog and shows the exception message.
                urlTask.addOnSuccessListener { uri ->
                    if(resType == RequestCode.MAIN_IMAGE.child){
                        ads.image =  uri.toString()
                        operations.setImageStringUrlInImageView(ads.image, offerImage,this)
                    }
                    else if(resType == RequestCode.MENU_IMAGE.child){
                        imageList.add(uri.toString())
                        // The grid is refreshed in full because a URL was appended to the list the
                        // adapter holds.
                        menuImagesAdapter.notifyDataSetChanged()
                    }
                    else if(resType == RequestCode.VIDEO.child){
                        ads.video = uri.toString()
                        displayVideo()
                    }
                    progressDialog.dismiss()
                    Toast.makeText(this, "تم التحميل بنجاح!", Toast.LENGTH_SHORT).show()
                }.addOnFailureListener { exception ->
                    progressDialog.dismiss()
                    Toast.makeText(this, "Failed " + exception.message, Toast.LENGTH_SHORT).show()
                }
            }.addOnFailureListener { exception ->
                // Handle unsuccessful uploads
                progressDialog.dismiss()
                Toast.makeText(this, "Failed " + exception.message, Toast.LENGTH_SHORT).show()
            }
            .addOnProgressListener { taskSnapshot ->
                val progress = 100 * taskSnapshot.bytesTransferred / taskSnapshot
                    .totalByteCount
                progressDialog.setMessage(" تحميل " + progress + " %")
            }
    }

    // Plays ads.video from its URL, looping, with on-screen controls. The VideoView starts playing
    // once the media is prepared.
    fun displayVideo(){
        val uri =Uri.parse(ads.video)
        offerVideoView.setVideoURI(uri)
        offerVideoView.setOnCompletionListener(MediaPlayer.OnCompletionListener {
        })
        // The controller is created and attached only after the video is prepared.
        offerVideoView.setOnPreparedListener(MediaPlayer.OnPreparedListener { mediaPlayer ->
            mediaPlayer.isLooping = true

            offerVideoView.setDrawingCacheEnabled(true)

            // Playback controls anchored to the video view
            val mediaController = MediaController(this)
            mediaController.setAnchorView(offerVideoView)

            offerVideoView.setMediaController(mediaController)

            offerVideoView.requestFocus()
        })
        offerVideoView.start()
    }

    // Closes without saving. Files already uploaded to Storage stay there.
    override fun onBackPressed() {
        finish()
    }


}
