/*
 * Shows a terms document in a web view with accept and decline buttons, keeping accept disabled
 * until the user scrolls near the bottom, the terms were already accepted, or a subclass enables
 * it by default. onCreateView reads the url, subtitle and accepted flag from a bundle built by
 * newArguments, starts the refresh spinner and loads the page. LocalWebViewClient stops the
 * spinner when a page finishes and shows a network error for failures on the page's path. Button
 * taps go to the host activity when it is a TermsActivity, unless a subclass's alert hook returns
 * true; syncData reloads the same url.
 */
package io.moj.mobile.android.motion.ui.shared

import android.annotation.TargetApi
import android.content.DialogInterface
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import io.moj.java.sdk.logging.Log
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.widget.ObservableWebView
import io.moj.mobile.module.utility.android.extension.resolveColorId
import io.moj.mobile.module.utility.android.view.SwipeRefreshLayoutUtils
import io.moj.mobile.module.utility.android.view.ToolbarUtils

import java.lang.ref.WeakReference

abstract class TermsFragment : BaseFragment(), View.OnClickListener, DialogInterface.OnClickListener {
    /**
     * Kept so enableAcceptButton can reach the accept button after onCreateView; stays null if the
     * layout has no btn_accept.
     */
    private var acceptTextView: TextView? = null
    private var refreshLayout: SwipeRefreshLayout? = null
    private var termsWebView: ObservableWebView? = null
    private var urlArg: String? = null
    /**
     * Read from the arguments in onCreateView; a missing key reads as false.
     */
    private var tosAccepted = false
    @StringRes
    protected open val acceptStringId: Int = R.string.tos_accept
    @StringRes
    protected open val declineStringId: Int = R.string.tos_decline
    /**
     * Falls back to Color.WHITE when the fragment has no context.
     */
    @get:ColorInt
    protected open val acceptButtonColor: Int
        get() = context?.resolveColorId(R.color.white_one) ?: Color.WHITE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(layoutResId, container, false)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        ToolbarUtils.setupActionBar(activity as AppCompatActivity, toolbar, false, titleResId)
        toolbar.subtitle = arguments?.getString(ARG_SUBTITLE, "")
        refreshLayout = view.findViewById(R.id.refresh_layout)
        val btnDecline = view.findViewById<TextView>(R.id.btn_decline)
        val btnAccept = view.findViewById<TextView>(R.id.btn_accept)
        acceptTextView = btnAccept
        // Starts disabled with no click listener; enableAcceptButton adds the listener, so onClick
        // never sees btn_accept before it is enabled.
        btnAccept?.isEnabled = false

        // Throws if the fragment has no arguments; the two-argument newArguments omits
        // ARG_TOS_ACCEPTED, which then reads as false.
        tosAccepted = arguments!!.getBoolean(ARG_TOS_ACCEPTED)
        if (tosAccepted || isAcceptEnabledByDefault) {
            enableAcceptButton()
        }

        urlArg = arguments?.getString(ARG_URL)
        termsWebView = view.findViewById<View>(R.id.webview) as? ObservableWebView
        termsWebView?.apply {
            // Throws if ARG_URL is missing. The client is set before loadUrl so the first page
            // finish reaches onPageLoaded and stops the spinner.
            webViewClient = LocalWebViewClient(this@TermsFragment, urlArg!!)
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            loadUrl(urlArg)
            setOnScrollChangedCallback(object : ObservableWebView.OnScrollChangedCallback {
                override fun onScroll(l: Int, t: Int) {
                    // t is the vertical scroll offset; once near the bottom the button stays
                    // enabled, since nothing disables it again.
                    if (isScrolledToBottom(t)) {
                        enableAcceptButton()
                    }
                }
            })
            settings.apply {
                javaScriptEnabled = true
                cacheMode = WebSettings.LOAD_NO_CACHE
                allowContentAccess = true
                allowFileAccess = true
                databaseEnabled = true
                domStorageEnabled = true
            }
        }

        btnDecline?.setOnClickListener(this)
        // The spinner runs until LocalWebViewClient reports onPageFinished.
        refreshLayout?.apply { SwipeRefreshLayoutUtils.startRefreshing(this) }
        btnDecline?.setText(declineStringId)
        btnAccept?.setText(acceptStringId)
        // Subclasses returning false hide both buttons, leaving a read-only document.
        if (!showAcceptAndDecline()) {
            view.findViewById<View>(R.id.container_accept_and_decline)?.visibility = View.GONE
        }
        return view
    }

    open val titleResId: Int
        get() = R.string.tos_title
    /**
     * Zero means no subtitle resource; onToolbarSetup uses it only when the subtitle argument is
     * null or empty.
     */
    open val subtitleResId: Int
        get() = 0
    protected open val isAcceptEnabledByDefault: Boolean
        get() = false

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_decline -> {
                trackEvent(Event.LOGIN_TERMS_OF_SERVICE_DECLINE_TAPPED)
                if (!showAlertOnDecline()) {
                    termsActivity?.onTermsDeclined()
                }
            }
            R.id.btn_accept -> {
                trackEvent(Event.LOGIN_TERMS_OF_SERVICE_ACCEPT_TAPPED)
                if (!showAlertOnAccept()) {
                    termsActivity?.onTermsAccepted()
                }
            }
        }
    }

    /**
     * Declines whichever dialog button was pressed, since which is ignored.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        termsActivity?.onTermsDeclined()
    }

    private val termsActivity: TermsActivity?
        get() = activity as? TermsActivity

    /**
     * Only REQUEST_CODE_SYNC reloads, showing the spinner again; throws if called before
     * onCreateView set the views.
     */
    override fun syncData(requestCode: Int) {
        if (requestCode == REQUEST_CODE_SYNC) {
            refreshLayout!!.isRefreshing = true
            termsWebView!!.loadUrl(urlArg)
        }
    }

    override fun onCancelRequest() {
        super.onCancelRequest()
        // Cancelling the request closes the whole host activity, not just this fragment.
        activity!!.finish()
    }

    private fun onPageLoaded() {
        refreshLayout!!.isRefreshing = false
    }

    /**
     * contentHeight is scaled to screen pixels and floored; e.g. content 1000 at scale 2.0 gives
     * 2000, so with a view height of 800 a top of 1000 reaches 1800, which meets the 90 percent
     * mark of 1800 and returns true.
     */
    open fun isScrolledToBottom(top: Int): Boolean {
        val termsWebView = this.termsWebView!!
        val currentContentHeight = Math.floor((termsWebView.contentHeight * termsWebView.scale).toDouble()).toInt()
        return top + termsWebView.height >= currentContentHeight * 0.9f
    }

    private fun enableAcceptButton() {
        acceptTextView?.let {
            // The listener is attached only here, together with enabling and recolouring the
            // button.
            it.setOnClickListener(this)
            it.isEnabled = true
            it.setTextColor(acceptButtonColor)
        }
    }

    open val layoutResId: Int
        get() = R.layout.fragment_terms_of_service

    /**
     * @return true if an alert is shown instead of accepting right away, false otherwise.
     */
    open fun showAlertOnAccept() = false

    /**
     * @return true if an alert is shown instead of declining right away, false otherwise.
     */
    open fun showAlertOnDecline() = false

    open fun showAcceptAndDecline() = true

    /**
     * The subtitle argument wins; for example an empty ARG_SUBTITLE with a nonzero subtitleResId
     * shows the resource text instead.
     */
    open fun onToolbarSetup(root: View, backEnabled: Boolean = false) {
        val toolbar = root.findViewById<Toolbar>(R.id.toolbar)
        var subtitle: CharSequence? = arguments?.getString(ARG_SUBTITLE)
        if (subtitleResId != 0 && (subtitle == null || subtitle.isEmpty())) {
            subtitle = getText(subtitleResId)
        }
        ToolbarUtils.setupActionBar(activity as AppCompatActivity, toolbar, backEnabled, getText(titleResId), subtitle)
    }

    /**
     * A web view client that reports page loads and errors to the fragment, holding it only through a weak reference.
     */
    private class LocalWebViewClient(parent: TermsFragment, private val page: String) : WebViewClient() {
        /**
         * Callbacks arriving after the fragment is collected find null and do nothing.
         */
        private val parentRef = WeakReference(parent)

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            parentRef.get()?.onPageLoaded()
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            // Older single-error callback; routed through the same path check as HTTP errors.
            onError(Uri.parse(failingUrl), errorCode, description)
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            super.onReceivedHttpError(view, request, errorResponse)
            // Runtime guard in addition to the annotation, since request.url and the status fields
            // need API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                onError(request.url, errorResponse.statusCode, errorResponse.reasonPhrase)
            }
        }

        private fun onError(url: Uri, statusCode: Int, description: String) {
            Log.e(TAG, "onError($url, $statusCode - $description)")
            val fragment = parentRef.get() ?: return
            if (fragment.isResumed && Uri.parse(page).path == url.path) {
                // Throws if dialogHelper is null at this point.
                fragment.dialogHelper!!.showNetworkError(false, 0)
            }
        }
    }

    companion object {
        private val TAG = TermsFragment::class.java.simpleName
        /**
         * Compared against the request code passed to syncData.
         */
        private const val REQUEST_CODE_SYNC = 0
        private const val ARG_URL = "ARG_URL"
        private const val ARG_TOS_ACCEPTED = "ARG_TOS_ACCEPTED"
        private const val ARG_SUBTITLE = "ARG_SUBTITLE"
        /**
         * string resource id that contains the title of the alert dialog shown when declining TOS.
         */
        const val ARG_DECLINE_DIALOG_TITLE = "ARG_DECLINE_DIALOG_TITLE"
        /**
         * string resource id that contains the message of the alert dialog shown when declining TOS.
         */
        const val ARG_DECLINE_DIALOG_MESSAGE = "ARG_DECLINE_DIALOG_MESSAGE"

        /**
         * Leaves out ARG_TOS_ACCEPTED, so onCreateView treats the terms as not yet accepted.
         */
        fun newArguments(url: String, subtitle: String?): Bundle {
            return Bundle().apply {
                putString(ARG_URL, url)
                putString(ARG_SUBTITLE, subtitle)
            }
        }

        fun newArguments(url: String, subtitle: String, tosAccepted: Boolean,
                         @StringRes declineDialogTitleResId: Int? = null,
                         @StringRes declineDialogMessageResId: Int? = null): Bundle {
            return Bundle().apply {
                putString(ARG_URL, url)
                putString(ARG_SUBTITLE, subtitle)
                putBoolean(ARG_TOS_ACCEPTED, tosAccepted)
                // Dialog keys are stored only when a resource id is given, so an absent key means
                // no custom title or message was supplied.
                declineDialogTitleResId?.let { putInt(ARG_DECLINE_DIALOG_TITLE, it) }
                declineDialogMessageResId?.let { putInt(ARG_DECLINE_DIALOG_MESSAGE, it) }
            }
        }
    }
}
