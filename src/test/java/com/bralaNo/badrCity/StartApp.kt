/*
 * Starts from the splash with sample data, as a user would, and prints the home screen's class,
 * toolbar title, drawer entries and category rows, adding the admin controls in the admin build.
 */
package com.bralaNo.badrCity

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start, not a test: hosts the app as Robolectric does and prints what the screen shows.
 * mvn -B test -Dtest=StartApp            (user build)
 * mvn -B test -Dtest=StartApp -Dadmin    (admin build: sign-in dialog, then the admin controls)
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Only the presence of the property is checked, so -Dadmin with no value selects the admin
        // build.
        val admin = System.getProperty("admin") != null
        Host.reset(admin)
        Host.sampleData()
        val home = if (admin) Host.startFromSplash(Host.ADMIN_PASSWORD) { println("Sign-in dialog shown: " + it.isShowing) }
        else Host.startFromSplash()
        println("Screen: " + home.javaClass.simpleName)
        println("Toolbar title: " + home.findViewById<TextView>(R.id.toolbar_title).text)
        println("Drawer: " + Host.drawerItems(home).joinToString(" | "))
        for (row in Host.rows(home.findViewById<RecyclerView>(R.id.subCategoriesRecyclerView))) {
            // A visible edit button marks a row as having admin controls, so the printed line then
            // adds them and the row's prior.
            val controls = if (row.findViewById<View>(R.id.editBtn).visibility == View.VISIBLE) "  [edit] [delete] prior " + Host.text(row, R.id.priorTv) else ""
            println("Row: " + Host.text(row, R.id.titleTv) + controls)
        }
        if (admin) println("Add button shown: " + (home.findViewById<View>(R.id.fab_addNewMainCategory).visibility == View.VISIBLE))
    }
}
