package io.moj.mobile.android.motion.ui.settings.helpAndFeedback

/**
 * Implemented by the activity that hosts the help and feedback screens, to move between them.
 */
interface FeedbackNavigation {

    /** Opens the screen to write feedback. */
    fun onFeedbackSelected()

    /** Shows the thanks once feedback was sent. */
    fun onThankYouForFeedbackSelected()
}
