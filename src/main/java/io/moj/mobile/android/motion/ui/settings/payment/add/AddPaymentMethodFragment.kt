/*
 * Collects a new card from the form and sends it with the payment API through Koin's client. A
 * progress dialog covers the request, and a callback that holds the fragment weakly brings the
 * answer back. Success hands over to PaymentActivity. A refusal or a failure shows a message from
 * the service, or a generic one, under the form.
 */
package io.moj.mobile.android.motion.ui.settings.payment.add

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.google.gson.Gson

import io.moj.java.sdk.model.response.MessageResponse
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.model.payment.NewPaymentMethod
import io.moj.mobile.android.motion.data.model.payment.PaymentMethod
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.settings.payment.list.PaymentActivity
import io.moj.mobile.android.motion.util.weak

import org.koin.android.ext.android.getKoin

import retrofit2.Call
import retrofit2.Response

/**
 * A new card: number, expiry (MM/YY), security code and the holder's name. The payment service
 * checks it; what it objects to is shown under the form.
 */
class AddPaymentMethodFragment : BaseFragment() {

    private lateinit var numberInput: EditText
    private lateinit var expiryInput: EditText
    private lateinit var cvcInput: EditText
    private lateinit var holderInput: EditText
    private lateinit var errorView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_add_payment_method, container, false)
        numberInput = root.findViewById(R.id.input_card_number)
        expiryInput = root.findViewById(R.id.input_expiry)
        cvcInput = root.findViewById(R.id.input_cvc)
        holderInput = root.findViewById(R.id.input_holder_name)
        errorView = root.findViewById(R.id.txt_error)
        root.findViewById<View>(R.id.btn_save).setOnClickListener { save() }
        return root
    }

    private fun save() {
        // "MM/YY" or "MM/YYYY"; anything else is sent as month 0 for the service to refuse.
        val expiry = expiryInput.text.toString().split("/").map { it.trim().toIntOrNull() ?: 0 }
        val month = expiry.getOrElse(0) { 0 }
        // Two-digit years are moved into the 2000s: "07/27" gives month 7 and year 2027, while
        // "07/2027" keeps 2027. "7" gives year 0, and "ab/cd" gives month 0 and year 0.
        val year = expiry.getOrElse(1) { 0 }.let { if (it in 1..99) 2000 + it else it }
        val card = NewPaymentMethod(
            numberInput.text.toString().trim(),
            month,
            year,
            cvcInput.text.toString().trim(),
            holderInput.text.toString().trim()
        )
        // With no payment API the method returns before the error is hidden or the progress shown,
        // so the tap does nothing.
        val api = getKoin().get<MojioClient>().paymentApi ?: return
        errorView.visibility = View.GONE
        dialogHelper?.showProgress(R.string.saving)
        // The progress shown just above is dismissed by onAdded or onRefused, but only while the
        // fragment is still added.
        api.addPaymentMethod(card).enqueue(AddCallback(this))
    }

    private fun onAdded() {
        dialogHelper?.dismissProgress()
        (activity as? PaymentActivity)?.onPaymentMethodAdded()
    }

    private fun onRefused(message: String?) {
        dialogHelper?.dismissProgress()
        errorView.text = message ?: getString(R.string.payment_method_add_error)
        errorView.visibility = View.VISIBLE
    }

    /** The service's Message from a refusal, if its body has one. */
    private fun refusalMessage(response: Response<*>): String? = try {
        // The error body is read once; a missing body, an unreadable body or a parse failure all
        // give null, and onRefused then shows the generic error.
        response.errorBody()?.string()?.let { getKoin().get<Gson>().fromJson(it, MessageResponse::class.java)?.message }
    } catch (e: Exception) {
        null
    }

    /** Holds the screen weakly; an answer for a screen that is gone is dropped. */
    private class AddCallback(parent: AddPaymentMethodFragment) : LoggingCallback<PaymentMethod>(parent.context, TAG) {

        private val parent by weak(parent)

        override fun onCallbackResponse(call: Call<PaymentMethod>, response: Response<PaymentMethod>) {
            // A response for a fragment that was collected or detached is dropped, so the views,
            // which belong to a gone view tree, are never touched.
            val screen = parent?.takeIf { it.isAdded } ?: return
            if (response.isSuccessful) screen.onAdded() else screen.onRefused(screen.refusalMessage(response))
        }

        /**
         * A failed network call shows the generic error, because there is no service message.
         */
        override fun onCallbackFailure(call: Call<PaymentMethod>, t: Throwable) {
            parent?.takeIf { it.isAdded }?.onRefused(null)
        }
    }

    companion object {
        /**
         * TAG is handed to LoggingCallback along with the context.
         */
        private val TAG: String = AddPaymentMethodFragment::class.java.simpleName
    }
}
