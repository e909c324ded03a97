/*
 * Two account roles, User and Admin, with no attached data.
 */
package com.bralaNo.badrCity.Model

enum class AccountType {
    User, Admin
}
