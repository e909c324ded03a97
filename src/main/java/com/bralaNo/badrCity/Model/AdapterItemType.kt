/*
 * Adapter row kinds with numeric ids: Add is 1, Cell is 2.
 */
package com.bralaNo.badrCity.Model

enum class AdapterItemType(val id: Int) {
    Add(1),
    Cell(2)


}
