/*
 * Parses an XML string response of gas station prices into GasStation objects and hands them to a
 * fragment listener. On success, the body, possibly null, goes through a pull parser that opens a
 * new GasStation at each station element, fills its fields from the text of child end tags, and
 * adds it at the station's end tag. Error responses go straight to the listener's error method.
 * Parse failures are printed, and the stations finished before the failure are still delivered, so
 * the success path hands over a list that may be empty.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.mobile.android.motion.data.model.opis.GasStation
import io.moj.mobile.android.motion.ui.BaseFragment

import java.io.IOException
import java.io.StringReader

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

import retrofit2.Call
import retrofit2.Response

/**
 * The listener must be both a BaseFragment and a Listener; it is passed to BaseCallback along with
 * requestCode and true.
 */
class OpisGasStationsCallback<T>(private val listener: T, requestCode: Int) : BaseCallback<String>(listener, requestCode, true) where T : BaseFragment, T : OpisGasStationsCallback.Listener {

    override fun onResponseSuccess(call: Call<String>, response: Response<String>?) {
        // A null response or body yields an empty list rather than skipping the listener call.
        listener.onOpisGasStationsSuccess(response?.body().xmlToGasStations())
    }

    override fun onResponseError(call: Call<String>, response: Response<String>) {
        listener.onOpisGasStationsError(call, response)
    }

    interface Listener {
        fun onOpisGasStationsSuccess(gasStations: List<GasStation>)
        fun onOpisGasStationsError(call: Call<String>?, response: Response<String>?)
    }

    private fun String?.xmlToGasStations(): List<GasStation> {
        val gasStations = mutableListOf<GasStation>()
        // A null string skips parsing entirely and returns the empty list.
        this?.let { xmlData ->
            try {
                val factory = XmlPullParserFactory.newInstance()
                // With namespace awareness on, xpp.name is the local name without any prefix, so
                // the tag comparisons below also match prefixed elements.
                factory.isNamespaceAware = true
                val xpp = factory.newPullParser()

                xpp.setInput(StringReader(xmlData))
                var eventType = xpp.eventType
                var gasStation: GasStation? = null
                // Keeps the character data read since the latest start tag; each field takes it
                // when its end tag arrives.
                var text: String? = null
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // xpp.name is null for TEXT events, which is why the TEXT branch does not look
                    // at tagName.
                    val tagName = xpp.name
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            // Clearing text at each start tag means an element with no character
                            // data of its own, such as an empty Zip element, stores null instead
                            // of text left over from before it.
                            text = null
                            if (tagName.equals("StationPricesMultiPlus", ignoreCase = true) || tagName.equals("StationPricesByLatLongMultiPlus", ignoreCase = true)) {
                                // Both element names open a new station, and any unfinished one is
                                // discarded; fields seen before the first station element are
                                // ignored because gasStation is still null.
                                gasStation = GasStation()
                            }
                        }

                        XmlPullParser.TEXT -> {
                            text = xpp.text
                        }

                        XmlPullParser.END_TAG -> {
                            if (tagName.equals("StationPricesMultiPlus", ignoreCase = true) || tagName.equals("StationPricesByLatLongMultiPlus", ignoreCase = true)) {
                                // A station is added only at its closing tag, so a station cut off
                                // by a parse error is dropped.
                                gasStation?.let {
                                    gasStations.add(it)
                                }
                            }
                            else if (tagName.equals("Station_Name", ignoreCase = true)) {
                                gasStation?.stationName = text
                            }
                            else if (tagName.equals("Address1", ignoreCase = true)) {
                                gasStation?.address1 = text
                            }
                            else if (tagName.equals("Address2", ignoreCase = true)) {
                                gasStation?.address2 = text
                            }
                            else if (tagName.equals("City", ignoreCase = true)) {
                                gasStation?.city = text
                            }
                            else if (tagName.equals("State", ignoreCase = true)) {
                                gasStation?.state = text
                            }
                            else if (tagName.equals("Zip", ignoreCase = true)) {
                                gasStation?.zip = text
                            }
                            else if (tagName.equals("Phone", ignoreCase = true)) {
                                gasStation?.phone = text
                            }
                            else if (tagName.equals("Brand_Name", ignoreCase = true)) {
                                gasStation?.brandName = text
                            }
                            else if (tagName.equals("Unleaded_Price", ignoreCase = true)) {
                                // Prices become Float via toFloatOrNull, so blank or non-numeric
                                // text such as "N/A" stores null instead of failing the parse; for
                                // example, "3.459" gives 3.459f.
                                gasStation?.unleadedPrice = text?.toFloatOrNull()
                            }
                            else if (tagName.equals("MidGrade_Price", ignoreCase = true)) {
                                gasStation?.midGradePrice = text?.toFloatOrNull()
                            }
                            else if (tagName.equals("Premium_Price", ignoreCase = true)) {
                                gasStation?.premiumPrice = text?.toFloatOrNull()
                            }
                            else if (tagName.equals("Diesel_Price", ignoreCase = true)) {
                                gasStation?.dieselPrice = text?.toFloatOrNull()
                            }
                            else if (tagName.equals("Unleaded_Date", ignoreCase = true)) {
                                // Date fields are kept as raw strings; no date parsing happens
                                // here.
                                gasStation?.unleadedDateStr = text
                            }
                            else if (tagName.equals("MidGrade_Date", ignoreCase = true)) {
                                gasStation?.midGradeDateStr = text
                            }
                            else if (tagName.equals("Premium_Date", ignoreCase = true)) {
                                gasStation?.premiumDateStr = text
                            }
                            else if (tagName.equals("Diesel_Date", ignoreCase = true)) {
                                gasStation?.dieselDateStr = text
                            }
                            else if (tagName.equals("LATITUDE", ignoreCase = true)) {
                                // Coordinates and distance parse as Double, again null when the
                                // text is unparsable.
                                gasStation?.latitude = text?.toDoubleOrNull()
                            }
                            else if (tagName.equals("LONGITUDE", ignoreCase = true)) {
                                gasStation?.longitude = text?.toDoubleOrNull()
                            }
                            else if (tagName.equals("distancetostation", ignoreCase = true)) {
                                gasStation?.distanceToStation = text?.toDoubleOrNull()
                            }
                            else if (tagName.equals("Station_ID", ignoreCase = true)) {
                                // IDs parse as Int; a value like "12.0" or one beyond Int range
                                // gives null.
                                gasStation?.stationId = text?.toIntOrNull()
                            }
                            else if (tagName.equals("Unleaded_ID", ignoreCase = true)) {
                                gasStation?.unleadedId = text?.toIntOrNull()
                            }
                            else if (tagName.equals("MidGrade_ID", ignoreCase = true)) {
                                gasStation?.midGradeId = text?.toIntOrNull()
                            }
                            else if (tagName.equals("Premium_ID", ignoreCase = true)) {
                                gasStation?.premiumId = text?.toIntOrNull()
                            }
                            else if (tagName.equals("Diesel_ID", ignoreCase = true)) {
                                gasStation?.dieselId = text?.toIntOrNull()
                            }
                        }
                    }
                    // next() advances past the event just handled; only END_DOCUMENT or a thrown
                    // exception ends the loop.
                    eventType = xpp.next()
                }

            } catch (e: XmlPullParserException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return gasStations
    }
}
