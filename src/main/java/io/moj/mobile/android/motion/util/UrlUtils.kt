package io.moj.mobile.android.motion.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import io.moj.java.sdk.logging.Log
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.WebViewActivity
import io.moj.mobile.android.motion.util.extension.startIntentForMapActivity
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.regex.Pattern
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Opens web pages: in the browser, or inside the app with a title (WebViewActivity). Also finds a
 * page's address in a published XML document and checks whether a page can be reached.
 */
object UrlUtils {

    private val TAG = UrlUtils::class.java.simpleName

    /** The first http(s) address in a text. */
    private val URL_PATTERN = Pattern.compile("https?://[^\\s<>\"']+")

    private val client by lazy { OkHttpClient() }

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Receives the address found by [getUrlFromXml]. */
    interface OnUrlRetrievedCallback {
        fun onUrlRetrieved(url: String)
    }

    /**
     * Opens the page of a string resource in the browser.
     */
    fun launch(context: Context?, @StringRes urlResId: Int) {
        context ?: return
        launch(context, context.getString(urlResId))
    }

    /**
     * Opens the page in the browser. Without a context or an address nothing opens; without a
     * browser the user is told so.
     */
    fun launch(context: Context?, url: String?) {
        if (context == null || url.isNullOrBlank()) {
            return
        }
        context.startIntentForMapActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())), TAG)
    }

    /**
     * Opens the page of a string resource inside the app, titled with [titleResId]; [exitEvent] is
     * tracked when the user leaves it.
     */
    fun launch(context: Context?, @StringRes urlResId: Int, @StringRes titleResId: Int, exitEvent: Event?) {
        context ?: return
        val url = context.getString(urlResId)
        if (url.isBlank()) {
            return
        }
        val intent = WebViewActivity.newIntent(context, url, context.getString(titleResId), null, exitEvent)
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Downloads the XML document at [xmlUrl] and hands the first address in it to [callback], on
     * the main thread. Nothing is handed over when the download fails or holds no address. The
     * callback is held weakly, so a screen that is gone is not kept.
     */
    fun getUrlFromXml(callback: OnUrlRetrievedCallback, xmlUrl: String) {
        val callbackRef = WeakReference(callback)
        val request = try {
            Request.Builder().url(xmlUrl).build()
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Not an address: $xmlUrl")
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "Could not load $xmlUrl", e)
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.use { if (it.isSuccessful) it.body()?.string() else null }
                val url = body?.let { findUrl(it) }
                if (url == null) {
                    Log.w(TAG, "No address in $xmlUrl")
                    return
                }
                mainHandler.post { callbackRef.get()?.onUrlRetrieved(url) }
            }
        })
    }

    /**
     * Hides [view] when the page at [url] can't be reached (no answer, or an error status); it is
     * left as it is otherwise.
     */
    fun checkUrlReachable(url: String, view: TextView) {
        val viewRef = WeakReference(view)
        val request = try {
            Request.Builder().url(url).head().build()
        } catch (e: IllegalArgumentException) {
            view.visibility = View.GONE
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                hide()
            }

            override fun onResponse(call: Call, response: Response) {
                val reachable = response.use { it.isSuccessful || it.isRedirect }
                if (!reachable) {
                    hide()
                }
            }

            private fun hide() {
                mainHandler.post { viewRef.get()?.visibility = View.GONE }
            }
        })
    }

    /** The first http(s) address in an XML text (element text or attribute), or null. */
    internal fun findUrl(xml: String): String? {
        val matcher = URL_PATTERN.matcher(xml.replace("&amp;", "&"))
        return if (matcher.find()) matcher.group() else null
    }
}
