/*
 * Shows the Firestore "News" collection as a live list, newest first, and lets an admin add or
 * edit items through a dialog. Opening the dialog resets or fills the shared news value, the
 * isImageSelected flag and the newNews flag. Picking an image starts an upload to the matching
 * Storage folder, and a successful upload writes the download URL into news.image. Saving checks
 * the fields and the image, asks for confirmation, then writes news to Firestore. It can then push
 * a notification that points at the written document. Because the dialog, the image result and the
 * save all work on the same fields, a dialog must be open before an image result or save arrives.
 */
package com.bralaNo.badrCity.View.Fragment

import android.app.Activity.RESULT_OK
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bralaNo.badrCity.Adapter.NewsAdapter
import com.bralaNo.badrCity.Class.App
import com.bralaNo.badrCity.Class.NotificationSender
import com.bralaNo.badrCity.Class.Operations
import com.bralaNo.badrCity.Model.AccountType
import com.bralaNo.badrCity.Model.News
import com.bralaNo.badrCity.Model.NotificationBody
import com.bralaNo.badrCity.Model.NotificationType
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
import com.google.firebase.storage.UploadTask

import java.text.SimpleDateFormat
import java.util.Date

class NewsFragment : Fragment() {

    companion object {
        /**
         * The fragment is held in the companion, and its getter is synchronized, so reads from
         * different threads take the same lock.
         */
        @get:Synchronized
        var instance = NewsFragment()
    }

    /**
     * Set in onAttach and used later for the adapter, dialogs and image loading, so none of those
     * may run before the fragment is attached.
     */
    private lateinit var mContext: Context
    private lateinit var newsFragmentView: View
    private lateinit var addNewsDialog: Dialog
    private val app = App.instance
    val operations = Operations.instance
    private val db = FirebaseFirestore.getInstance()
    private lateinit var newsCollection: CollectionReference
    private lateinit var newsAdapter: NewsAdapter
    private lateinit var dataPath: String
    private val NEWS_IMAGE_REQUEST_CODE = 20
    /**
     * True once an image has arrived from the picker, or when an edited item already has one;
     * saveNews refuses to write while it is false.
     */
    private var isImageSelected = false
    private lateinit var newsStorageReference: StorageReference
    /**
     * Year-first, zero-padded and 24-hour, so the strings sort in the same order as the times they
     * record; newsRecyclerViewSetUp depends on this for its ordering.
     */
    val dateFormat = SimpleDateFormat("yyyy/MM/dd , HH:mm:ss")
    private lateinit var news: News
    /**
     * Tells the upload callback whether to restore the edited item's original timestamp.
     */
    private var newNews = true
    /**
     * Copy of the edited item's timestamp, taken in editNewsDialog and read back after an image
     * upload in edit mode.
     */
    private lateinit var editNewsTimeStamp: String

    override fun onAttach(context: Context) {
        // Stored before super so mContext is ready for every later lifecycle step.
        mContext = context
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.news_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Kept because initialize and its helpers look up views here, and onViewCreated runs
        // before onStart needs newsAdapter.
        newsFragmentView = view
        initialize()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initialize() {
        /* show button for admin */
        if (App.accountType == AccountType.Admin)
            // Only admins get the visible add button; for other accounts it keeps its layout
            // visibility.
            showAdminView()
        // The same name is used for the Firestore collection and the Storage folder that holds
        // uploaded images.
        dataPath = "News"
        newsCollection = db.collection(dataPath)
        newsStorageReference = FirebaseStorage.getInstance().reference.child(dataPath)
        newsRecyclerViewSetUp()
    }

    private fun newsRecyclerViewSetUp() {
        // Newest first by the stored timeStamp field, which holds the formatted string written in
        // addNewsInFirestore: year first and 24-hour, so the text order is the time order.
        val query = newsCollection.orderBy("timeStamp", Query.Direction.DESCENDING)

        val options =
            FirestoreRecyclerOptions.Builder<News>().setQuery(query, News::class.java).build()
        // Built here and not in onStart, because onStart and onStop call into this lateinit
        // adapter.
        newsAdapter = NewsAdapter(mContext, options)
        newsAdapter.notifyDataSetChanged()
        newsAdapter.setOnItemClickListener(object : NewsAdapter.OnItemClickListener {
            override fun onItemClick(documentSnapshot: DocumentSnapshot?, position: Int) {
                val news: News? = documentSnapshot?.toObject(News::class.java)
                val bundle = Bundle()
                // The snapshot id is passed under "newsId", and the shared ViewNewsFragment
                // instance is shown through HomeScreen, so the host activity must be a HomeScreen.
                bundle.putString("newsId", documentSnapshot!!.id)
                ViewNewsFragment.getInstance().arguments = bundle
                (activity as HomeScreen).showFragment(ViewNewsFragment.getInstance())
            }

            override fun onEditClick(documentSnapshot: DocumentSnapshot?, position: Int) {
                val news: News? = documentSnapshot?.toObject(News::class.java)
                // The document id is kept so the later save overwrites this same document.
                editNewsDialog(news!!, documentSnapshot!!.id)
            }
        })

        /* id is refer to recycleView */
        val rvNews = newsFragmentView.findViewById<RecyclerView>(R.id.newsRecyclerView)
        /* the RecyclerView's own size does not change with the adapter contents */
        rvNews.setHasFixedSize(true)
        /* have the RecyclerView be nested inside another scrolling container */
        rvNews.isNestedScrollingEnabled = true
        /* a layout manager is needed */
        /* gridLayoutManager use this when you want the inner items to have the same size of one another */
        rvNews.layoutManager = GridLayoutManager(rvNews.context, 1)
        rvNews.adapter = newsAdapter
        // Keeps up to 10000 off-screen item views cached, so scrolling back reuses them without
        // binding them again.
        rvNews.setItemViewCacheSize(10000)
    }

    override fun onStart() {
        super.onStart()
        // The adapter receives Firestore updates only between onStart and onStop.
        newsAdapter.startListening()
    }

    override fun onStop() {
        super.onStop()
        newsAdapter.stopListening()
    }

    private fun showAdminView() {
        val fabAddNews = newsFragmentView.findViewById<FloatingActionButton>(R.id.fab_addNewNews)
        fabAddNews.visibility = View.VISIBLE
        fabAddNews.setOnClickListener { addNewNewsDialog() }
    }

    private fun addNewNewsDialog() {
        // A fresh add resets the shared news fields and the image flag, so nothing is carried over
        // from an earlier dialog.
        newNews = true
        isImageSelected = false
        news = News
        news.title = ""
        news.description = ""
        news.timeStamp = ""
        news.image = ""
        addNewsDialog = Dialog(mContext)
        addNewsDialog.setContentView(R.layout.add_news_dialog)
        addNewsDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // With cancelling off, the close button is the only way to dismiss the dialog.
        addNewsDialog.setCancelable(false)
        val btnClose = addNewsDialog.findViewById<TextView>(R.id.btnClose_AddNewsDialog)
        btnClose.setOnClickListener {
            closeAddNewsDialog()
        }
        val btnNewsImage = addNewsDialog.findViewById<ImageView>(R.id.btnNewsImage_AddNewsDialog)
        btnNewsImage.setOnClickListener {
            addNewsImage()
        }
        val btnAdd = addNewsDialog.findViewById<LinearLayout>(R.id.btnAdd_AddNewsDialog)
        btnAdd.setOnClickListener {
            // An empty id is passed because a new item gets a generated document id in
            // addNewsInFirestore.
            saveNews(true, "")
        }
        addNewsDialog.show()
    }

    private fun editNewsDialog(editNews: News, id: String) {
        // Saved apart from news because an image upload can run while editing, and its callback
        // restores this value.
        editNewsTimeStamp = editNews.timeStamp
        newNews = false
        news = News
        news.title = editNews.title
        news.description = editNews.description
        news.timeStamp = editNews.timeStamp
        news.image = editNews.image
        // An existing item that already has an image can be saved without choosing a new one.
        isImageSelected = news.image.isNotEmpty()
        addNewsDialog = Dialog(mContext)
        addNewsDialog.setContentView(R.layout.add_news_dialog)
        addNewsDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        addNewsDialog.setCancelable(false)
        addNewsDialog.findViewById<EditText>(R.id.etNewsTitle_AddNewsDialog).setText(news.title)
        addNewsDialog.findViewById<EditText>(R.id.etNewsDescription_AddNewsDialog)
            .setText(news.description)
        // Shows the current image inside the image button so the admin can see what will be kept.
        operations.setImageStringUrlInImageView(
            news.image,
            addNewsDialog.findViewById(R.id.btnNewsImage_AddNewsDialog),
            mContext
        )
        val btnClose = addNewsDialog.findViewById<TextView>(R.id.btnClose_AddNewsDialog)
        btnClose.setOnClickListener {
            closeAddNewsDialog()
        }
        val btnNewsImage = addNewsDialog.findViewById<ImageView>(R.id.btnNewsImage_AddNewsDialog)
        btnNewsImage.setOnClickListener {
            addNewsImage()
        }
        val btnAdd = addNewsDialog.findViewById<LinearLayout>(R.id.btnAdd_AddNewsDialog)
        btnAdd.setOnClickListener {
            saveNews(false, id)
        }
        addNewsDialog.show()
    }

    fun closeAddNewsDialog() {
        addNewsDialog.dismiss()
    }

    private fun saveNews(isNew: Boolean, id: String) {
        // All four checks must pass. The image check needs both an https URL in news.image, which
        // a finished upload provides, and the isImageSelected flag.
        if (operations.isEditTextValid(
                addNewsDialog.findViewById(R.id.etNewsTitle_AddNewsDialog)
            )
            && operations.isEditTextValid(
                addNewsDialog.findViewById(R.id.etNewsDescription_AddNewsDialog)
            )
            && news.image.contains("https://")
            && isImageSelected
        ) {
            // capitalize upper-cases only the first character, so "local market" becomes "Local
            // market".
            news.title = operations.getEditTextString(
                addNewsDialog.findViewById(R.id.etNewsTitle_AddNewsDialog)
            ).capitalize()
            news.description = operations.getEditTextString(
                addNewsDialog.findViewById(R.id.etNewsDescription_AddNewsDialog)
            ).capitalize()
            /* add news in firebase firestore */
            val loadingProgressbar =
                addNewsDialog.findViewById<ProgressBar>(R.id.loadingProgressbar_AddNewsDialog)
            // The progress bar stays visible until the write succeeds or fails, or until the
            // confirmation is declined.
            loadingProgressbar.visibility = View.VISIBLE
            addNewsInFirestore(isNew, id)
        } else if (!news.image.contains("https://") || !isImageSelected) {
            Toast.makeText(activity, "برجاء إختيار الصورة !", Toast.LENGTH_SHORT).show()
        }
    }

    private fun addNewsInFirestore(isNew: Boolean, id: String) {
        /* display alert dialog */
        AlertDialog.Builder(mContext)
            .setTitle(mContext.getString(R.string.save))
            .setMessage(mContext.getString(R.string.save_confirmation))
            /* Specifying a listener allows you to take an action before dismissing the dialog.
               The dialog is pass as a parameter to the method. */
            .setPositiveButton(mContext.getString(R.string.yes)) { dialog, which ->
                val docRef = if (isNew)
                    newsCollection.document()
                else
                    newsCollection.document(id)
                // New items are stamped with the current time in dateFormat's pattern. Edited
                // items keep the timestamp copied in editNewsDialog.
                if (isNew) {
                    news.timeStamp = dateFormat.format(Date())
                } else {
                    editNewsTimeStamp
                }
                // set writes the whole news value, replacing every field of an existing document
                // with the dialog's values.
                docRef.set(news)
                    .addOnSuccessListener {
                        Toast.makeText(activity, "تم بنجاح !", Toast.LENGTH_SHORT).show()
                        /* if add notification yes is checked then push notification */
                        if (addNewsDialog.findViewById<RadioGroup>(R.id.addNotificationRG).checkedRadioButtonId == R.id.yesRB) {
                            pushNotification(news, docRef.path)
                        }
                        addNewsDialog.findViewById<ProgressBar>(R.id.loadingProgressbar_AddNewsDialog).visibility =
                            View.GONE
                        closeAddNewsDialog()
                    }.addOnFailureListener {
                        // On failure the add dialog stays open with its input, so the admin can
                        // try again.
                        Toast.makeText(activity, it.message.toString(), Toast.LENGTH_SHORT).show()
                        addNewsDialog.findViewById<ProgressBar>(R.id.loadingProgressbar_AddNewsDialog).visibility =
                            View.GONE
                    }
                // The confirmation closes straight away; the write above finishes later through
                // its listeners.
                dialog.dismiss()
            }
            .setNegativeButton(mContext.getString(R.string.no)) { dialog, which ->
                addNewsDialog.findViewById<ProgressBar>(R.id.loadingProgressbar_AddNewsDialog).visibility =
                    View.GONE
            }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(false)
            .show()
    }

    /** push notification */
    fun pushNotification(news: News, path: String) {
        // Arguments are in constructor order: the News type id, title, description, an empty
        // string, the image URL and the document path.
        val notificationBody =
            NotificationBody(
                NotificationType.News.id,
                news.title,
                news.description,
                "",
                news.image,
                path
            )
        NotificationSender(notificationBody, mContext).createNotification()
    }

    /** choose image from file */
    private fun addNewsImage() {
        // GET_CONTENT with an image MIME type, wrapped in a chooser, lets the user pick from any
        // app that offers images; the result comes back to onActivityResult under
        // NEWS_IMAGE_REQUEST_CODE.
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(
            Intent.createChooser(intent, getString(R.string.select_image_chooser)),
            NEWS_IMAGE_REQUEST_CODE
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pick with a URI starts an upload; a cancelled picker leaves
        // isImageSelected as it was.
        if (requestCode == NEWS_IMAGE_REQUEST_CODE && resultCode == RESULT_OK && data?.data != null) {
            // The flag is set before the upload finishes, so saveNews also needs the https URL
            // that only a finished upload writes into news.image.
            isImageSelected = true
            val imageUri: Uri = data.data!!
            uploadImageToFirebaseStorage(imageUri)
        } else if (!isImageSelected) {
            isImageSelected = false
        }
    }

    private fun uploadImageToFirebaseStorage(newsImageUri: Uri) {
        val progressDialog = ProgressDialog(activity)
        progressDialog.setTitle("تحميل ...")
        progressDialog.setCancelable(false)
        progressDialog.show()
        // Each upload gets a file name from the current milliseconds plus ".jpg", so two uploads
        // made at different moments don't overwrite each other.
        newsStorageReference.child(System.currentTimeMillis().toString() + ".jpg")
            .putFile(newsImageUri)
            .addOnSuccessListener { taskSnapshot: UploadTask.TaskSnapshot ->
                taskSnapshot.metadata!!.reference!!.downloadUrl.addOnSuccessListener { uri: Uri ->
                    news.image = uri.toString()
                    // The image is shown from its download URL, which also confirms that the
                    // stored value can be loaded.
                    operations.setImageStringUrlInImageView(
                        news.image,
                        addNewsDialog.findViewById(R.id.btnNewsImage_AddNewsDialog),
                        mContext
                    )
                    progressDialog.dismiss()
                    if (!newNews)
                        // Restores the edited item's original timestamp on the shared news value
                        // after a successful upload in edit mode.
                        news.timeStamp = editNewsTimeStamp
                    Toast.makeText(activity, "تم تحميل الصورة بنجاح!", Toast.LENGTH_SHORT)
                        .show()
                }.addOnFailureListener {
                    // Either failure closes the progress dialog and leaves news.image as it was.
                    progressDialog.dismiss()
                    Toast.makeText(activity, "Failed " + it.message, Toast.LENGTH_SHORT).show()
                }
            }
            .addOnFailureListener {
                progressDialog.dismiss()
                Toast.makeText(activity, "Failed " + it.message, Toast.LENGTH_SHORT).show()
            }
            .addOnProgressListener { taskSnapshot: UploadTask.TaskSnapshot ->
                progressDialog.setMessage(
                    " تحميل " + 100 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount + " %"
                )
            }
    }
}
