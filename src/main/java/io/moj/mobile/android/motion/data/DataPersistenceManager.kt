package io.moj.mobile.android.motion.data

import android.content.Context
import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.model.response.DataResponse
import io.moj.java.sdk.model.values.VinDetails
import io.moj.mobile.android.motion.data.database.EntityRegistry
import io.moj.mobile.android.motion.data.transformer.DataTransformer
import io.moj.mobile.android.motion.data.transformer.StorageEntryTransformer
import io.moj.mobile.android.motion.data.transformer.VinDetailsTransformer
import io.moj.mobile.android.motion.data.util.ContentUri
import io.moj.mobile.android.motion.data.writer.EntityWriter
import io.moj.mobile.android.motion.data.writer.ResponseWriter
import io.moj.mobile.android.motion.data.writer.Writer

/**
 * The persistence layer's registry: which [Writer] stores a kind of object and which
 * [DataTransformer] turns it into what is stored. Lookups also match superclasses and interfaces, so
 * a ListResponse finds the DataResponse writer and an ArrayList the Collection one.
 */
class DataPersistenceManager(context: Context) {

    private val context: Context = context.applicationContext
    private val writers = LinkedHashMap<Class<*>, Writer<*>>()
    private val transformers = LinkedHashMap<Class<*>, DataTransformer<*, *>>()

    init {
        val cupboard = EntityRegistry.register()
        val entityWriter = EntityWriter(this.context)

        cupboard.registeredEntities.forEach { registerWriter(it, entityWriter) }
        registerWriter(Collection::class.java, entityWriter)
        registerWriter(DataResponse::class.java, ResponseWriter(entityWriter))

        registerTransformer(DataResponse::class.java, StorageEntryTransformer())
        registerTransformer(VinDetails::class.java, VinDetailsTransformer())
    }

    fun registerWriter(clazz: Class<*>, writer: Writer<*>) {
        writers[clazz] = writer
    }

    fun registerTransformer(clazz: Class<*>, transformer: DataTransformer<*, *>) {
        transformers[clazz] = transformer
    }

    fun getWriter(clazz: Class<*>): Writer<*>? = lookup(writers, clazz)

    fun getTransformer(clazz: Class<*>): DataTransformer<*, *>? = lookup(transformers, clazz)

    /**
     * Transforms and writes the data on the calling thread (callers run it in the background). Data
     * nothing is registered for is only logged.
     */
    @Suppress("UNCHECKED_CAST")
    fun write(data: Any) {
        val transformer = getTransformer(data.javaClass) as DataTransformer<Any, Any?>?
        val transformed = (if (transformer != null) transformer.transform(data) else data) ?: return

        val writer = getWriter(transformed.javaClass) as Writer<Any>?
        if (writer == null) {
            Log.e(TAG, "No data writer registered for " + transformed.javaClass.simpleName)
            return
        }
        writer.write(transformed, null, null)
    }

    /**
     * Deletes the stored rows of the entity that match the selection.
     */
    fun delete(clazz: Class<*>, selection: String, selectionArgs: Array<String>) {
        EntityRegistry.register().withContext(context)
            .delete(ContentUri.forEntity(clazz), selection, *selectionArgs)
    }

    private fun <V> lookup(map: Map<Class<*>, V>, clazz: Class<*>): V? {
        var current: Class<*>? = clazz
        while (current != null) {
            map[current]?.let { return it }
            current = current.superclass
        }
        return map.entries.firstOrNull { it.key.isAssignableFrom(clazz) }?.value
    }

    companion object {
        private val TAG = DataPersistenceManager::class.java.simpleName
    }
}
