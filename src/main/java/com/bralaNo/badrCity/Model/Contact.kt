/*
 * One shared set of contact strings, all empty until assigned; not Serializable, unlike ADS.
 */
package com.bralaNo.badrCity.Model

@com.google.firebase.firestore.IgnoreExtraProperties
object Contact {
    var facebook: String = ""
    var calling: String = ""
    var about: String = ""
    var contact_us: String = ""
    var addActivity: String = ""
    var whatsApp: String = ""
    var googlePlay: String = ""
}
