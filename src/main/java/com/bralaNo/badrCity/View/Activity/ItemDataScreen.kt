/*
 * Creates or edits one item document in Firestore, under a path built from App.reference.main and
 * App.reference.sub. On start it either loads the document named by the "itemId" extra and fills
 * the form, or writes default values into item; both paths end by binding menuList and
 * phoneNumberList to RecyclerViews with touch helpers. Picking a logo or a menu image uploads it
 * to Firebase Storage under the same path, and the download URL goes into item.logo or menuList.
 * Saving checks the form, copies the fields into item, asks for confirmation, then writes the
 * document and updates the ADS documents whose companyRef points to it. isNew and itemId decide
 * whether the write goes to a new auto-ID document or to the existing one.
 */
package com.bralaNo.badrCity.View.Activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import com.bralaNo.badrCity.Adapter.ImagesAdapter
import com.bralaNo.badrCity.Adapter.PhoneNumbersAdapter
import com.bralaNo.badrCity.Class.App
import com.bralaNo.badrCity.Class.Operations
import com.bralaNo.badrCity.Class.SimpleItemTouchHelperCallback
import com.bralaNo.badrCity.Model.ImageType
import com.bralaNo.badrCity.Model.Item
import com.bralaNo.badrCity.Model.ItemType
import com.bralaNo.badrCity.R
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import kotlinx.android.synthetic.main.item_data_screen.*

class ItemDataScreen : AppCompatActivity() {
    // Empty until an "itemId" extra arrives; after that it names the document that fetchItemData
    // reads and addItemInFirestore overwrites.
    internal var itemId = ""

    // Holds the value Item until fetchItemData replaces it with the object read from Firestore;
    // the new-entry branch of initialize writes defaults into whatever object it refers to at that
    // moment.
    internal var item: Item = Item

    // Stays true unless the "itemId" extra is present. addItemInFirestore uses it to choose
    // between an auto-ID document and document(itemId).
    internal var isNew = true
    private var isLogoSelected = false
    private val app = App.instance
    internal val operations = Operations.instance

    internal val db = FirebaseFirestore.getInstance()

    // onActivityResult treats an OK result with any other request code as a menu image.
    private val ITEM_LOGO_REQUEST_CODE = 14
    private lateinit var dataPath: String

    internal lateinit var itemsCollection: CollectionReference

    // ImagesAdapter gets this same list, and saveItem assigns this list, not a copy, to
    // item.menuList.
    internal var menuList: MutableList<String> = ArrayList() // items images

    // The same list is handed to PhoneNumbersAdapter and later assigned to item.numberList.
    private var phoneNumberList: MutableList<String> = ArrayList()

    private lateinit var itemsStorageReference: StorageReference
    internal lateinit var menuImagesAdapter: ImagesAdapter
    private lateinit var phoneNumbersAdapter: PhoneNumbersAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.item_data_screen)
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL

        initialize()
    }

    private fun initialize() {
        buttonsClick()
        // For example, main "A" and sub "B" give "Categories/A/SubCategories/B/Items". The
        // Firestore collection and the Storage folder both use this path.
        dataPath = "Categories/${App.reference.main}/SubCategories/${App.reference.sub}/Items"

        itemsCollection = db.collection(dataPath)

        itemsStorageReference = FirebaseStorage.getInstance().reference.child(dataPath)


        // In edit mode the RecyclerViews are bound only later, in displayItemData, once the fetch
        // has returned an existing document.
        if (intent.hasExtra("itemId")) {
            isNew = false
            itemId = intent.getStringExtra("itemId")!!
            fetchItemData()

        } else {
            typeRG.check(normalTypeRB.id)
            item.name = ""
            item.location = ""
            item.logo = ""
            item.link = ""
            item.service = ""
            item.type = ItemType.Normal.id

            // saveItem keeps this point when both coordinate fields are left empty.
            item.geoPoint = GeoPoint(0.0, 0.0)

            item.numberList = arrayListOf()
            item.menuList = arrayListOf()
            menuImagesRecyclerView()
            phoneNumbersRecyclerView()
        }
    }

    private fun fetchItemData() {
        // The read is asynchronous. Only a success with an existing document fills the form and
        // binds the lists; any other outcome leaves both unbound.
        itemsCollection.document(itemId).get().addOnSuccessListener { doc ->
            if (doc.exists()) {
                item = doc.toObject(Item::class.java)!!
                isLogoSelected = item.logo.isNotEmpty() && item.logo.contains("https://")
                displayItemData()
            }
        }

    }

    private fun displayItemData() {

        operations.setImageStringUrlInCircleImageView(item.logo, logoIV, context = this)
        nameET.setText(item.name.trim())
        serviceET.setText(item.service.trim())
        locationET.setText(item.location.trim())
        // The text comes from Double.toString, so a stored 30.5 shows as "30.5" and the default
        // point shows as "0.0".
        geoLongitudeET.setText(item.geoPoint.longitude.toString().trim())
        geoLatitudeET.setText(item.geoPoint.latitude.toString().trim())
        facebookLinkET.setText(item.link.trim())

        // The entries are copied into the activity's own lists, because the adapters and saveItem
        // work on menuList and phoneNumberList.
        if (item.menuList != null && item.menuList.isNotEmpty()) {
            menuList.addAll(item.menuList)
        }
        if (item.numberList != null && item.numberList.isNotEmpty()) {
            phoneNumberList.addAll(item.numberList)
        }

        // Any type id that matches none of the four ids checks the Best3 button.
        if (item.type == ItemType.Normal.id)
            typeRG.check(normalTypeRB.id)
        else if (item.type == ItemType.New.id)
            typeRG.check(newTypeRB.id)
        else if (item.type == ItemType.Best1.id)
            typeRG.check(best1TypeRB.id)
        else if (item.type == ItemType.Best2.id)
            typeRG.check(best2TypeRB.id)
        else typeRG.check(best3TypeRB.id)

        menuImagesRecyclerView()
        phoneNumbersRecyclerView()
    }

    // A new adapter is built on every call. Each start path calls this once.
    private fun menuImagesRecyclerView() {
        menuImagesAdapter = ImagesAdapter(
            menuList,
            this
        )
        menuRV.setHasFixedSize(true)
        menuRV.isNestedScrollingEnabled = true
        menuRV.layoutManager = GridLayoutManager(this, 3)
        menuRV.adapter = menuImagesAdapter
        // SimpleItemTouchHelperCallback gets the adapter, so touch gestures on the grid go to
        // ImagesAdapter.
        val callback: ItemTouchHelper.Callback = SimpleItemTouchHelperCallback(
            this,
            menuImagesAdapter
        )
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(menuRV)
    }

    private fun phoneNumbersRecyclerView() {
        phoneNumbersAdapter = PhoneNumbersAdapter(
            phoneNumberList,
            this
        )
        phoneNumbersRV.setHasFixedSize(true)
        phoneNumbersRV.isNestedScrollingEnabled = true
        // One column, so the phone numbers show as a single vertical list.
        phoneNumbersRV.layoutManager = GridLayoutManager(this, 1)
        phoneNumbersRV.adapter = phoneNumbersAdapter
        val callback: ItemTouchHelper.Callback = SimpleItemTouchHelperCallback(
            this,
            phoneNumbersAdapter
        )
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(phoneNumbersRV)
    }

    private fun buttonsClick() {
        backBtn.setOnClickListener {
            finish()
        }

        saveBtn.setOnClickListener {
            saveItem()
        }

        logoIV.setOnClickListener {
            selectItemLogo()
        }
    }

    // Finishes without a prompt, so unsaved edits are dropped.
    override fun onBackPressed() {

        finish()
    }

    private fun saveItem() {
        // When the name or service check fails but the logo is set, this method shows nothing
        // itself; the toast at the end only covers the logo case.
        if (operations.isEditTextValid(nameET) && operations.isEditTextValid(serviceET) &&
            item.logo.contains("https://") && isLogoSelected
        ) {
            // Coordinates must be given as a pair; one filled field without the other stops the
            // save at that field.
            if (operations.getEditTextString(geoLatitudeET).length > 0 &&
                operations.getEditTextString(geoLongitudeET).isEmpty()
            ) {
                geoLongitudeET.error = "مطلوبة !"
                geoLongitudeET.requestFocus()
                return
            }

            if (operations.getEditTextString(geoLongitudeET).length > 0 &&
                operations.getEditTextString(geoLatitudeET).isEmpty()
            ) {
                geoLatitudeET.error = "مطلوبة !"
                geoLatitudeET.requestFocus()
                return
            }
            // capitalize upper-cases only the first character, so "cafe shop" becomes "Cafe shop".
            item.name = operations.getEditTextString(nameET).capitalize()
            item.service = operations.getEditTextString(serviceET)
            item.location = operations.getEditTextString(locationET)

            // When both fields are empty, item.geoPoint keeps its earlier value: the loaded point
            // in edit mode or (0.0, 0.0) for a new entry.
            if (operations.getEditTextString(geoLatitudeET).length > 0 &&
                operations.getEditTextString(geoLongitudeET).length > 0
            )
                item.geoPoint = try { GeoPoint(
                    operations.getEditTextString(geoLatitudeET).toDouble(),
                    operations.getEditTextString(geoLongitudeET).toDouble()
                ) } catch (e: IllegalArgumentException) {
                    // Not a number (such as a lone "."), or out of range: nothing is saved.
                    geoLatitudeET.error = "برجاء إدخال إحداثيات صحيحة !"
                    geoLatitudeET.requestFocus()
                    return
                }

            item.link = operations.getEditTextString(facebookLinkET)

            // These are the same list objects the adapters hold, so the saved order is the order
            // in the lists at this point.
            item.menuList = menuList
            item.numberList = phoneNumberList

            val selectedId = typeRG.checkedRadioButtonId
            // View.NO_ID means no radio button is checked. That case falls back to Normal.
            if (selectedId != View.NO_ID) {
                // An unexpected checked id falls through to Best3, the same fallback
                // displayItemData uses when reading.
                item.type =
                        when (selectedId) {
                            R.id.best1TypeRB -> ItemType.Best1.id
                            R.id.best2TypeRB -> ItemType.Best2.id
                            R.id.newTypeRB -> ItemType.New.id
                            R.id.normalTypeRB -> ItemType.Normal.id
                            else -> ItemType.Best3.id
                        }

            } else
                item.type = ItemType.Normal.id

            // The progress bar is shown before the dialog. The negative button hides it again, and
            // a failed write hides it too.
            loadingProgressbar.visibility = View.VISIBLE
            addItemInFirestore()


        } else if (!item.logo.contains("https://") || !isLogoSelected)
            Toast.makeText(
                this, "برجاء إختيار اللوجو !",
                Toast.LENGTH_SHORT
            ).show()
    }

    private fun addItemInFirestore() {
        // setCancelable(false) means only the yes and no buttons close this dialog.
        with(AlertDialog.Builder(this)) {
            setTitle(this.context.getString(R.string.save))
            setMessage(this.context.getString(R.string.save_confirmation))
            // With isNew the document is created with a fresh Firestore ID; otherwise the existing
            // itemId document is used.
            setPositiveButton(this.context.getString(R.string.yes), DialogInterface.OnClickListener { dialog, _ ->
                val doc: DocumentReference = if (isNew) itemsCollection.document()
                else itemsCollection.document(itemId)

                // set replaces the whole document with the fields of item.
                doc.set(item)
                    .addOnSuccessListener {
                        // keep the ads that point to this item in sync with its name and logo
                        db.collection("ADS").whereEqualTo("companyRef", doc).get()
                            .addOnCompleteListener { task ->

                                if (task.isSuccessful) {
                                    // Each matching ad gets two separate updates whose results are
                                    // not awaited, so the activity may finish before they
                                    // complete.
                                    for (document in task.result!!) {
                                        val ref:DocumentReference=document.reference
                                        ref.update("companyName", item.name)
                                        ref.update("companyLogo", item.logo)
                                    }
                                }
                                // Runs whether the ADS query succeeded or not, because the toast
                                // and finish sit outside the isSuccessful check.
                                Toast.makeText(this@ItemDataScreen, "تم بنجاح !", Toast.LENGTH_SHORT)
                                    .show()
                                loadingProgressbar.visibility = View.GONE
                                finish()

                            }

                    }
                    .addOnFailureListener { e ->
                        Toast.makeText(this@ItemDataScreen, e.message.toString(), Toast.LENGTH_SHORT)
                            .show()
                        loadingProgressbar.visibility = View.GONE
                    }
                // Closes the dialog at once, while the write is still running; the progress bar
                // stays visible until a listener hides it.
                dialog.dismiss()
            })

            setNegativeButton(this.context.getString(R.string.no)) { dialog, id ->
                loadingProgressbar.visibility = View.GONE
            }
            setIcon(android.R.drawable.ic_dialog_alert)

            setCancelable(false)
            show()
        }
    }

    private fun selectItemLogo() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(
            Intent.createChooser(
                intent,
                getString(R.string.select_image_chooser)
            ), ITEM_LOGO_REQUEST_CODE
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks change nothing, including isLogoSelected.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ITEM_LOGO_REQUEST_CODE) {
                val imageUri = data?.data
                if (imageUri != null) {
                    // The flag goes true before the upload ends. item.logo changes only after a
                    // successful upload, so a failed upload still fails the https check on save
                    // unless an earlier logo passed it.
                    isLogoSelected = true
                    uploadImageToFirebaseStorage(imageUri, ImageType.Logo)
                } else isLogoSelected = false

            } else {
                val imageUri = data?.data
                if (imageUri != null) {
                    uploadImageToFirebaseStorage(imageUri, ImageType.Menu)

                }
            }
        }
    }

    // upload image to firestorage
    private fun uploadImageToFirebaseStorage(imageUri: Uri, imageType: ImageType) {
        val pd = ProgressDialog(this)
        pd.setTitle("تحميل ...")
        pd.setCancelable(false)
        pd.show()

        // Files land at dataPath/imageType.child/<current millis>.jpg, for example
        // ".../Items/<child>/1234.jpg". The time-based name keeps each upload separate from
        // earlier ones.
        itemsStorageReference
            .child(imageType.child)
            .child(System.currentTimeMillis().toString() + ".jpg")
            .putFile(imageUri)
            .addOnSuccessListener { taskSnapshot ->
                taskSnapshot.metadata!!.reference!!.downloadUrl.addOnSuccessListener { uri ->
                    if (imageType == ImageType.Logo) {
                        item.logo = uri.toString()
                        operations.setImageStringUrlInCircleImageView(
                            item.logo,
                            logoIV,
                            context = this
                        )
                    } else {
                        // Menu images are appended at the end, and notifyDataSetChanged refreshes
                        // the whole grid.
                        menuList.add(uri.toString())
                        menuImagesAdapter.notifyDataSetChanged()
                    }
                    pd.dismiss()
                    Toast.makeText(
                        this,
                        "تم تحميل الصورة بنجاح!",
                        Toast.LENGTH_SHORT
                    ).show()
                }.addOnFailureListener { exception ->
                    pd.dismiss()
                    Toast.makeText(this, "Failed ${exception.message}", Toast.LENGTH_SHORT).show()
                }
            }
            .addOnFailureListener { exception ->
                pd.dismiss()
                Toast.makeText(this, "Failed ${exception.message}", Toast.LENGTH_SHORT).show()
            }
            .addOnProgressListener { taskSnapshot ->
                val progressPercent: Long =
                    100 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount
                // The percentage uses Long integer division, so 512 of 2048 bytes shows 25 and
                // values round down.
                pd.setMessage(" تحميل ${progressPercent} %")

            }
    }
}
