/*
 * Shows the sub-categories of the main category whose id is in App.reference.main as a
 * three-column grid fed live from Firestore, ordered by prior. Tapping a tile stores its id in
 * App.reference.sub and opens ItemsFragment; admins also get a floating button to add a
 * sub-category and an edit action on each tile, and both open the same dialog. The dialog, the
 * image picker, the upload callback and the save step all share the subCategory, isImageSelected
 * and addNewSubCategoryDialog fields. A picked image is uploaded to Firebase Storage under the
 * same path as the collection, and its download URL goes into subCategory.image. Saving asks for
 * confirmation and then writes subCategory to a new or existing document.
 */
package com.bralaNo.badrCity.View.Fragment

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager

import com.bralaNo.badrCity.Adapter.CategoriesAdapter
import com.bralaNo.badrCity.Class.App
import com.bralaNo.badrCity.Class.Operations
import com.bralaNo.badrCity.Model.AccountType
import com.bralaNo.badrCity.Model.Category
import com.bralaNo.badrCity.R
import com.bralaNo.badrCity.View.Activity.HomeScreen
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import kotlinx.android.synthetic.main.add_new_category_dialog.*
import kotlinx.android.synthetic.main.sub_categories_fragment.view.*

class SubCategoriesFragment : Fragment() {

    // Set in onAttach, so it is available before onViewCreated builds the adapter and before any
    // dialog is created with it.
    lateinit var mContext: Context

    private lateinit var subCategoriesFragmentView: View

    private val app = App.instance
    val operations = Operations.instance

    private lateinit var homeScreen: HomeScreen

    private val db = FirebaseFirestore.getInstance()
    lateinit var subCategoriesCollection: CollectionReference
    private lateinit var subCategoriesStorageReference: StorageReference
    // onActivityResult compares the result against this code to pick out the image-chooser result.
    private val CAT_IMAGE_REQUEST_CODE : Int = 12
    // Save gate: cleared when the add dialog opens, set when a chooser result carries an image,
    // and cleared again on any other result.
    private var isImageSelected = false

    // Built in initialize; for a main id "abc" it is "Categories/abc/SubCategories", and it names
    // both the Firestore collection and the Storage folder.
    private lateinit var dataPath : String

    private var mainCategory: Category? = null

    private lateinit var subCategoriesAdapter : CategoriesAdapter
    // Values being added or edited; the dialogs, the upload callback and saveCategory all write to
    // it before it is saved to Firestore.
    var subCategory = Category
    // Reassigned every time a dialog opens, so close, save and upload callbacks act on whichever
    // dialog is current.
    lateinit var addNewSubCategoryDialog: Dialog

    override fun onAttach(context: Context) {
        mContext = context
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.sub_categories_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        subCategoriesFragmentView = view
        initialize()
        // The view is stored first because the toolbar and RecyclerView setup in initialize read
        // it through subCategoriesFragmentView.
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initialize() {
        // The cast only succeeds when the host activity is HomeScreen; the navigation calls below
        // depend on it.
        homeScreen = activity as HomeScreen
        //FireStore data To Show
        toolbarSetUp()
        // Admin View

        if (App.accountType == AccountType.Admin) showAdminView()

        // For Collection
        // Categories
        dataPath = "Categories/" + App.reference.main + "/SubCategories"
        // No sub-category counts as selected until a tile is tapped, where onItemClick sets the
        // id.
        App.reference.sub = ""
        subCategoriesCollection = db.collection(dataPath)
        // For Storage
        subCategoriesStorageReference = FirebaseStorage.getInstance().reference.child(dataPath)
        // Must run after subCategoriesCollection is assigned, because the adapter's query is built
        // from it.
        subCategoriesRecyclerViewSetUp()
    }

    private fun toolbarSetUp(){
        // Toolbar Set Up
        subCategoriesFragmentView.myToolBar.setNavigationIcon(R.drawable.ic_arrow_back)
        // The back arrow returns to the shared MainCategoriesFragment instance.
        subCategoriesFragmentView.myToolBar.setNavigationOnClickListener {
            try {
                homeScreen.showFragment(MainCategoriesFragment.instance)
            }catch (e: java.lang.Exception) {
            }
        }
        // The title loads asynchronously from the parent category document; if that document does
        // not exist, the toolbar title is left unchanged.
        db.collection("Categories").document(App.reference.main).get().addOnSuccessListener { document ->
            if (document.exists()) {
                val category = document.toObject(Category::class.java)!!
                subCategoriesFragmentView.myToolBar.findViewById<TextView>(R.id.toolbar_title).text =
                    category.title
            }
        }
    }

    private fun showAdminView(){
        subCategoriesFragmentView.fab_addNewSubCategory.visibility = View.VISIBLE
        subCategoriesFragmentView.fab_addNewSubCategory.setOnClickListener {
            addNewSubCategoryDialog()
        }
    }

    private fun subCategoriesRecyclerViewSetUp(){
        // Firestore's orderBy leaves out documents that lack a prior field; saves from this screen
        // always set one, with 99 as the default.
        val query: Query = subCategoriesCollection.orderBy("prior", Query.Direction.ASCENDING)
        val options = FirestoreRecyclerOptions.Builder<Category>().setQuery(query, Category::class.java).build()

        subCategoriesAdapter = CategoriesAdapter(mContext, options)
        subCategoriesAdapter.notifyDataSetChanged()
        subCategoriesAdapter.setOnItemClickListener(object: CategoriesAdapter.OnItemClickListener{
            override fun onItemClick(documentSnapshot: DocumentSnapshot?, position: Int) {
                // Stores the tapped document's id so ItemsFragment can tell which sub-category it
                // belongs to.
                subCategory = documentSnapshot!!.toObject(Category::class.java)!!
                App.reference.sub = documentSnapshot.id
                homeScreen.showFragment(ItemsFragment.instance)
            }

            override fun onEditClick(documentSnapshot: DocumentSnapshot?, position: Int) {
                // The document id is passed along so that saving overwrites this document instead
                // of creating a new one.
                val editSubCategory = documentSnapshot!!.toObject(Category::class.java)!!
                val editSubCategoryId = documentSnapshot.id
                editCategoryDialog(editSubCategory, editSubCategoryId)
            }

        })

        subCategoriesFragmentView.subCategoriesRecyclerView.setHasFixedSize(true)
        subCategoriesFragmentView.subCategoriesRecyclerView.isNestedScrollingEnabled = true
        // Three tiles per row.
        val mLayoutManager = GridLayoutManager(subCategoriesFragmentView.subCategoriesRecyclerView.context, 3)
        subCategoriesFragmentView.subCategoriesRecyclerView.layoutManager = mLayoutManager
        subCategoriesFragmentView.subCategoriesRecyclerView.adapter = subCategoriesAdapter
        subCategoriesFragmentView.subCategoriesRecyclerView.setItemViewCacheSize(10000)
    }

    override fun onStart() {
        super.onStart()
        // The adapter is created in onViewCreated, which runs before onStart. Listening is paired
        // with stopListening in onStop, so live updates only arrive while the fragment is started.
        subCategoriesAdapter.startListening()
    }

    override fun onStop() {
        super.onStop()
        subCategoriesAdapter.stopListening()
    }
    /// Implement AddNewCategoryDialog
    private fun addNewSubCategoryDialog(){
        // Clears the state left by any earlier dialog so a new entry starts with no title or
        // image.
        isImageSelected = false
        subCategory = Category
        subCategory.title = ""
        subCategory.image = ""

        addNewSubCategoryDialog = Dialog(mContext)
        addNewSubCategoryDialog.setContentView(R.layout.add_new_category_dialog)
        val window = addNewSubCategoryDialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        addNewSubCategoryDialog.setCancelable(false)
        addNewSubCategoryDialog.btnClose_AddCategoryDialog.setOnClickListener {
            closeAddNewCategoryDialog()
        }
        addNewSubCategoryDialog.btnCategoryImage_AddCategoryDialog.setOnClickListener {
            // Open Image Gallery
            addCategoryImage()
        }
        addNewSubCategoryDialog.btnAdd_AddCategoryDialog.setOnClickListener {
            saveCategory(true, "")
        }
        addNewSubCategoryDialog.show()
    }

    /// editCategoryDialog
    private fun editCategoryDialog(editCategory: Category, editCategoryId: String){
        subCategory = Category
        subCategory.title = editCategory.title
        subCategory.image = editCategory.image
        // An existing image URL counts as selected, so an edit can be saved without uploading a
        // new picture.
        isImageSelected = subCategory.image.isNotEmpty()

        addNewSubCategoryDialog = Dialog(mContext)
        addNewSubCategoryDialog.setContentView(R.layout.add_new_category_dialog)
        val window = addNewSubCategoryDialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        addNewSubCategoryDialog.setCancelable(false)

        addNewSubCategoryDialog.etCategoryTitle_AddCategoryDialog.setText(subCategory.title)
        // Shows the current prior as text; addCategoryInFirestore parses it back when the user
        // confirms.
        addNewSubCategoryDialog.etCategoryPrior_AddCategoryDialog.setText(subCategory.prior.toString())
        operations.setImageStringUrlInImageView(subCategory.image, addNewSubCategoryDialog.btnCategoryImage_AddCategoryDialog, mContext)

        /// Listener
        addNewSubCategoryDialog.btnClose_AddCategoryDialog.setOnClickListener {
            closeAddNewCategoryDialog()
        }
        addNewSubCategoryDialog.btnCategoryImage_AddCategoryDialog.setOnClickListener {
            // Open Image Gallery
            addCategoryImage()
        }
        addNewSubCategoryDialog.btnAdd_AddCategoryDialog.setOnClickListener {
            saveCategory(false, editCategoryId)
        }
        addNewSubCategoryDialog.show()
    }

    fun closeAddNewCategoryDialog(){
        addNewSubCategoryDialog.dismiss()
    }

    private fun saveCategory(isNew: Boolean, editCategoryId: String){
        if(operations.isEditTextValid(addNewSubCategoryDialog.etCategoryTitle_AddCategoryDialog) && subCategory.image.contains("https://") && isImageSelected){
            subCategory.title = operations.getEditTextString(addNewSubCategoryDialog.etCategoryTitle_AddCategoryDialog).capitalize()
            // The progress bar stays visible until the write succeeds or fails, or the user
            // declines the confirmation.
            addNewSubCategoryDialog.loadingProgressbar_AddCategoryDialog.visibility = View.VISIBLE
            // Add To Fire_Store
            addCategoryInFirestore(isNew, editCategoryId)
        }else if(!subCategory.image.contains("https://") || !isImageSelected){
            Toast.makeText(activity, "برجاء إختيار صورة القسم !", Toast.LENGTH_SHORT).show()
        }
    }

    private fun addCategoryInFirestore(isNew: Boolean, editCategoryId: String){
        //Item Confirmation
        val builder = AlertDialog.Builder(mContext)
        builder.setTitle(builder.context.getString(R.string.save))
        builder.setMessage(builder.context.getString(R.string.save_confirmation))
        // Priority parsing: "5" gives 5, while "abc" or an empty field gives 99, so unranked
        // entries sort after low numbers.
        builder.setPositiveButton(builder.context.getString(R.string.yes)){ dialogInterface, _ ->
            subCategory.prior =
                if(operations.getEditTextString(addNewSubCategoryDialog.etCategoryPrior_AddCategoryDialog).isNotEmpty()) operations.getEditTextString(
                    addNewSubCategoryDialog.etCategoryPrior_AddCategoryDialog
                ).toIntOrNull() ?: 99
                else 99

            // document() with no argument creates a new random id. Otherwise set() replaces the
            // whole document under the edited id.
            val documentReference = if(isNew) subCategoriesCollection.document()
                else subCategoriesCollection.document(editCategoryId)
            documentReference.set(subCategory)
                .addOnSuccessListener {
                    Toast.makeText(activity, "تم بنجاح !", Toast.LENGTH_SHORT).show()
                    addNewSubCategoryDialog.loadingProgressbar_AddCategoryDialog.visibility = View.GONE
                    closeAddNewCategoryDialog()
                }
                .addOnFailureListener {
                        exception ->
                    Toast.makeText(activity, exception.message.toString(), Toast.LENGTH_SHORT).show()
                    addNewSubCategoryDialog.loadingProgressbar_AddCategoryDialog.visibility = View.GONE
                }
            dialogInterface.dismiss()
        }
        // Declining only hides the progress bar; the add or edit dialog stays open for changes.
        builder.setNegativeButton(builder.context.getString(R.string.no)){dialogInterface, _ ->
            addNewSubCategoryDialog.loadingProgressbar_AddCategoryDialog.visibility = View.GONE
        }
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        builder.setCancelable(false)
        builder.show()
    }
//// Set Image From Gallery to ImageView And To FireStorage ////
    private fun addCategoryImage() {
        //Pick Image From Device
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // Started from the fragment so the result comes back to this fragment's onActivityResult
        // with CAT_IMAGE_REQUEST_CODE.
        startActivityForResult(
            Intent.createChooser(
                intent,
                getString(R.string.select_image_chooser)
            ), CAT_IMAGE_REQUEST_CODE
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, including a cancelled chooser, clears the flag. After that even an
        // edit with an existing URL is refused until a new image is uploaded.
        if(requestCode == CAT_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data?.data != null) {
            val uriOfCatImage: Uri = data.data!!
            isImageSelected = true
            uploadImageToFirebaseStorage(uriOfCatImage)
        }else{
            isImageSelected = false
        }
    }

    private fun uploadImageToFirebaseStorage(catImageUri: Uri){
        val progressDialog = ProgressDialog(activity)
        progressDialog.setTitle("تحميل ...")
        progressDialog.setCancelable(false)
        progressDialog.show()

        // The file name is the current time in milliseconds plus ".jpg", for example "12345.jpg",
        // inside the dataPath folder.
        val imageFolder: StorageReference = subCategoriesStorageReference.child(System.currentTimeMillis().toString() + ".jpg")

        imageFolder.putFile(catImageUri).addOnSuccessListener {
                taskSnapshot ->
            taskSnapshot!!.metadata!!.reference!!.downloadUrl.addOnSuccessListener { uri ->
                val imageUrl = uri!!.toString()
                subCategory.image = imageUrl
                operations.setImageStringUrlInImageView(subCategory.image, addNewSubCategoryDialog.btnCategoryImage_AddCategoryDialog, mContext)
                progressDialog.dismiss()
                Toast.makeText(activity, "تم تحميل الصورة بنجاح!", Toast.LENGTH_SHORT).show()
            }.addOnFailureListener {
                    e ->
                progressDialog.dismiss()
                Toast.makeText(activity, "Failed "+ e.message, Toast.LENGTH_SHORT).show()
            }
        }.addOnFailureListener {
                e ->
            progressDialog.dismiss()
            Toast.makeText(activity, "Failed "+ e.message, Toast.LENGTH_SHORT).show()
        }.addOnProgressListener {
                taskSnapshot ->
            progressDialog.setMessage(" تحميل "+ (100 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount) + " %")
        }
    }

    companion object {

        /**
         * One shared instance, which other screens pass to HomeScreen.showFragment the same way
         * this screen uses MainCategoriesFragment.instance and ItemsFragment.instance.
         */
        var instance: SubCategoriesFragment = SubCategoriesFragment()
            @Synchronized get
    }

}
