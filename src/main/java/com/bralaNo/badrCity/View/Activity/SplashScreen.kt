/*
 * Opens the app by hiding the system bars, then checking for a network connection before going any
 * further. With no connection, a retry dialog loops back into the same check or closes the
 * activity. With a connection, a user account goes straight to the home screen after a 3000 ms
 * delay. Any other account type must sign in to Firebase with the admin email and a typed password
 * in a dialog. The dialog is stored in a field so the click handler and the sign-in callback can
 * reach its views.
 */
package com.bralaNo.badrCity.View.Activity

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bralaNo.badrCity.Class.App
import com.bralaNo.badrCity.Class.Operations
import com.bralaNo.badrCity.Model.AccountType
import com.bralaNo.badrCity.R
import com.google.firebase.auth.FirebaseAuth
import com.scottyab.showhidepasswordedittext.ShowHidePasswordEditText

class SplashScreen : AppCompatActivity() {

    private val operations = Operations.instance
    private val app = App.instance

    private lateinit var sharedPreferences: SharedPreferences

    private lateinit var auth: FirebaseAuth
    /**
     * Assigned only in loginDialog(); logIn and the sign-in callback read it, so both depend on
     * that dialog having been shown first.
     */
    private lateinit var loginDialog: Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_screen)

        initialize()

    }

    private fun initialize() {
        hideSystemUI()
        sharedPreferences = this.getSharedPreferences("BadrCityApp", Context.MODE_PRIVATE)
        auth = FirebaseAuth.getInstance()
        checkConnectedState()
    }

    /**
     * Retry calls back into this method, so each failed check builds and shows a fresh dialog.
     */
    private fun checkConnectedState() {
        if (!isConnected(this)) {
            buildDialog(this).show()
        } else {
            checkAccountType()
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose between retrying the check and
     * closing the activity.
     */
    private fun buildDialog(c: Context?): AlertDialog.Builder {
        val builder = AlertDialog.Builder(ContextThemeWrapper(this, R.style.AlertDialogDanger))
        builder.setCancelable(false)
        val inflater = LayoutInflater.from(this)
        val view: View = inflater.inflate(R.layout.custom_no_internet_dialogmessage_layout, null)
        builder.setInverseBackgroundForced(true)
        builder.setPositiveButton("إعادة المحاولة") { dialogInterface: DialogInterface, _: Int ->
            checkConnectedState()
        }
        builder.setNegativeButton("لاحقا") { dialogInterface: DialogInterface, _: Int ->
            finish()
        }
        builder.setView(view)
        return builder
    }

    /**
     * Returns true only when an active network is connected or connecting and the Wi-Fi or mobile
     * network is too. For example, an active network of another type with Wi-Fi and mobile both
     * down gives false.
     */
    private fun isConnected(context: Context): Boolean {
        val connectivityManager = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val networkInfo = connectivityManager.activeNetworkInfo
        var connected = false
        if (networkInfo != null && networkInfo.isConnectedOrConnecting) {
            val wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            val mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
            if ((mobileNetwork != null && mobileNetwork.isConnectedOrConnecting) || (wifiNetwork != null && wifiNetwork.isConnectedOrConnecting)) {
                connected = true
            }
        }
        return connected
    }

    /**
     * AccountType.User skips authentication; every other value requires the admin password dialog.
     */
    private fun checkAccountType() {
        if (App.accountType == AccountType.User) {
            startHomeScreen()
        } else {
            loginDialog()
        }
    }

    private fun loginDialog() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.admin_login_dialog)
        // The transparent window background lets the layout's own background shape show instead of
        // the default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)

        val loginBtn = dialog.findViewById<Button>(R.id.login_btn)
        loginBtn.setOnClickListener { logIn() }

        dialog.show()

        loginDialog = dialog
    }

    private fun logIn() {
        val password = loginDialog.findViewById<ShowHidePasswordEditText>(R.id.password_et)
        // The spinner appears and sign-in starts only when the password passes the shared
        // validator; otherwise nothing happens here.
        if (operations.isPasswordValid(password)) {
            val loadingProgressbar = loginDialog.findViewById<ProgressBar>(R.id.loadingProgressbar_loginDialog)
            loadingProgressbar.visibility = View.VISIBLE
            loginByPassword(operations.getPassword(loginDialog.findViewById(R.id.password_et)))
        }
    }

    private fun loginByPassword(password: String) {
        // The account email comes from a string resource, so only the password is typed by the
        // user.
        auth.signInWithEmailAndPassword(getString(R.string.admin_email), password)
                .addOnCompleteListener(this) { task ->
                    val loadingProgressbar = loginDialog.findViewById<ProgressBar>(R.id.loadingProgressbar_loginDialog)
                    // The spinner is hidden on both outcomes; on failure the dialog stays open for
                    // another attempt.
                    loadingProgressbar.visibility = View.GONE
                    if (task.isSuccessful) {
                        loginDialog.dismiss()
                        startHomeScreen()
                    } else {
                        Toast.makeText(this, "برجاء إدخال بيانات صحيحة !", Toast.LENGTH_LONG).show()
                    }
                }
    }

    /**
     * Waits 3000 ms, then opens HomeScreen with the shared entering animation and finishes so Back
     * cannot return to the splash.
     */
    private fun startHomeScreen() {
        try {
            Handler().postDelayed({
                try {
                    startActivity(Intent(this, HomeScreen::class.java), operations.enteringAnimation(this))
                    finish()
                } catch (ex: Exception) {
                }
            }, 3000)
        } catch (exception: Exception) {
        }
    }

    /**
     * The layout flags let content draw behind the bars, and IMMERSIVE keeps them hidden until the
     * user swipes in from an edge.
     */
    private fun hideSystemUI() {
        val decorView = window.decorView
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // SystemUiVisibility を変更
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // ナビゲーションバーを隠す
                or View.SYSTEM_UI_FLAG_FULLSCREEN // ステータスバーを隠す
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

}
