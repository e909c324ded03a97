// Stand-in for com.scottyab.showhidepasswordedittext.ShowHidePasswordEditText (the
// show-hide-password-edittext library): an EditText whose text is a hidden password.
package com.scottyab.showhidepasswordedittext

import android.content.Context
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class ShowHidePasswordEditText : AppCompatEditText {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * There is no toggle icon here, so the text stays masked; the library's icon reveals it when
     * tapped.
     */
    init {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        transformationMethod = PasswordTransformationMethod.getInstance()
    }
}
