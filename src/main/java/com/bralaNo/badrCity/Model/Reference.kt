/*
 * Value holder for three path strings named main, sub and item.
 */
package com.bralaNo.badrCity.Model

data class Reference(
    var main: String,
    var sub: String,
    var item: String
) {
}
