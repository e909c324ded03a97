/*
 * Shows the main categories from the Firestore "Categories" collection as a three-column grid
 * ordered by the prior field, and lets an admin add or edit them. initialize builds the collection
 * and storage references, then the adapter, which receives Firestore updates only between onStart
 * and onStop. Tapping an item stores its document id in App.reference.main and shows
 * SubCategoriesFragment. The add and edit dialogs share mainCategory, addNewMainCategoryDialog and
 * isImageSelected with the image picker. A picked image is uploaded to Storage, its download URL
 * goes into mainCategory.image, and after a confirmation prompt saving writes mainCategory to
 * Firestore.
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
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bralaNo.badrCity.Adapter.CategoriesAdapter
import com.bralaNo.badrCity.Class.App
import com.bralaNo.badrCity.Class.Operations
import com.bralaNo.badrCity.Model.AccountType
import com.bralaNo.badrCity.Model.Category
import com.bralaNo.badrCity.R
import com.bralaNo.badrCity.View.Activity.HomeScreen
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

class MainCategoriesFragment : Fragment() {
    /**
     * Set in onAttach; the adapter and every dialog are built with it, so none of them can be
     * created before the fragment is attached.
     */
    lateinit var mContext: Context
    private lateinit var mainCategoriesFragmentView: View
    lateinit var mainCategoriesCollection: CollectionReference
    private lateinit var mainCategoriesStorageReference: StorageReference

    /**
     * Holds the category being added or edited: the dialog fills title, the image upload fills
     * image, and the confirmation prompt fills prior just before the write.
     */
    lateinit var mainCategory: Category
    private lateinit var mainCategoriesAdapter: CategoriesAdapter
    /**
     * Rebuilt on each add or edit. The close, save and upload callbacks reach the dialog's views
     * through this field, so they act on the dialog opened most recently.
     */
    lateinit var addNewMainCategoryDialog: Dialog

    private lateinit var dataPath: String
    /**
     * onActivityResult matches this code to pick out the image chooser's result.
     */
    private val CAT_IMAGE_REQUEST_CODE = 11

    /**
     * Must be true for saveCategory to write anything; it is set by a picked image or by an
     * existing image when editing.
     */
    private var isImageSelected = false

    private val app = App.instance
    val operations = Operations.instance
    private val db = FirebaseFirestore.getInstance()



    override fun onAttach(context: Context) {
        mContext = context
        super.onAttach(context)
    }

    companion object {
        /**
         * One shared instance is created with the companion, and its getter is synchronized on the
         * companion.
         */
        var instance = MainCategoriesFragment()
            @Synchronized get
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.main_categories_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mainCategoriesFragmentView = view

        // Runs here rather than in onCreateView because initialize looks up views through
        // mainCategoriesFragmentView, which is assigned just above.
        initialize()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initialize() {
        // check if current user is admin
        if(App.accountType == AccountType.Admin) showAdminView()
        // initialize firebase dataPath and storage reference
        dataPath = "Categories"
        // Clears the selected main category each time this view is built; an item click sets it
        // again to the tapped document's id.
        App.reference.main = ""
        // dataPath must be assigned first, since both the collection and the storage reference are
        // derived from it.
        mainCategoriesCollection = db.collection(dataPath)
        mainCategoriesStorageReference = FirebaseStorage.getInstance().reference.child(dataPath)

        categoriesRecyclerViewSetUp()
    }

    private fun showAdminView() {
        // The add button stays hidden unless this runs, so only an Admin account can open the add
        // dialog.
        val fab = mainCategoriesFragmentView.findViewById<FloatingActionButton>(R.id.fab_addNewMainCategory)

        fab.visibility = View.VISIBLE
        fab.setOnClickListener {
            addNewCategoryDialog()
        }
    }

    private fun categoriesRecyclerViewSetUp() {
        // Ascending order on prior puts a category with prior 1 before one with prior 99.
        val query = mainCategoriesCollection
                .orderBy("prior", Query.Direction.ASCENDING)

        val mainCategoriesOptions = FirestoreRecyclerOptions.Builder<Category>()
                .setQuery(query, Category::class.java).build()

        mainCategoriesAdapter = CategoriesAdapter(mContext, mainCategoriesOptions)
        mainCategoriesAdapter.notifyDataSetChanged()
        mainCategoriesAdapter.setOnItemClickListener(object : CategoriesAdapter.OnItemClickListener {
            override fun onItemClick(documentSnapshot: DocumentSnapshot?, position: Int) {
                // get the clicked item as Category and open SubCategoriesFragment to show subcategories list
                val category = documentSnapshot?.toObject(Category::class.java)
                val bundle = Bundle()
                bundle.putBoolean("isMainCategory", true)
                bundle.putSerializable("mainCategory", category)
                val obj = SubCategoriesFragment()
                obj.arguments = bundle
                // The id is stored before SubCategoriesFragment is shown, so that fragment can
                // read the selected main category; a null snapshot fails here with a
                // NullPointerException.
                App.reference.main = documentSnapshot!!.id
                // show SubCategoriesFragment
                (activity as HomeScreen).showFragment(SubCategoriesFragment.instance)

            }

            override fun onEditClick(documentSnapshot: DocumentSnapshot?, position: Int) {
                // open add new category dialog to edit current category data
                val category = documentSnapshot?.toObject(Category::class.java)
                // Passing the document id lets saveCategory(false, id) overwrite this same
                // document instead of creating a new one.
                editCategoryDialog(category!!, documentSnapshot!!.id)
            }
        })

        // attach mainCategoriesAdapter to recyclerView
        mainCategoriesFragmentView.findViewById<RecyclerView>(R.id.subCategoriesRecyclerView).apply {
            setHasFixedSize(true)
            isNestedScrollingEnabled = true
            layoutManager = GridLayoutManager(this.context, 3)
            adapter = mainCategoriesAdapter
            // Keeps up to 10000 off-screen item views bound, so scrolling back does not rebind
            // them.
            setItemViewCacheSize(10000)
        }

    }

    override fun onStart() {
        super.onStart()
        // mainCategoriesAdapter is created in onViewCreated, which runs before onStart, so it
        // exists when listening starts here.
        mainCategoriesAdapter.startListening()
    }

    override fun onStop() {
        super.onStop()
        mainCategoriesAdapter.stopListening()
    }

    private fun addNewCategoryDialog() {
        // Reset so that a new category can't be saved until an image has been picked and uploaded
        // in this dialog.
        isImageSelected = false
        // Title and image are cleared before the empty dialog opens, so values from an earlier
        // edit don't carry over into the new category.
        mainCategory = Category.apply {
            title = ""
            image = ""
        }

        // open add new category dialog
        addNewMainCategoryDialog = Dialog(mContext)
        addNewMainCategoryDialog.setContentView(R.layout.add_new_category_dialog)
        addNewMainCategoryDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Not cancelable, so the dialog closes only through the close button or a successful save.
        addNewMainCategoryDialog.setCancelable(false)

        // button close to hide the dialog
        addNewMainCategoryDialog.findViewById<View>(R.id.btnClose_AddCategoryDialog).setOnClickListener { closeAddNewCategoryDialog() }
        // button select category image
        addNewMainCategoryDialog.findViewById<View>(R.id.btnCategoryImage_AddCategoryDialog).setOnClickListener { addCategoryImage() }
        // button add category to save data to firestore
        addNewMainCategoryDialog.findViewById<View>(R.id.btnAdd_AddCategoryDialog).setOnClickListener { saveCategory(true, "") }

        // show add new category
        addNewMainCategoryDialog.show()
    }

    private fun editCategoryDialog(editCategory: Category, id : String) {
        // Only title and image are copied from the tapped category; the prior field on the next
        // lines is filled from mainCategory.prior.
        mainCategory = Category.apply {
            title = editCategory.title
            image = editCategory.image
        }
        // An existing image counts as selected, so an edit can be saved without picking a new
        // image.
        isImageSelected =  mainCategory.image.isNotEmpty()

        // open add new category dialog
        addNewMainCategoryDialog = Dialog(mContext)
        addNewMainCategoryDialog.setContentView(R.layout.add_new_category_dialog)
        addNewMainCategoryDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        addNewMainCategoryDialog.setCancelable(false)

        addNewMainCategoryDialog.findViewById<EditText>(R.id.etCategoryTitle_AddCategoryDialog).setText(mainCategory.title)
        addNewMainCategoryDialog.findViewById<EditText>(R.id.etCategoryPrior_AddCategoryDialog).setText(mainCategory.prior.toString())
        operations.setImageStringUrlInImageView(mainCategory.image, addNewMainCategoryDialog.findViewById(R.id.btnCategoryImage_AddCategoryDialog), mContext)

        // button close to hide the dialog
        addNewMainCategoryDialog.findViewById<View>(R.id.btnClose_AddCategoryDialog).setOnClickListener { closeAddNewCategoryDialog() }
        // button select category image
        addNewMainCategoryDialog.findViewById<View>(R.id.btnCategoryImage_AddCategoryDialog).setOnClickListener { addCategoryImage() }
        // button update category to save data to firestore
        addNewMainCategoryDialog.findViewById<View>(R.id.btnAdd_AddCategoryDialog).setOnClickListener { saveCategory(false, id) }

        // show add new category
        addNewMainCategoryDialog.show()
    }

    /**
     * Only dismisses the dialog; mainCategory and isImageSelected keep their values until the next
     * dialog resets them.
     */
    internal fun closeAddNewCategoryDialog() {
        addNewMainCategoryDialog.dismiss()
    }

    private fun saveCategory(isNewCategory: Boolean, documentID: String) {
        if (!operations.isEditTextValid(addNewMainCategoryDialog.findViewById<EditText>(R.id.etCategoryTitle_AddCategoryDialog)) ||
                !mainCategory.image.contains("https://") ||
                !isImageSelected) {
            // The toast appears only when an image check fails; an invalid title with a valid
            // image shows nothing from this method.
            if (!mainCategory.image.contains("https://") || !isImageSelected) Toast.makeText(activity, "برجاء إختيار صورة القسم !", Toast.LENGTH_SHORT).show()
        } else {
            // capitalize upper-cases only the first character, so "food" becomes "Food".
            mainCategory.title = operations.getEditTextString(addNewMainCategoryDialog.findViewById<EditText>(R.id.etCategoryTitle_AddCategoryDialog)).capitalize()

            // show progressBar to notify the user that app is working
            addNewMainCategoryDialog.findViewById<ProgressBar>(R.id.loadingProgressbar_AddCategoryDialog).visibility = View.VISIBLE

            // add category data to firestore after uploading its image in storage
            addCategoryInFirestore(isNewCategory, documentID)
        }
    }

    private fun addCategoryInFirestore(isNewCategory: Boolean, documentID: String) {
        // Nothing is written until the user confirms. Only a successful write closes the add
        // dialog.
        AlertDialog.Builder(mContext).apply {
            setTitle(context.getString(R.string.save))
            setMessage(context.getString(R.string.save_confirmation))
            setPositiveButton(context.getString(R.string.yes)) { dialog, _ ->
                mainCategory.prior = (if (operations.getEditTextString(addNewMainCategoryDialog.findViewById<EditText>(R.id.etCategoryPrior_AddCategoryDialog)).isNotEmpty())
                    operations.getEditTextString(addNewMainCategoryDialog.findViewById<EditText>(R.id.etCategoryPrior_AddCategoryDialog)).toIntOrNull() ?: 99
                else 99)
                // document() makes a new document with an automatic id for a new category; an edit
                // targets documentID, and set replaces that document's fields with mainCategory.
                val documentReference = if (isNewCategory) mainCategoriesCollection.document()
                else mainCategoriesCollection.document(documentID)
                documentReference
                        .set(mainCategory).addOnSuccessListener {
                            Toast.makeText(activity, "تم بنجاح !", Toast.LENGTH_SHORT).show()
                            addNewMainCategoryDialog.findViewById<ProgressBar>(R.id.loadingProgressbar_AddCategoryDialog).visibility = View.GONE
                            closeAddNewCategoryDialog()
                        }.addOnFailureListener { e ->
                            Toast.makeText(activity, e.message.toString(), Toast.LENGTH_SHORT).show()
                            // On failure the dialog stays open with its inputs, so the user can
                            // try again.
                            addNewMainCategoryDialog.findViewById<ProgressBar>(R.id.loadingProgressbar_AddCategoryDialog).visibility = View.GONE
                        }
                dialog.dismiss()
            }
            // Declining hides the progress bar but keeps the add dialog open for more changes.
            setNegativeButton(context.getString(R.string.no)) { dialog, _ ->
                addNewMainCategoryDialog.findViewById<ProgressBar>(R.id.loadingProgressbar_AddCategoryDialog).visibility = View.GONE
            }
            setIcon(android.R.drawable.ic_dialog_alert)
            setCancelable(false)
            show()
        }
    }

    private fun addCategoryImage() {
        // Asks for any image type through a chooser; the result comes back to onActivityResult
        // with CAT_IMAGE_REQUEST_CODE.
        var intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT

        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image_chooser)), CAT_IMAGE_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other outcome, such as a cancelled pick, clears isImageSelected, so even an edited
        // category with an existing image can't be saved until a new image is picked.
        if (requestCode == CAT_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data?.data != null) {
            // The flag is set before the upload ends. For a new category, saveCategory still waits
            // for the https download URL that the upload writes into mainCategory.image.
            isImageSelected = true
            uploadImageToFirebaseStorage(data.data!!)
        } else isImageSelected = false
    }

    private fun uploadImageToFirebaseStorage(catImageUri: Uri) {
        // Code for showing progressDialog while uploading
        val progressDialog = ProgressDialog(activity)
        progressDialog.setTitle("تحميل ...")
        progressDialog.setCancelable(false);
        progressDialog.show()

        // Each file is named with the current time in milliseconds plus ".jpg" under the
        // "Categories" folder, so uploads made in different milliseconds don't overwrite each
        // other.
        mainCategoriesStorageReference.child(System.currentTimeMillis().toString() + ".jpg")
                .putFile(catImageUri)
                .addOnSuccessListener { taskSnapshot ->
                    taskSnapshot.metadata!!.reference!!.downloadUrl
                            .addOnSuccessListener { uri ->
                                mainCategory.image = uri.toString() // add image url to category image string
                                // The download URL comes from a second task after the upload. Once
                                // it is in mainCategory.image, the https check in saveCategory
                                // passes and the dialog's image button shows the picture.
                                operations.setImageStringUrlInImageView(mainCategory.image, addNewMainCategoryDialog.findViewById(R.id.btnCategoryImage_AddCategoryDialog), mContext)

                                progressDialog.dismiss()
                                Toast.makeText(activity, "تم تحميل الصورة بنجاح!", Toast.LENGTH_SHORT).show()
                            }.addOnFailureListener { e ->
                                progressDialog.dismiss()
                                // Both failure paths close the progress dialog and leave
                                // mainCategory.image unchanged, while isImageSelected stays true.
                                Toast.makeText(activity, "Failed " + e.message, Toast.LENGTH_SHORT).show()
                            }
                }
                .addOnFailureListener { e ->
                    progressDialog.dismiss()
                    Toast.makeText(activity, "Failed " + e.message, Toast.LENGTH_SHORT).show()
                }
                .addOnProgressListener { taskSnapshot ->
                    val progress = 100 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount
                    // The percent comes from Long division: 512 of 2048 bytes gives 100*512/2048 =
                    // 25.
                    progressDialog.setMessage(" تحميل " + progress + " %")
                }
    }

}
