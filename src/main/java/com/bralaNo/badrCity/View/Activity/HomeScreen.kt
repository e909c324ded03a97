/*
 * Hosts the app's main screen: a right-to-left drawer layout whose menu swaps fragments into one
 * container, opens contact links, or starts a phone call. On creation it sets up the toolbar and
 * drawer, shows the main categories fragment unless state is being restored, and loads contact
 * details from Firestore. If it was launched with a notification type and document path, it opens
 * that ad or news item, first asking non-User accounts to sign in with the admin email and a
 * password. showFragment records the current fragment, and onBackPressed uses it to pick the
 * screen to return to, or to exit on a second press within two seconds. Calling waits on the
 * CALL_PHONE permission, keeping the number in a field until the result arrives.
 */
package com.bralaNo.badrCity.View.Activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.bralaNo.badrCity.Class.App
import com.bralaNo.badrCity.Class.Connection
import com.bralaNo.badrCity.Class.Operations
import com.bralaNo.badrCity.Model.ADS
import com.bralaNo.badrCity.Model.ADSType
import com.bralaNo.badrCity.Model.AccountType
import com.bralaNo.badrCity.Model.Contact
import com.bralaNo.badrCity.Model.NotificationType
import com.bralaNo.badrCity.R
import com.bralaNo.badrCity.View.Fragment.ADSDashboardFragment
import com.bralaNo.badrCity.View.Fragment.ADSDataFragment
import com.bralaNo.badrCity.View.Fragment.AboutFragment
import com.bralaNo.badrCity.View.Fragment.ItemsFragment
import com.bralaNo.badrCity.View.Fragment.MainCategoriesFragment
import com.bralaNo.badrCity.View.Fragment.NewsFragment
import com.bralaNo.badrCity.View.Fragment.SubCategoriesFragment
import com.bralaNo.badrCity.View.Fragment.ViewNewsFragment
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.android.synthetic.main.home_screen.*

class HomeScreen : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener
{

    companion object{
        @get:Synchronized
        var instance:HomeScreen = HomeScreen()
    }

    // Set by every showFragment call and read by onBackPressed to choose where back leads; it
    // stays unset until the first showFragment.
    private lateinit var currentFragment:Fragment
    private lateinit var previousFragment:Fragment
    private val operations = Operations.instance
    private lateinit var headView:View
    // Time in milliseconds of the last back press on a top-level screen; zero means no press is
    // pending.
    private var backPressedTime = 0L
    private lateinit var backToast:Toast
    private val app = App.instance
    private lateinit var sharedPreferences:SharedPreferences
    private lateinit var sharedPreferencesEditor:SharedPreferences.Editor
    private val db = FirebaseFirestore.getInstance()
    // Starts as the Contact value and is replaced by the Firestore copy once getContactData
    // succeeds; menu items read it at click time, so a tap before loading uses the starting
    // values.
    private var contactInfo = Contact
    private val connection = Connection.instance
    private lateinit var loginDialog:Dialog
    private lateinit var auth:FirebaseAuth
    // Kept so initialize can tell a fresh start (null) from a recreation, where the fragment
    // manager restores the shown fragment itself.
    private var instanceState:Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home_screen)


        // Forces right-to-left layout for the whole window whatever the device locale, so the
        // drawer at START opens from the right.
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        instanceState = savedInstanceState

        initialize()

    }

    private fun initialize()
    {
        operations.requestInternetPermissions(this)
        auth = FirebaseAuth.getInstance()

        // Only User accounts lose the ads dashboard menu item; every other account type keeps it.
        if (App.accountType == AccountType.User) hideAdsItem()

        sharedPreferences = getSharedPreferences("BadrCityApp", MODE_PRIVATE)
        sharedPreferencesEditor = sharedPreferences.edit()

        toolbarSetUp()

        // Adding the home fragment only on a fresh start keeps a second copy from replacing the
        // one restored from saved state.
        if (instanceState == null)
        {
            showFragment(MainCategoriesFragment.instance)
            setToolbarTitle(getString(R.string.home_page))
        }

        getContactData()

        // Both extras must be present; a User account opens the item at once, any other account
        // must log in through the dialog first.
        if (intent.hasExtra("notification_type") && intent.hasExtra("documentPath"))
        {
            if (App.accountType == AccountType.User) openNotificationView()
            else loginDialog()
        }


    }

    // The dialog cannot be cancelled, so a successful login is the only way past it; the
    // transparent background lets the layout's own shape show.
    @SuppressLint("InflateParams")
    private fun loginDialog()
    {
        loginDialog = Dialog(this)
        loginDialog.setContentView(R.layout.admin_login_dialog)
        loginDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        loginDialog.setCancelable(false)
        loginDialog.findViewById<Button>(R.id.login_btn).setOnClickListener { logIn() }
        loginDialog.show()
    }

    // The progress bar appears only when Operations accepts the password field, and the sign-in
    // result hides it again.
    private fun logIn()
    {
        operations.apply {
            if (isPasswordValid(loginDialog.findViewById(R.id.password_et)))
            {
                loginDialog.findViewById<ProgressBar>(R.id.loadingProgressbar_loginDialog).visibility = View.VISIBLE
                loginByPassword(getPassword(loginDialog.findViewById(R.id.password_et)))
            }
        }

    }

    // Signs in with the fixed admin email from resources plus the typed password; the listener is
    // tied to this activity. On success the dialog closes and the notification target opens; on
    // failure a toast appears and the dialog stays up for another try.
    private fun loginByPassword(password:String)
    {
        auth.signInWithEmailAndPassword(getString(R.string.admin_email) , password)
            .addOnCompleteListener(this) { task ->
                loginDialog.findViewById<ProgressBar>(R.id.loadingProgressbar_loginDialog).visibility = View.GONE

                task.apply {
                    if (isSuccessful)
                    {
                        loginDialog.dismiss()
                        openNotificationView()
                    }

                    else Toast.makeText(this@HomeScreen, "برجاء إدخال بيانات صحيحة !", Toast.LENGTH_LONG).show()
                }

            }
    }


    private fun openNotificationView()
    {
        // A missing extra reads as 0; any value matching neither the Ads nor the News id opens
        // nothing.
        val notificationType = intent.getIntExtra("notification_type", 0)

        when (notificationType) {
            NotificationType.Ads.id -> openAdsNotification()
            NotificationType.News.id -> openNewsNotification()
        }

    }

    private fun openAdsNotification()
    {
        val documentPath = intent.getStringExtra("documentPath")
        // initialize checked that documentPath exists before this path runs; a missing document or
        // a failed read shows nothing.
        db.document(documentPath!!).get().addOnSuccessListener { document ->

            if (document.exists()) {

                val ads = document.toObject(ADS::class.java)!!

                // Link-type ads open their link through Connection; any other type is shown in
                // ADSDataFragment with isNotification set to true.
                if (ads.type == ADSType.Link.id) connection.openLink(this, ads.link)
                else {
                    val bundle = Bundle()
                    bundle.putBoolean("isNotification", true)
                    bundle.putSerializable("ADS", ads)
                    showFragment(ADSDataFragment.instance.apply { arguments = bundle })
                }
            }


        }
    }

    private fun openNewsNotification()
    {
        val documentPath = intent.getStringExtra("documentPath")
        // Only the document id is passed on, under the key newsId.
        db.document(documentPath!!).get().addOnSuccessListener { document ->

            if (document.exists()) {

                val bundle = Bundle()
                bundle.putString("newsId", document.id)
                showFragment(ViewNewsFragment.getInstance().apply { arguments = bundle })
            }


        }
    }

    private fun hideAdsItem()
    {
        findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.nav_ads).isVisible = false
    }

    private fun toolbarSetUp()
    {
        setSupportActionBar(findViewById(R.id.toolbar))
        // The toggle is subclassed so that closing the drawer also clears the back-press timer,
        // meaning a back press that only closed the drawer never counts toward exiting.
        val toggle = object :
            ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        {

            override fun onDrawerClosed(drawerView: View)
            {
                super.onDrawerClosed(drawerView)

                // reset counter on click back button
                backPressedTime = 0
            }
        }

        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        // The up indicator is replaced with the menu icon so the home button opens the drawer.
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.menu_icon)
        navigationView.setNavigationItemSelectedListener(this)

        headView = navigationView.getHeaderView(0)
    }

    // Fragment items switch the fragment, set the title and close the drawer; contact items act on
    // contactInfo and leave the drawer open. Any id not listed, such as nav_ads, falls through to
    // the ads dashboard. Returning true marks the tapped item as selected.
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean
    {
        when (menuItem.itemId)
        {
            R.id.nav_homepage -> {
                showFragment(MainCategoriesFragment.instance)
                setToolbarTitle(getString(R.string.home_page))
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
            }


            R.id.nav_calling -> { calling(contactInfo.calling) }

            R.id.nav_whatsApp -> { connection.openLink(this, contactInfo.whatsApp) }

            R.id.nav_facebook -> { connection.openLink(this, contactInfo.facebook) }

            R.id.nav_shareApp -> { connection.shareApp(this, contactInfo.googlePlay) }

            R.id.nav_news -> {
                showFragment(NewsFragment.instance)
                setToolbarTitle(getString(R.string.news))
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
            }

            R.id.nav_addActivity -> {
                connection.openLink(this, contactInfo.addActivity)
            }

            R.id.nav_about -> {
                showFragment(AboutFragment.instance)
                setToolbarTitle(getString(R.string.about))
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
            }

            else -> {
                showFragment(ADSDashboardFragment.instance)
                setToolbarTitle(getString(R.string.ads_dashboard))
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
            }
        }

        return true
    }

    private fun setToolbarTitle(title:String)
    {
        findViewById<TextView>(R.id.toolbar_title).text = title
    }

    // Reads Services/Contact once; on success it replaces contactInfo and publishes it to
    // App.contactInfo for other screens, while a missing document or a failure keeps the previous
    // values.
    private fun getContactData()
    {
        db.collection("Services").document("Contact").get()
            .addOnSuccessListener { document ->
                if (document.exists())
                {
                    contactInfo = document.toObject(Contact::class.java)!!
                    App.contactInfo = contactInfo
                }

            }.addOnFailureListener(this) {

            }
    }

    // replace removes whatever fragment was in the container; commitAllowingStateLoss lets this
    // run from Firestore callbacks even after state is saved, though such a change can be lost on
    // restore.
    fun showFragment(fragment: Fragment)
    {
        supportFragmentManager.beginTransaction().replace(R.id.nav_host_fragment, fragment).commitAllowingStateLoss()
        currentFragment = fragment

        // The action bar is hidden for these detail screens and shown for every other fragment.
        // The comparison is by equality with the instances the fragments' companions hold.
        if (fragment == SubCategoriesFragment.instance || fragment == ItemsFragment() || fragment == ItemsFragment.instance
            || fragment == ViewNewsFragment.getInstance() || fragment == ADSDataFragment.instance) supportActionBar!!.hide()
        else supportActionBar!!.show()
    }

    // Uses commit rather than commitAllowingStateLoss, so calling it after state is saved throws.
    fun hideFragment(fragment: Fragment) { supportFragmentManager.beginTransaction().hide(fragment).commit() }


    // An open drawer is closed first; otherwise back follows a fixed map from currentFragment. On
    // the two top-level screens the first press shows a toast and stamps the time, and a second
    // press within 2000 ms exits: presses at 10000 and 11500 exit because 10000 + 2000 > 11500,
    // while a second press at 12500 only restarts the timer. Fragments with no branch here, such
    // as ADSDataFragment, make back do nothing.
    override fun onBackPressed()
    {
        // Any exception in this block is caught and ignored, including reading currentFragment
        // before showFragment has run, and back then does nothing.
        try
        {
            if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)

            else
            {

                if (currentFragment == MainCategoriesFragment.instance || currentFragment == ADSDashboardFragment.instance)
                {
                    if (backPressedTime + 2000 > System.currentTimeMillis())
                    {
                        // backPressedTime starts at 0, so the first press always takes the else
                        // branch and creates backToast before this cancel can run.
                        backToast.cancel()
                        super.onBackPressed()
                    }

                    else
                    {
                        backToast = Toast.makeText(this, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT)
                        backToast.show()
                        backPressedTime = System.currentTimeMillis()
                    }
                }

                else if (currentFragment == SubCategoriesFragment.instance) showFragment(MainCategoriesFragment.instance)

                else if (currentFragment == ItemsFragment.instance || currentFragment == ItemsFragment()) showFragment(SubCategoriesFragment.instance)

                else if (currentFragment == ViewNewsFragment.getInstance() || currentFragment == ViewNewsFragment()) showFragment(NewsFragment.instance)

                else if (currentFragment == NewsFragment.instance || currentFragment == NewsFragment())
                {
                    // The title is reset here because the news and about screens set their own
                    // titles when opened.
                    showFragment(MainCategoriesFragment.instance)
                    setToolbarTitle(getString(R.string.home_page))
                }

                else if (currentFragment == AboutFragment.instance || currentFragment == AboutFragment())
                {
                    showFragment(MainCategoriesFragment.instance)
                    setToolbarTitle(getString(R.string.home_page))
                }

            }
        }
        catch (e:Exception) {}


    }


    // Request code matched in onRequestPermissionsResult to recognise the call-permission reply.
    private val CALL_PHONE_PERMISSION_CODE = 1023
    private lateinit var phoneNumber:String
    // The number is stored in a field because, when the permission is missing, the call happens
    // later in onRequestPermissionsResult.
    fun calling(phoneNumber:String)
    {
        this.phoneNumber = phoneNumber
        checkPermission(Manifest.permission.CALL_PHONE , CALL_PHONE_PERMISSION_CODE)
    }

    private fun checkPermission(permission:String , requestCode:Int)
    {
        // With the permission already granted the call starts at once; otherwise the system prompt
        // is shown and the answer handled below.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
        else Connection.instance.calling(this , phoneNumber)
    }

    override fun onRequestPermissionsResult(requestCode: Int , permissions: Array<String> , grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == CALL_PHONE_PERMISSION_CODE)
        {
            // An empty result array, as when the prompt is dismissed, counts as denied and shows a
            // toast message.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) Connection.instance.calling(this , phoneNumber)
            else Toast.makeText(this, "لن تستطيع الإتصال حتى يتم تفعيل سماحية الإتصال أولا !", Toast.LENGTH_SHORT).show()
        }
    }

}
