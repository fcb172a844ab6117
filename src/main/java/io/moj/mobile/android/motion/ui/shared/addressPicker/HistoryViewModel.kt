package io.moj.mobile.android.motion.ui.shared.addressPicker

import android.app.Application
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.moj.java.sdk.logging.Log
import io.moj.mobile.android.motion.data.preferences.Preference
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.concurrent.LinkedBlockingDeque

/**
 * The search history of a screen, newest entry first, at most [capacity] entries. It is kept in
 * [preference] (the entries serialized, as Base64 text), so it outlives the screen; one instance
 * per activity and preference is shared by the fragments of that activity.
 */
class HistoryViewModel(
    application: Application,
    private val capacity: Int,
    private val preference: Preference
) : AndroidViewModel(application) {

    private val history = MutableLiveData<LinkedBlockingDeque<HistorySearchable>>()

    val recentHistoryDeque: LiveData<LinkedBlockingDeque<HistorySearchable>>
        get() = history

    init {
        history.value = LinkedBlockingDeque(read())
    }

    /**
     * Puts the entry first. An equal entry already kept is replaced, and the oldest entries beyond
     * the capacity are dropped.
     */
    fun toHistory(entry: HistorySearchable) {
        val deque = LinkedBlockingDeque(history.value ?: emptyList<HistorySearchable>())
        deque.remove(entry)
        deque.addFirst(entry)
        while (deque.size > capacity) {
            deque.removeLast()
        }
        history.value = deque
        write(deque)
    }

    /**
     * Moves an entry picked again to the top.
     */
    fun moveToTop(entry: HistorySearchable) = toHistory(entry)

    private fun read(): List<HistorySearchable> {
        val text = preference.getValue(getApplication()) ?: return emptyList()
        return try {
            ObjectInputStream(ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP))).use { input ->
                (input.readObject() as List<*>).filterIsInstance<HistorySearchable>().take(capacity)
            }
        } catch (e: IOException) {
            Log.w(TAG, "Unreadable search history, starting a new one", e)
            emptyList()
        } catch (e: ClassNotFoundException) {
            Log.w(TAG, "Unreadable search history, starting a new one", e)
            emptyList()
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Unreadable search history, starting a new one", e)
            emptyList()
        }
    }

    private fun write(entries: Collection<HistorySearchable>) {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(ArrayList(entries)) }
        preference.setValue(getApplication(), Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP))
    }

    private class Factory(private val repository: SearchHistoryRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = HistoryViewModel(
            repository.getAppCompatActivity().application,
            repository.getCapacity(),
            repository.getSearchHistoryStoringPreference()
        ) as T
    }

    companion object {
        private val TAG = HistoryViewModel::class.java.simpleName

        /**
         * The history of the repository's activity.
         */
        fun create(repository: SearchHistoryRepository): HistoryViewModel =
            ViewModelProvider(repository.getAppCompatActivity(), Factory(repository))
                .get(repository.getSearchHistoryStoringPreference().key, HistoryViewModel::class.java)
    }
}
