package io.moj.mobile.android.motion.ui.shared.addressPicker

import androidx.appcompat.app.AppCompatActivity
import io.moj.mobile.android.motion.data.preferences.Preference

/**
 * A screen that keeps a search history (HistoryViewModel): how many entries it keeps, where they are
 * stored, and the activity the history's view model lives in.
 */
interface SearchHistoryRepository {

    fun getCapacity(): Int

    fun getSearchHistoryStoringPreference(): Preference

    fun getAppCompatActivity(): AppCompatActivity
}
