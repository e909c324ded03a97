/*
 * One shared place record whose type holds an ItemType id, defaulting to Normal (1).
 */
package com.bralaNo.badrCity.Model

import com.google.firebase.firestore.GeoPoint

import java.io.Serializable

@com.google.firebase.firestore.IgnoreExtraProperties
object Item : Serializable {
    var name: String = ""
    /**
     * Every lateinit field here throws if read before assignment.
     */
    lateinit var logo: String
    lateinit var location: String
    var type: Int = ItemType.Normal.id
    lateinit var geoPoint: GeoPoint
    lateinit var menuList: List<String>
    lateinit var numberList: List<String>
    lateinit var link: String
    lateinit var service: String
}
