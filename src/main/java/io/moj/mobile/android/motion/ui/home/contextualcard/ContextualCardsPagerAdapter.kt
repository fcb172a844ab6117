package io.moj.mobile.android.motion.ui.home.contextualcard

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import io.moj.mobile.android.motion.ui.home.contextualcard.card.ContextualCard

/**
 * One page per card, each a ContextualCardFragment. Setting cardList redraws every page and tells
 * onCardsChanged the new list.
 */
class ContextualCardsPagerAdapter(
    fragmentManager: FragmentManager,
    private val onCardsChanged: (List<ContextualCard>) -> Unit
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    var cardList: List<ContextualCard> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
            onCardsChanged(value)
        }

    override fun getItem(position: Int): Fragment = ContextualCardFragment.newInstance(cardList[position])

    override fun getCount(): Int = cardList.size

    /**
     * Pages are never kept across a new list: the card at a position may be another one.
     */
    override fun getItemPosition(`object`: Any): Int = PagerAdapter.POSITION_NONE
}
