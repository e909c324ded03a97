/*
 * Notification kinds with ids: News is 1, Ads is 2.
 */
package com.bralaNo.badrCity.Model

enum class NotificationType(val id: Int) {
    News(1), Ads(2)
}
