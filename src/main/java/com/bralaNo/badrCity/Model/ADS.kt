/*
 * A single process-wide advertisement record whose type field holds an ADSType id.
 */
package com.bralaNo.badrCity.Model

import com.google.firebase.firestore.DocumentReference

import java.io.Serializable

@com.google.firebase.firestore.IgnoreExtraProperties
object ADS : Serializable {

    /**
     * Reading companyRef or imageList before assignment throws, since both are lateinit.
     */
    lateinit var companyRef: DocumentReference
    var companyName: String = ""
    var companyLogo: String = ""
    var title: String = ""
    var running: Boolean = false
    lateinit var imageList: List<String>
    var image: String = ""
    var type: Int = ADSType.Link.id
    var link: String = ""
    var video: String = ""
}
