package com.welratec.btrackmanager.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText

/** Text field inside a TextInputLayout. */
class PasswordTextInputEditText(context: Context, attrs: AttributeSet?) : TextInputEditText(context, attrs)
