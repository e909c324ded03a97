/*
 * Item kinds with ids 1 to 5; Best1 carries 5, Best3 carries 3.
 */
package com.bralaNo.badrCity.Model

enum class ItemType(val id: Int) {
    Normal(1), New(2), Best3(3), Best2(4), Best1(5)
}
