/*
 * Gathers UI helpers used across screens: runtime permission requests, activity transition
 * bundles, edit-text validation and Glide image loading with an app-icon fallback. Each validation
 * method that fails sets an error on its field, focuses it and returns false, so a caller can stop
 * at the first bad field. The permission methods ask only when at least one permission is missing,
 * and the answer arrives in the activity's permission-result callback with request code 1.
 */
package com.bralaNo.badrCity.Class

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView

import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bralaNo.badrCity.R
import com.scottyab.showhidepasswordedittext.ShowHidePasswordEditText

import de.hdodenhof.circleimageview.CircleImageView

class Operations {

    companion object {
        /**
         * The instance is built once when the companion loads; only reading it is synchronized.
         */
        @get:Synchronized
        var instance = Operations()
    }

    fun requestInternetPermissions(activity: Activity) {
        val INTERNET_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE
        )
        if (!hasPermissions(activity, *INTERNET_PERMISSIONS)) {
            // Requests all three together even if some are already granted; both request methods
            // use code 1, so their results cannot be told apart by code alone.
            ActivityCompat.requestPermissions(activity, INTERNET_PERMISSIONS, 1)
        }
    }

    fun requestCallPhonePermissions(activity: Activity) {
        val CALL_PHONE_Permissions = arrayOf(Manifest.permission.CALL_PHONE)
        if (!hasPermissions(activity, *CALL_PHONE_Permissions)) {
            ActivityCompat.requestPermissions(activity, CALL_PHONE_Permissions, 1)
        }
    }

    private fun hasPermissions(context: Context, vararg permissions: String): Boolean {
        // Below Android M permissions are granted at install time, so the method returns true
        // without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(
                        context,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * The enter animation is fade_out and the exit is fade_in, the reverse of enteringAnimation.
     */
    fun exitingAnimation(activity: Activity): Bundle? {
        return ActivityOptionsCompat.makeCustomAnimation(
            activity,
            R.anim.fade_out,
            R.anim.fade_in
        )
            .toBundle()

    }

    fun enteringAnimation(activity: Activity): Bundle? {
        return ActivityOptionsCompat.makeCustomAnimation(
            activity,
            R.anim.fade_in,
            R.anim.fade_out
        )
            .toBundle()
    }

    fun isPasswordValid(passwordEditText: ShowHidePasswordEditText): Boolean {
        // Length is checked after trimming, so "  abc12 " counts as 5 characters and fails the
        // minimum of 6.
        val password = getPassword(passwordEditText)
        return when {
            password.isEmpty() -> {
                passwordEditText.error = "كلمة المرور مطلوبة !"
                passwordEditText.requestFocus()
                false
            }
            password.length < 6 -> {
                passwordEditText.error = "أقل عدد لكلمة المرور هو 6"
                passwordEditText.requestFocus()
                false
            }
            else -> {true}
        }
    }

    fun getPassword(passwordEditText: ShowHidePasswordEditText): String {
        return passwordEditText.text.toString().trim()

    }

    fun isEditTextValid(editText: EditText): Boolean {
        return if (getEditTextString(editText).isEmpty()) {
            editText.error = "مطلوبة !"
            editText.requestFocus()
            false
        } else {
            true
        }
    }

    fun isAlreadyExists(phoneNumberEditText: EditText, numbersList: List<String>): Boolean {
        // Returns true when the trimmed number is not yet in numbersList, and false with an error
        // on the field when it is; the match is exact string equality.
        return if (getEditTextString(phoneNumberEditText) in numbersList) {
            phoneNumberEditText.error = "موجود بالفعل !"
            phoneNumberEditText.requestFocus()
            false
        } else {
            true
        }
    }

    fun getEditTextString(editText: EditText): String {
        return editText.text.toString().trim()
    }

    fun setImageStringUrlInImageView(image: String, imageView: ImageView, context: Context) {
        val options = RequestOptions()
            .fitCenter()
        val containing = image.contains("https://")
        // Any exception from Glide is swallowed, so this call then leaves the view as it was.
        try {
            if (!containing)
                Glide.with(context).load(R.mipmap.app_icon).into(imageView)
            else
                Glide.with(context)
                    .load(image)
                    .apply(options)
                    .into(imageView)

        } catch (e: Exception) {

        }
    }

    fun setImageStringUrlInCircleImageView(
        image: String,
        circleImageView: CircleImageView,
        context: Context
    ) {
        val options = RequestOptions()
            .fitCenter()
        // Follows the same https rule and icon fallback as setImageStringUrlInImageView, but
        // targets a CircleImageView.
        val containing = image.contains("https://")
        try {
            if (!containing)
                Glide.with(context).load(R.mipmap.app_icon).into(circleImageView)

            else
                Glide.with(context)
                    .load(image)
                    .apply(options)
                    .into(circleImageView)

        } catch (e: Exception) {

        }
    }
}
