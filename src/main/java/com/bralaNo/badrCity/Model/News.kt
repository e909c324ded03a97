/*
 * One shared news record; timeStamp is a String, and every field defaults to empty.
 */
package com.bralaNo.badrCity.Model

import java.io.Serializable

@com.google.firebase.firestore.IgnoreExtraProperties
object News : Serializable {
    var title: String = ""
    var timeStamp: String = ""
    var image: String = ""
    var description: String = ""
}
