/*
 * Shows the user's cards from the payment API and lets the user pick one, make one the default or
 * remove one. The list is fetched on every resume and on pull-to-refresh. Each answer goes to a
 * callback that holds the fragment weakly and updates it only while it is added. Make-default and
 * remove go through a two-item dialog and show progress; on success the list is fetched again. Any
 * failure stops the spinner and offers a retry under the list's request code. Adding and picking
 * are passed up to the PaymentActivity host.
 */
package io.moj.mobile.android.motion.ui.settings.payment.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.model.payment.PaymentMethod
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.util.weak
import io.moj.mobile.module.utility.android.extension.boolean

import org.koin.android.ext.android.getKoin

import retrofit2.Call
import retrofit2.Response

/**
 * The cards, loaded each time the screen shows. A tap picks the card in select mode; otherwise it
 * offers to make it the default or to remove it.
 */
class PaymentMethodsFragment : BaseFragment(), PaymentMethodsAdapter.Listener {

    /**
     * Read lazily, on first use, from the arguments that newInstance writes.
     */
    private val isSelectMode: Boolean by lazy { arguments.boolean(ARG_SELECT_MODE) }

    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var emptyView: View
    /**
     * Created with the fragment, so the same adapter outlives each view; onCreateView attaches it
     * to the new RecyclerView.
     */
    private val adapter = PaymentMethodsAdapter(this)

    /**
     * This is a plain cast, not a safe cast. It throws if the host is another activity, or if the
     * fragment is detached and activity is null.
     */
    private val paymentActivity: PaymentActivity
        get() = activity as PaymentActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_payment_methods, container, false)
        refreshLayout = root.findViewById(R.id.refresh_layout)
        emptyView = root.findViewById(R.id.container_empty)
        root.findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@PaymentMethodsFragment.adapter
        }
        root.findViewById<View>(R.id.btn_add_payment_method).setOnClickListener { paymentActivity.onAddPaymentMethod() }
        // Pull-to-refresh runs the same fetch that onResume runs.
        refreshLayout.setOnRefreshListener { syncData(RC_PAYMENT_METHODS) }
        return root
    }

    override fun onResume() {
        super.onResume()
        // Fetching on every resume also refreshes the list when the user comes back from another
        // activity.
        syncData(RC_PAYMENT_METHODS)
    }

    override fun syncData(requestCode: Int) {
        // When the client has no payment API, this returns with no request and no spinner. Request
        // codes other than RC_PAYMENT_METHODS do nothing.
        val api = getKoin().get<MojioClient>().paymentApi ?: return
        if (requestCode == RC_PAYMENT_METHODS) {
            // Only onPaymentMethodsLoaded and onRequestFailed turn the spinner off, so each
            // request started here ends in one of them while the fragment is added.
            refreshLayout.isRefreshing = true
            api.getPaymentMethods().enqueue(PaymentMethodsCallback(this))
        }
    }

    override fun onPaymentMethodClicked(paymentMethod: PaymentMethod) {
        // In select mode the card goes straight to the host, which ends the screen with it; no
        // dialog is shown.
        if (isSelectMode) {
            paymentActivity.onPaymentMethodSelected(paymentMethod)
            return
        }
        val context = context ?: return
        AlertDialog.Builder(context)
            .setTitle(getString(R.string.payment_method_title, paymentMethod.brand ?: "", paymentMethod.last4 ?: ""))
            .setItems(arrayOf(getString(R.string.payment_method_make_default), getString(R.string.payment_method_delete))) { _, which ->
                val id = paymentMethod.id ?: return@setItems
                // A card without an id, or a client without a payment API, closes the dialog with
                // no request and no progress shown.
                val api = getKoin().get<MojioClient>().paymentApi ?: return@setItems
                dialogHelper?.showProgress(R.string.updating)
                // which is the index of the tapped item in the array above: 0 is make-default and
                // 1 is delete.
                if (which == 0) {
                    api.setDefaultPaymentMethod(id).enqueue(ChangeCallback(this))
                } else {
                    api.deletePaymentMethod(id).enqueue(ChangeCallback(this))
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun onPaymentMethodsLoaded(paymentMethods: List<PaymentMethod>) {
        refreshLayout.isRefreshing = false
        // Assigning the list redraws the adapter. The empty view shows only for zero cards, which
        // includes a successful answer with no body.
        adapter.paymentMethods = paymentMethods
        emptyView.visibility = if (paymentMethods.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Both list failures and change failures land here, always with RC_PAYMENT_METHODS. It also
     * dismisses the progress dialog that a change may have opened.
     */
    private fun onRequestFailed(requestCode: Int) {
        refreshLayout.isRefreshing = false
        dialogHelper?.dismissProgress()
        dialogHelper?.showRetryError(true, requestCode)
    }

    private fun onPaymentMethodsChanged() {
        dialogHelper?.dismissProgress()
        // The server's new state is fetched again rather than patched locally, so the default
        // label moves off the other cards as well.
        syncData(RC_PAYMENT_METHODS)
    }

    /** Holds the screen weakly; an answer for a screen that is gone is dropped. */
    private class PaymentMethodsCallback(parent: PaymentMethodsFragment) :
        LoggingCallback<List<PaymentMethod>>(parent.context, TAG) {

        private val parent by weak(parent)

        override fun onCallbackResponse(call: Call<List<PaymentMethod>>, response: Response<List<PaymentMethod>>) {
            // isAdded also drops an answer that arrives after the fragment is removed but before
            // it is collected.
            val screen = parent?.takeIf { it.isAdded } ?: return
            // Any non-2xx status counts as a failure. A null body counts as an empty list.
            if (response.isSuccessful) screen.onPaymentMethodsLoaded(response.body().orEmpty()) else screen.onRequestFailed(RC_PAYMENT_METHODS)
        }

        override fun onCallbackFailure(call: Call<List<PaymentMethod>>, t: Throwable) {
            parent?.takeIf { it.isAdded }?.onRequestFailed(RC_PAYMENT_METHODS)
        }
    }

    /** A card made the default or removed: the list loads again. */
    private class ChangeCallback<T>(parent: PaymentMethodsFragment) : LoggingCallback<T>(parent.context, TAG) {

        private val parent by weak(parent)

        override fun onCallbackResponse(call: Call<T>, response: Response<T>) {
            val screen = parent?.takeIf { it.isAdded } ?: return
            // Generic in T because the body is never read; only the status decides.
            if (response.isSuccessful) screen.onPaymentMethodsChanged() else screen.onRequestFailed(RC_PAYMENT_METHODS)
        }

        override fun onCallbackFailure(call: Call<T>, t: Throwable) {
            parent?.takeIf { it.isAdded }?.onRequestFailed(RC_PAYMENT_METHODS)
        }
    }

    companion object {
        private val TAG: String = PaymentMethodsFragment::class.java.simpleName
        private const val ARG_SELECT_MODE = "ARG_SELECT_MODE"
        /**
         * The only request code syncData acts on; it is also what every failure reports.
         */
        private const val RC_PAYMENT_METHODS = 1

        /**
         * The select flag can be set only here; a fragment built any other way reads no such
         * argument.
         */
        fun newInstance(isSelectMode: Boolean) = PaymentMethodsFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_SELECT_MODE, isSelectMode) }
        }
    }
}
