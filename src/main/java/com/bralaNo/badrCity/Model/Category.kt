/*
 * One shared category; prior defaults to 99, while title and image are lateinit.
 */
package com.bralaNo.badrCity.Model

import java.io.Serializable

@com.google.firebase.firestore.IgnoreExtraProperties
object Category : Serializable {

    var prior: Int = 99
    lateinit var title: String
    lateinit var image: String
}
