package io.moj.mobile.android.motion.ui.shared

/**
 * A [DataSyncStateMachine] that also keeps the last loaded [data]; [reset] puts it back to
 * [initialData].
 */
class DataSyncStateMachineGeneric<T>(private val initialData: T) : DataSyncStateMachine() {

    var data: T = initialData

    override fun reset() {
        super.reset()
        data = initialData
    }
}
