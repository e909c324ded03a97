/*
 * Keeps app-wide mutable state in companion fields that any code can read or overwrite: account
 * type, reference, optional contact info and search text.
 */
package com.bralaNo.badrCity.Class

import com.bralaNo.badrCity.Model.AccountType
import com.bralaNo.badrCity.Model.Contact
import com.bralaNo.badrCity.Model.Reference

class App {
    companion object {
        var accountType = AccountType.User
        @get:Synchronized
        var instance = App()
        var reference = Reference("", "", "")
        var contactInfo: Contact? = null
        var searchText : String = ""
    }


}
