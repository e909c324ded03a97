/*
 * Shows a single news item read from the Firestore "News" collection, using the document id passed
 * in the fragment arguments under "newsId". After the view is created, initialize hides the host's
 * action bar, wires the back button and starts the read. When the document exists, fetchData maps
 * it to News and displayNews fills the image, date, title and description views. The back button
 * hands control back to the host's NewsFragment.
 */
package com.bralaNo.badrCity.View.Fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bralaNo.badrCity.Class.App
import com.bralaNo.badrCity.Class.Operations
import com.bralaNo.badrCity.Model.News
import com.bralaNo.badrCity.R
import com.bralaNo.badrCity.View.Activity.HomeScreen
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore

class ViewNewsFragment : Fragment() {

    private val app = App.instance
    private val operations= Operations.instance
    private lateinit var dataPath : String
    private lateinit var homeScreen : HomeScreen
    private lateinit var viewNewsFragmentView:View
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()


    private lateinit var newsCollection : CollectionReference
    private lateinit var news: News
    private var newsId = ""

    private var mContext: Context? = null


    companion object {
        /**
         * Shared instance that other code can fetch or replace through getInstance and
         * setInstance.
         */
        private var instance = ViewNewsFragment()
        @Synchronized
        fun getInstance(): ViewNewsFragment {
            return instance
        }

        fun setInstance(fragment: ViewNewsFragment) {
            instance = fragment
        }
    }
    override fun onAttach(context: Context) {
        this.mContext = context
        super.onAttach(context)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_news_fragment, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This must be stored before initialize, because every findViewById lookup goes through
        // this view.
        viewNewsFragmentView = view
        initialize()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initialize(){
        // Throws ClassCastException if the host activity is not a HomeScreen.
        homeScreen = activity as HomeScreen
        homeScreen.supportActionBar!!.hide()
        val bundle: Bundle? = arguments

        // If there are no arguments or no "newsId" key, Kotlin's nullable toString yields the text
        // "null", and that becomes the document id.
        newsId = bundle?.getString("newsId").toString()
        dataPath = "News"
        newsCollection = db.collection(dataPath)
        (viewNewsFragmentView.findViewById(R.id.backBtn) as ImageView).setOnClickListener{
            back()
        }

        fetchData()
    }

    private fun fetchData(){
        newsCollection.document(newsId).get().addOnSuccessListener { documentSnapshot ->
            documentSnapshot.takeIf { it.exists() }?.apply {
                // The !! throws if the snapshot cannot be mapped to News.
                news = documentSnapshot.toObject(News::class.java)!!
                displayNews()
            }
        }
    }

    private fun displayNews(){
        operations.setImageStringUrlInImageView(news.image,(viewNewsFragmentView.findViewById(R.id.image) as ImageView),homeScreen)

        // Empty fields are skipped, so the layout's placeholder text stays in place.
        if(news.timeStamp.isNotEmpty()){
            (viewNewsFragmentView.findViewById(R.id.date) as TextView).text = news.timeStamp
        }

        if(news.title.isNotEmpty()){
            (viewNewsFragmentView.findViewById(R.id.title) as TextView).text = news.title
        }

        if(news.description.isNotEmpty()){
            (viewNewsFragmentView.findViewById(R.id.description) as TextView).text = news.description
        }
    }

    private fun back(){
        homeScreen.showFragment(NewsFragment.instance)
    }
}
