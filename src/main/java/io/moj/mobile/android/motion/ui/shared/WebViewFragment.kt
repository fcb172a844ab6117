/*
 * Shows the URL stored in the fragment arguments in a WebView, with JavaScript on and caching off,
 * and shows a progress bar until a page finishes loading. The WebViewClient sends both network
 * failures and HTTP error responses to one onError helper. That helper ignores 401 and shows the
 * network-error dialog only when the failure is for the same path as the configured URL. A retry
 * shows the progress bar again and reloads that URL, and a cancel finishes the host activity. The
 * arguments must be set, usually through newInstance, before the view is created.
 */
package io.moj.mobile.android.motion.ui.shared

import android.annotation.SuppressLint
import android.annotation.TargetApi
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
import android.widget.ProgressBar
import io.moj.java.sdk.logging.Log
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.module.utility.android.view.applyAttributeColor

class WebViewFragment : BaseFragment() {

    private var webView: WebView? = null
    private var progressBar: ProgressBar? = null

    /**
     * Read from the arguments on every access, so onRetryRequest reloads the same URL; it throws
     * if no arguments were set.
     */
    private val url: String?
        get() = arguments!!.getString(ARG_URL)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_web_view, container, false)

        progressBar = root.findViewById(R.id.progress)
        progressBar!!.applyAttributeColor(root.context, R.attr.accentOneColor)

        webView = root.findViewById(R.id.web_view)
        webView!!.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                Log.v(TAG, "onPageFinished($url)")
                // The bar only goes back to visible in onRetryRequest, so later navigations inside
                // the page do not show it again.
                progressBar!!.visibility = View.GONE
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                onError(Uri.parse(failingUrl), errorCode, description)
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                super.onReceivedHttpError(view, request, errorResponse)

                // The request URL and status only exist from API 21, so older devices report
                // nothing here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    onError(request.url, errorResponse.statusCode, errorResponse.reasonPhrase)
                }
            }

            private fun onError(url: Uri, statusCode: Int, description: String) {
                Log.e(TAG, "onError($url, $statusCode - $description)")

                if (statusCode == 401) {
                    // 401 unauthorized is ignored
                    return
                }

                val uri = Uri.parse(this@WebViewFragment.url)
                if (uri.path == url.path) {
                    dialogHelper!!.showNetworkError(true)
                }
            }
        }

        webView!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        val settings = webView!!.settings
        settings.javaScriptEnabled = true
        // Every load goes to the network, so a retry does not show a cached copy.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE

        webView!!.loadUrl(url)

        return root
    }

    override fun onRetryRequest() {
        // refresh WebView
        progressBar!!.visibility = View.VISIBLE
        webView!!.loadUrl(url)
    }

    override fun onCancelRequest() {
        super.onCancelRequest()
        // Closes the whole host activity, not just this fragment.
        activity!!.finish()
    }

    companion object {
private val TAG = WebViewFragment::class.java.simpleName

        private val ARG_URL = "ARG_URL"

        fun newInstance(url: String): WebViewFragment {
            val fragment = WebViewFragment()
            fragment.arguments = newArguments(url)
            return fragment
        }

        /**
         * Builds the bundle that the url getter reads; it can be used to attach arguments without
         * going through newInstance.
         */
        fun newArguments(url: String): Bundle {
            val args = Bundle()
            args.putString(ARG_URL, url)
            return args
        }
    }
}
