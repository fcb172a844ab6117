package io.moj.mobile.android.motion.ui.shared

/**
 * Tracks one piece of data that is read from the local database and fetched from the server. Each
 * source reports once per load whether it had data; the data is fully synced once both have
 * reported, whichever came first.
 */
open class DataSyncStateMachine {

    /** null until the database load reports; then whether it found data. */
    private var databaseHasData: Boolean? = null

    /** null until the server load reports; then whether it returned data. */
    private var serverHasData: Boolean? = null

    /** True once both the database and the server have reported. */
    val isDataFullySynced: Boolean
        get() = databaseHasData != null && serverHasData != null

    fun loadedFromDatabase(hasData: Boolean) {
        databaseHasData = hasData
    }

    fun loadedFromServer(hasData: Boolean) {
        serverHasData = hasData
    }

    /**
     * True when there is something to show: data in the database, or a finished sync (whose
     * result, even an empty one, is final).
     */
    fun isDataAvailableAtLeastLocally(): Boolean = databaseHasData == true || isDataFullySynced

    /** Forgets both reports, for example when the data now belongs to another vehicle. */
    open fun reset() {
        databaseHasData = null
        serverHasData = null
    }
}
