/*
 * Notification payload: an Int type, text, logo, image and document path.
 */
package com.bralaNo.badrCity.Model

data class NotificationBody(
    var type: Int,
    var title: String,
    var message: String,
    var logo: String,
    var image: String,
    var documentPath: String
) {
}
