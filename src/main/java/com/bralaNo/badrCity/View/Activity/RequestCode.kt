/*
 * Pairs each request kind with a numeric id and a string label.
 */
package com.bralaNo.badrCity.View.Activity

enum class RequestCode(val id: Int, val child: String) {

    MAIN_IMAGE(121, "MAIN_IMAGE"),
    MENU_IMAGE(15, "MENU_IMAGE"),
    VIDEO(123, "VIDEO");

}
