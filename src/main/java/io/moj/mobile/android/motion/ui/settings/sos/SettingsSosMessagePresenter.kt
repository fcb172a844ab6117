package io.moj.mobile.android.motion.ui.settings.sos

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.sos.SosMessage
import io.moj.mobile.module.utility.android.view.ViewUtils

/**
 * Keeps the SOS message edit field and its "length" label in step with an SosMessage, capping
 * input at CHARACTER_LIMIT characters.
 */
class SettingsSosMessagePresenter(private val messageEditText: EditText, private val msgLengthTextView: TextView)
    : TextWatcher, View.OnFocusChangeListener {

    private var sosMessage: SosMessage? = null

    init {
        messageEditText.addTextChangedListener(this)
        messageEditText.onFocusChangeListener = this
        // Stays disabled until setMessageData receives a non-null message.
        messageEditText.isEnabled = false
    }

    /**
     * With no data object, any text counts as changed. With custom mode on, text counts as changed
     * only when the stored custom message is non-empty. Otherwise the field is compared with the
     * default message.
     */
    val isChanged: Boolean
        get() {
            val messageData = this.sosMessage

            if (null == messageData) { // We don't have a message data object to compare to, so assume no change if no text in edit field
                return !TextUtils.isEmpty(messageEditText.text)
            } else { // We have a message data object to compare to

                //If there is any custom text stored in the data object...
                if (messageData.isEnableCustomMessage) {
                    return if (TextUtils.isEmpty(messageData.customMessage)) { // If no custom message text to compare to, consider it unchanged
                        false
                    } else { // There is custom text to compare to, consider it changed if there's text in the edit area
                        !TextUtils.isEmpty(messageEditText.text.toString())
                    }

                    // There is no custom text in the data object
                } else { // Use the default text to compare to
                    var defText: CharSequence? = messageData.defaultMessage

                    // Truncate the text if needed
                    if (null != defText && defText.length > CHARACTER_LIMIT) {
                        // The field can never hold more than CHARACTER_LIMIT characters, so the
                        // default is cut to match. A 150-character default is compared on its
                        // first 120 characters only.
                        defText = defText.subSequence(0, CHARACTER_LIMIT)
                    }

                    // An empty default counts as changed, even when the field is empty too.
                    return if (TextUtils.isEmpty(defText)) {// There's no text to compare to, so assume changed.
                        true
                    } else { // Otherwise, consider changed if not a match.
                        !TextUtils.equals(defText, messageEditText.text.toString())
                    }
                }
            }
        }

    /**
     * Returns the data object with any updates made in the view applied
     *
     * @return the updated data object
     */
    val updatedMessageData: SosMessage?
        get() {
            val messageData = this.sosMessage

            // isChanged must be read before customMessage is overwritten on the next line, because
            // it reads the stored customMessage. The held object is changed in place and returned,
            // so this is null only before setMessageData.
            messageData?.isEnableCustomMessage = isChanged

            messageData?.customMessage = messageEditText.text.toString()

            return messageData
        }

    override fun afterTextChanged(s: Editable) {

        // The delete triggers afterTextChanged again with the trimmed text, and that second pass
        // updates the label. Pasting 130 characters leaves 120 and shows 120.
        if (s.length > CHARACTER_LIMIT) {
            s.delete(CHARACTER_LIMIT, s.length)
        } else {
            msgLengthTextView.text = messageEditText.resources.getString(R.string.settings_sos_message_length, s.length)
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // Not used
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Not used
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // On focus, check if default text is present in the edit area
        if (hasFocus) {
            val messageData = this.sosMessage
            if (null != messageData) {
                // If there is custom text different from the default, do nothing;
                // otherwise clear the area
                if (TextUtils.equals(messageEditText.text.toString(), messageData.defaultMessage?.take(CHARACTER_LIMIT))) {
                    messageEditText.setText(null)
                }
            }
        }
    }

    /**
     * Initializes the presenter with the given message data object
     *
     * @param messageData the data object
     */
    fun setMessageData(messageData: SosMessage?) {

        // If null, create a default object
        this.sosMessage = messageData ?: SosMessage()

        // If null, presence of message in data object is false
        var hasMessage = null != messageData && messageData.isEnableCustomMessage

        // Enable the edit area if data object is not null
        var textLength = 0
        if (null != messageData) {
            messageEditText.isEnabled = true
            // When custom mode is off, the field starts with the default text.
            messageEditText.setText(if (hasMessage) messageData.customMessage else messageData.defaultMessage)
            textLength = messageEditText.text.toString().length
        }

        // Set the text length label appropriately
        msgLengthTextView.text = messageEditText.resources.getString(R.string.settings_sos_message_length, textLength)
    }

    fun setEditTextOnEditorActionListener(listener: TextView.OnEditorActionListener) {
        messageEditText.setOnEditorActionListener(listener)
    }

    fun closeKeyboard() {
        ViewUtils.closeSoftKeyboard(messageEditText)
    }

    companion object {

        private const val CHARACTER_LIMIT = 120
    }
}
