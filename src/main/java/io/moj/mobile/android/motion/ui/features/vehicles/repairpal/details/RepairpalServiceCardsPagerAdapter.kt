/*
 * Supplies a view pager with one freshly built fragment per card and reports each list replacement
 * to a listener.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.repairpal.details

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import io.moj.mobile.android.motion.R

class RepairpalServiceCardsPagerAdapter(
    fm: FragmentManager,
    private val onCardsUpdatedListener: (List<RepairpalCard>) -> Unit
) : FragmentStatePagerAdapter(fm) {

    var cardList: List<RepairpalCard> = mutableListOf()
        set(value) {
            // The backing field is the mutable list created at declaration, and its contents are
            // replaced in place rather than storing the given list.
            val list = field as MutableList<RepairpalCard>
            list.clear()
            list.addAll(value)
            notifyDataSetChanged()
            // The listener runs after the pager is notified and receives the backing list itself.
            onCardsUpdatedListener.invoke(this.cardList)
        }

    override fun getItem(position: Int): Fragment
            = RepairpalPagerItemFragment.newInstance(cardList[position])

    override fun getCount() = cardList.size

    // workaround for notifyDataSetChanged, it forces pager adapter to reload the pages
    override fun getItemPosition(item: Any): Int = POSITION_NONE

}

// RepairpalCard extension properties

val RepairpalCard.layoutRes: Int
    get() = when (this) {
        is Photo -> R.layout.item_repairpal_photo
        is Location -> R.layout.item_repairpal_location
    }
