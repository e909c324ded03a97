/*
 * Advertisement kinds, each with a numeric id stored in ADS.type.
 */
package com.bralaNo.badrCity.Model

enum class ADSType(val id: Int) {
    Link(1), Video(2), Images(3)
}
