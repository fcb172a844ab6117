package io.moj.mobile.android.motion.ui.quick_stop

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * The pages of the gas station details cards, one fragment per card, made by [pageFactory].
 * Assigning [cardList] replaces every page.
 */
class RepairpalServiceCardsPagerAdapter(
    fm: FragmentManager,
    private val pageFactory: (GasStationCard) -> Fragment
) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    var cardList: List<GasStationCard> = emptyList()
        set(value) {
            field = ArrayList(value)
            notifyDataSetChanged()
        }

    override fun getItem(position: Int): Fragment = pageFactory(cardList[position])

    override fun getCount(): Int = cardList.size

    // Every page is rebuilt after the cards change.
    override fun getItemPosition(item: Any): Int = POSITION_NONE
}
