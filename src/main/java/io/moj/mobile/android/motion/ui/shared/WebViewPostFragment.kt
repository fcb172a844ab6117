/*
 * Loads a page in a WebView with an HTTP POST and answers the page's geolocation prompts after a
 * Play services location-settings check. When the page asks for location, the chrome client stores
 * the origin and permission callback in fields and starts checkLocationSettings. The completion
 * listener then grants the permission right away, or it opens the system resolution dialog, and in
 * that case onActivityResult grants it when the dialog returns. In every branch the callback is
 * called with allow set to true and retain set to false. Errors, retry and cancel follow the same
 * rules as the GET-based web view, and back presses move through the WebView history first.
 */
package io.moj.mobile.android.motion.ui.shared

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnCompleteListener
import io.moj.java.sdk.logging.Log
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.module.utility.android.view.applyAttributeColor

/**
 * Fragment to interact with web urls when you need to POST data. And
 * therefore need to use [WebView.postUrl]
 * This class also implements basic handling for the necessary flow needed
 * when dealing with locations requests and responses in a web view.
 */
class WebViewPostFragment : BaseFragment() {

    private var webView: WebView? = null
    private var progressBar: ProgressBar? = null

    /**
     * These fields are written by the geolocation prompt and read later by the asynchronous
     * listener and by onActivityResult. Only the most recent prompt is kept.
     */
    private var locationRequestSent: Boolean = false
    private var callback: GeolocationPermissions.Callback? = null
    private var origin: String? = null

    private val url: String?
        get() = arguments!!.getString(ARG_URL)

    private val postData: String?
        get() = arguments!!.getString(ARG_POST_DATA)

    /**
     * The process-wide cookie store is shared with every WebView in the app.
     */
    private val cookieManager: CookieManager
        get() = CookieManager.getInstance()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_web_view, container, false)

        progressBar = root.findViewById(R.id.progress)
        progressBar!!.applyAttributeColor(root.context, R.attr.accentOneColor)

        webView = root.findViewById(R.id.web_view)
        webView!!.webChromeClient = object : WebChromeClient() {
            // Runs when a page script asks for location. That can only happen because geolocation
            // is enabled in the settings below.
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                this@WebViewPostFragment.origin = origin
                this@WebViewPostFragment.callback = callback
                this@WebViewPostFragment.locationRequestSent = true

                val builder = LocationSettingsRequest.Builder()
                // A single-update request is passed only as the description for the settings
                // check; no location updates are requested here.
                builder.addLocationRequest(LocationRequest.create().setNumUpdates(1))
                val task = LocationServices.getSettingsClient(requireActivity())
                        .checkLocationSettings(builder.build())
                // The listener property is set when the fragment is constructed, so it is ready
                // before this prompt can fire.
                task.addOnCompleteListener(onLocationRequestCompleteListener)
            }
        }
        webView!!.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                Log.d(TAG, "onPageFinished($url)")

                cookieManager.getCookie(url)

                progressBar!!.visibility = View.GONE
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                onError(Uri.parse(failingUrl), errorCode, description)
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                super.onReceivedHttpError(view, request, errorResponse)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    onError(request.url, errorResponse.statusCode, errorResponse.reasonPhrase)
                }
            }

            // Works as in the GET-based variant. The check compares only the path against the url
            // argument, not against the URL that was actually posted, so a 401 is skipped and
            // errors from resources at other paths raise no dialog.
            private fun onError(url: Uri, statusCode: Int, description: String) {
                Log.w(TAG, "onError($url, $statusCode - $description)")

                if (statusCode == 401) {
                    // 401 unauthorized is ignored
                    return
                }

                val uri = Uri.parse(this@WebViewPostFragment.url)
                if (uri.path == url.path) {
                    dialogHelper!!.showNetworkError(true)
                }
            }
        }

        webView!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        val settings = webView!!.settings
        settings.javaScriptEnabled = true
        // DOM storage and the app cache let page scripts keep state, and geolocation must be
        // enabled for onGeolocationPermissionsShowPrompt to be called.
        settings.domStorageEnabled = true
        settings.setAppCacheEnabled(true)
        settings.setGeolocationEnabled(true)

        settings.cacheMode = WebSettings.LOAD_NO_CACHE

        postPage()

        return root
    }

    /**
     * If there is no post data, or it is empty, the request goes to the URL string resource
     * instead of the argument URL. For example, newInstance(u, null) posts to that resource with
     * null bytes, while newInstance(u, "a=1") posts "a=1" to u.
     */
    private fun postPage() {
        if (postData.isNullOrEmpty()) {
            doPostRequest(getString(R.string.adac_status_url))
        } else {
            doPostRequest(url)
        }
    }

    /**
     * resultCode is not checked, so the page is granted geolocation even if the user closes the
     * dialog without turning location on.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_LOCATION_RESOLVE) {
            // Allow the geolocation...although we may not get it.
            callback?.invoke(origin, true, false)
        }
    }

    /**
     * Returning true consumes the back press while the WebView has history, and false lets the
     * caller handle it.
     */
    override fun onBackPressed(): Boolean {
        if (webView?.canGoBack() == true) {
            webView!!.goBack()
            return true
        }
        return false
    }

    override fun onRetryRequest() {
        // refresh WebView
        progressBar!!.visibility = View.VISIBLE
        // A retry repeats the initial post request with the same post data.
        postPage()
    }

    override fun onCancelRequest() {
        super.onCancelRequest()
        activity!!.finish()
    }

    /**
     * The settings task finishes asynchronously, so the fragment may already be detached.
     * startIntentSenderForResult needs an attached fragment, which is why the listener returns
     * early otherwise.
     */
    private val onLocationRequestCompleteListener = OnCompleteListener<LocationSettingsResponse> { task ->
        if (!isAdded) {
            return@OnCompleteListener
        }

        // Here we are responding to a response from a request.
        // Based on that response we may launch a dialog or just a silent
        // permissions grant for the authorization for the geolocation.
        locationRequestSent = true
        try {
            // getResult throws the ApiException when the location settings do not meet the
            // request. If no exception is thrown, the settings are already fine and the permission
            // is granted immediately.
            task.getResult(ApiException::class.java)
            callback?.invoke(origin, true, false)
        } catch (exception: ApiException) {
            // Only a resolvable RESOLUTION_REQUIRED failure shows the system dialog. Other
            // failures answer callback directly.
            if (exception.statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED && exception is ResolvableApiException) {
                try {
                    // Cast to a resolvable exception.
                    val resolvable = exception as ResolvableApiException
                    // Show the dialog; the result arrives in onActivityResult().
                    startIntentSenderForResult(resolvable.resolution.intentSender, REQUEST_CODE_LOCATION_RESOLVE, null, 0, 0, 0, null)
                } catch (e: IntentSender.SendIntentException) {
                    // The dialog could not be launched, so the page is still granted the
                    // permission and does not wait forever.
                    Log.w(TAG, "Unable to show location settings dialog", e)
                    callback?.invoke(origin, true, false)
                }
            } else {
                callback?.invoke(origin, true, false)
            }
        }
    }

    /**
     * The post data is encoded as UTF-8 bytes, the Kotlin default, and null post data sends no
     * body. Session cookies are cleared right after the load starts, and passing null means no
     * completion callback.
     */
    private fun doPostRequest(url:String?) {
        webView!!.postUrl(url, postData?.toByteArray())
        cookieManager.removeSessionCookies(null)
    }

    companion object {
        private val TAG = WebViewPostFragment::class.java.simpleName

        private val ARG_URL = "ARG_URL"
        private val ARG_POST_DATA = "ARG_POST_DATA"

        /**
         * Links the resolution dialog started from the listener to its result in onActivityResult.
         */
        private val REQUEST_CODE_LOCATION_RESOLVE = 6

        fun newInstance(url: String, postData: String?): WebViewPostFragment {
            val fragment = WebViewPostFragment()
            fragment.arguments = newArguments(url, postData)
            return fragment
        }

        /**
         * Post data may be null, and that is what makes postPage use the resource URL.
         */
        fun newArguments(url: String, postData: String?): Bundle {
            val args = Bundle()
            args.putString(ARG_URL, url)
            args.putString(ARG_POST_DATA, postData)
            return args
        }
    }
}
