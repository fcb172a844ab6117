package io.moj.mobile.android.motion.ui.settings.cars.edit

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

/**
 * Ends editing a car detail from the keyboard's done key: the keyboard closes and the focus goes
 * back to the details, so the field shows its value again.
 */
class CarEditActionListener(
    private val context: Context,
    private val editText: EditText,
    private val detailsLayout: View
) : TextView.OnEditorActionListener {

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        val isDone = actionId == EditorInfo.IME_ACTION_DONE ||
            (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP)
        if (!isDone) return false
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(editText.windowToken, 0)
        editText.clearFocus()
        detailsLayout.requestFocus()
        return true
    }
}
