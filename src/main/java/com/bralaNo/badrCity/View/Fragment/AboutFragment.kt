/*
 * Shows the app's about text, taken from App.contactInfo, in the about_fragment layout. Only a
 * singleton accessor, the context capture and the text fill are defined here.
 */
package com.bralaNo.badrCity.View.Fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bralaNo.badrCity.Class.App
import com.bralaNo.badrCity.R

class AboutFragment : Fragment() {

    companion object {
        @get:Synchronized
        var instance = AboutFragment()
    }

    private lateinit var mContext: Context

    override fun onAttach(context: Context) {
        mContext = context
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.about_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The text is replaced only when contactInfo and its about value are non-null and
        // non-empty. Otherwise the layout's default text stays.
        App.contactInfo?.about?.let {
            if (it.isNotEmpty()) {
                view.findViewById<TextView>(R.id.aboutDescription).text = it
            }
        }
        super.onViewCreated(view, savedInstanceState)
    }
}
