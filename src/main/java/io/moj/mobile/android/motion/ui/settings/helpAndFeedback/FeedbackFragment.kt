package io.moj.mobile.android.motion.ui.settings.helpAndFeedback

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.apptentive.android.sdk.Apptentive
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.helper.ApptentiveManager
import io.moj.mobile.android.motion.helper.isApptentiveEnabled
import io.moj.mobile.android.motion.ui.settings.SettingsFragment
import org.koin.android.ext.android.getKoin

/**
 * Settings screen where the user writes feedback about the app. Sending hands the text to
 * Apptentive (as a message of the user's conversation, when Apptentive is on for the flavour) and
 * then shows the thanks through the host's FeedbackNavigation.
 */
class FeedbackFragment : SettingsFragment() {

    private lateinit var editFeedback: EditText
    private lateinit var btnSend: Button

    override val titleResId: Int
        get() = R.string.help_and_feedback_feedback

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_feedback, container, false)
        editFeedback = rootView.findViewById(R.id.edit_feedback)
        btnSend = rootView.findViewById(R.id.btn_send_feedback)

        // Sending is only possible once there is some text.
        btnSend.isEnabled = editFeedback.text.isNotBlank()
        editFeedback.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                btnSend.isEnabled = !s.isNullOrBlank()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        btnSend.setOnClickListener { sendFeedback() }

        return rootView
    }

    private fun sendFeedback() {
        val feedback = editFeedback.text.toString().trim()
        val context = context ?: return
        if (feedback.isEmpty()) {
            return
        }
        if (context.isApptentiveEnabled) {
            // Resolving the manager registers Apptentive for this user if nothing has yet.
            getKoin().rootScope.get<ApptentiveManager>()
            Apptentive.sendAttachmentText(feedback)
        }
        editFeedback.text = null

        // The host must implement FeedbackNavigation, or this cast throws.
        (activity as FeedbackNavigation).onThankYouForFeedbackSelected()
    }

    companion object {
        fun newInstance(): FeedbackFragment {
            val fragment = FeedbackFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
