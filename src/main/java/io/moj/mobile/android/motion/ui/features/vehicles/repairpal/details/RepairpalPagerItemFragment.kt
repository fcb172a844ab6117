/*
 * Pager page showing one card. newInstance stores the card in the argument bundle, and onCreate
 * reads it back. onCreateView then inflates the card's layout and hands that view to a new
 * presenter to bind.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.repairpal.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.moj.mobile.android.motion.ui.BaseFragment

class RepairpalPagerItemFragment : BaseFragment() {
    private lateinit var presenter: RepairpalCardPresenter

    private lateinit var cardPresentationModel: RepairpalCard

    companion object {
        private const val EXTRA_CARD = "EXTRA_CARD"

        fun newInstance(repairpalCard: RepairpalCard): RepairpalPagerItemFragment {
            val fragment = RepairpalPagerItemFragment()
            val bundle = Bundle()
            bundle.putSerializable(EXTRA_CARD, repairpalCard)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must have been set via newInstance; a missing bundle throws here.
        cardPresentationModel = arguments!!.getSerializable(EXTRA_CARD) as RepairpalCard
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // layoutRes picks the layout for the card subtype, which must contain the views the
        // presenter looks up.
        val view = inflater.inflate(cardPresentationModel.layoutRes, container, false)
        presenter = RepairpalCardPresenter(view)
        presenter.displayCard(cardPresentationModel)
        return view
    }


    /**
     * Suffix is the card's class name, e.g. Photo or Location.
     */
    override fun getScreenSuffix() = cardPresentationModel.javaClass.simpleName
}
