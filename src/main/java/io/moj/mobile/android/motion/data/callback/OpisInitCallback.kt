/*
 * Handles a response whose body is XML text and stores the text of the last closing "string"
 * element in the shared UserTicket.value, then tells a fragment listener the result. A non-null
 * response always overwrites UserTicket.value, even with null. The listener's success method runs
 * only when the stored value is non-null. Error responses go straight to onOpisInitError without
 * touching the ticket.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.mobile.android.motion.data.model.opis.UserTicket
import io.moj.mobile.android.motion.ui.BaseFragment
import java.io.IOException
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import retrofit2.Call
import retrofit2.Response

/**
 * Callback that stores User Ticket into [UserTicket.value]
 * and then invokes callback for success or error
 *
 * @param listener Callback for success or error
 * @param requestCode Unique id for this particular callback
 */
class OpisInitCallback<T>(
    private val listener: T,
    requestCode: Int
) : BaseCallback<String>(listener, requestCode) where T : BaseFragment, T : OpisInitCallback.Listener{

    override fun onResponseSuccess(call: Call<String>, response: Response<String>?) {
        // A null response leaves UserTicket.value unchanged and calls no listener method.
        if (response != null) {
            UserTicket.value = xmlToUserTicket(response.body())

            // If the body is null, fails to parse or has no "string" element, the ticket becomes
            // null and neither success nor error reaches the listener.
            if (UserTicket.value != null) {
                listener.onOpisInitSuccess(UserTicket.value!!)
            }
        }
    }

    override fun onResponseError(call: Call<String>, response: Response<String>) {
        listener.onOpisInitError(call, response)
    }

    /**
     * Walks the pull-parser events and keeps the latest text event, copying it to userTicket at
     * each closing tag named "string", with case ignored. For example, <string>abc</string> gives
     * a TEXT event "abc" and then END_TAG "string", so "abc" is returned. With several such
     * elements, the last one wins.
     */
    private fun xmlToUserTicket(xmlData: String?): String? {
        var eventType: Int
        var factory: XmlPullParserFactory
        var myParser: XmlPullParser

        var tagName: String?
        var xmlString: String? = null
        var userTicket:String? = null

        if (xmlData != null) {
            try {
                factory = XmlPullParserFactory.newInstance()
                factory.isNamespaceAware = true
                myParser = factory.newPullParser()
                myParser.setInput(StringReader(xmlData))
                eventType = myParser.eventType

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // The name is null for TEXT events, and the nullable equals extension then
                    // returns false.
                    tagName = myParser.name

                    when (eventType) {
                        XmlPullParser.TEXT -> {
                            xmlString = myParser.text
                        }
                        XmlPullParser.END_TAG -> if (tagName.equals("string", ignoreCase = true)) {
                            userTicket = xmlString
                        }
                    }
                    eventType = myParser.next()
                }
            } catch (e: XmlPullParserException) {
                // Parse and read errors are only printed, and any ticket found before the error is
                // still returned.
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return userTicket
    }

    interface Listener {
        fun onOpisInitSuccess(userTicket: String?)
        fun onOpisInitError(call: Call<String>?, response: Response<String>?)
    }
}
