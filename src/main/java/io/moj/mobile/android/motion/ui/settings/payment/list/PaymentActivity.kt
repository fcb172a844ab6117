package io.moj.mobile.android.motion.ui.settings.payment.list

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.payment.PaymentMethod
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.settings.payment.add.AddPaymentMethodFragment
import io.moj.mobile.module.utility.android.view.ToolbarUtils

/**
 * The user's payment cards: list them, add one, make one the default, remove one. Opened to pick a
 * card ([newIntent] with isSelectMode), it ends with RESULT_OK and the picked card's id
 * ([getPaymentMethodId]).
 */
class PaymentActivity : AuthenticatedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar)
        ToolbarUtils.setupActionBar(this as AppCompatActivity, findViewById<Toolbar>(R.id.toolbar), true, R.string.payment_methods_title)

        // On recreation the fragment manager brings back the screens itself.
        if (savedInstanceState == null) {
            addFragment(
                FRAGMENT_CONTAINER,
                PaymentMethodsFragment.newInstance(intent.getBooleanExtra(EXTRA_SELECT_MODE, false)),
                addToBackStack = false,
                allowStateLoss = false
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    fun onAddPaymentMethod() {
        addFragment(FRAGMENT_CONTAINER, AddPaymentMethodFragment(), addToBackStack = true, allowStateLoss = true)
    }

    /** A card was added: back to the list, which loads it again. */
    fun onPaymentMethodAdded() {
        supportFragmentManager.popBackStack()
    }

    fun onPaymentMethodSelected(paymentMethod: PaymentMethod) {
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_PAYMENT_METHOD_ID, paymentMethod.id))
        finish()
    }

    companion object {
        private val FRAGMENT_CONTAINER = R.id.container_content
        private const val EXTRA_SELECT_MODE = "EXTRA_SELECT_MODE"
        private const val EXTRA_PAYMENT_METHOD_ID = "EXTRA_PAYMENT_METHOD_ID"

        /** The cards; with [isSelectMode] a tap picks a card and ends the screen with it. */
        fun newIntent(context: Context, isSelectMode: Boolean): Intent =
            Intent(context, PaymentActivity::class.java).putExtra(EXTRA_SELECT_MODE, isSelectMode)

        /** The card picked, from the result of a select-mode screen; null when none was. */
        fun getPaymentMethodId(data: Intent?): String? = data?.getStringExtra(EXTRA_PAYMENT_METHOD_ID)
    }
}
