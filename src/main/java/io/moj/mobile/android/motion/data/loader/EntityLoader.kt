/*
 * Loads a single entity of modelClass from the ProviderCompartment in the app's Koin root scope,
 * filtered by an optional selection and its arguments. The entity URI is passed to AbstractLoader.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.util.ContentUri
import io.moj.mobile.module.utility.android.io.db.Selection
import nl.qbusict.cupboard.ProviderCompartment
import org.koin.android.ext.android.getKoin

class EntityLoader<T>(
        context: Context,
        private val modelClass: Class<T>,
        private val selection: String?,
        private vararg val selectionArgs: String
) : AbstractLoader<T>(context, uris = arrayOf(ContentUri.forEntity(modelClass))) {

    /**
     * Selects by the Id column. A null id is replaced by an empty argument because the vararg only
     * holds non-null strings.
     */
    constructor(
            context: Context,
            modelClass: Class<T>,
            id: String?
    ) : this(
            context,
            modelClass,
            Selection.equals("Id"),
            id ?: ""
    )

    override fun loadInBackground(): T? {
        return (context.applicationContext as App).getKoin().rootScope.get<ProviderCompartment>()
                .query(ContentUri.forEntity(modelClass), modelClass)
                .withSelection(selection, *selectionArgs)
                .get()
    }
}
