/*
 * Hosts a single GasStationCard. newInstance stores the card in the arguments, onCreate reads it
 * back, and onCreateView inflates the layout the card names and hands that view to a
 * GasStationCardPresenter to fill.
 */
package io.moj.mobile.android.motion.ui.quick_stop

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.moj.mobile.android.motion.ui.BaseFragment

class GasStationItemFragment : BaseFragment() {

    private lateinit var presenter: GasStationCardPresenter

    private var cardPresentationModel: GasStationCard? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the arguments hold no card, and onCreateView then throws at the !!.
        cardPresentationModel = arguments?.getParcelable(EXTRA_CARD)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout comes from the card's getLayoutRes, and it must contain the view ids
        // GasStationCardPresenter looks up.
        val view = inflater.inflate(cardPresentationModel!!.getLayoutRes(), container, false)
        // A new presenter is built for each view, so a recreated view is filled again from the
        // same card.
        presenter = GasStationCardPresenter(view)
        presenter.displayCard(cardPresentationModel!!)
        return view
    }

    companion object {
        private const val EXTRA_CARD = "EXTRA_CARD"

        fun newInstance(repairpalCard: GasStationCard): GasStationItemFragment {
            return GasStationItemFragment().apply {
                arguments = Bundle().apply { putParcelable(EXTRA_CARD, repairpalCard) }
            }
        }
    }
}
