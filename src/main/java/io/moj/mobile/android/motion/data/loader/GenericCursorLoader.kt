/*
 * Returns a Cursor over modelClass rows from the ProviderCompartment in the app's Koin root scope.
 * Callers chain withSelection and withAscending or withDescending on a new instance. These
 * settings are stored in fields that loadInBackground reads, so they must be set before loading
 * starts. The uris go only to AbstractLoader; the query itself always targets the modelClass
 * entity URI.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context
import android.database.Cursor
import android.net.Uri
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.util.ContentUri
import io.moj.mobile.module.utility.android.io.db.Order
import io.moj.mobile.module.utility.android.io.db.Selection
import nl.qbusict.cupboard.ProviderCompartment
import org.koin.android.ext.android.getKoin

class GenericCursorLoader(
        context: Context,
        private val modelClass: Class<*>,
        vararg uris: Uri
) : AbstractLoader<Cursor>(context, uris=uris) {

    companion object {

        private val TAG = GenericCursorLoader::class.java.simpleName
    }

    private var selection: Selection? = null

    /**
     * Holds a single ordering clause. Each call to withAscending or withDescending replaces the
     * previous one.
     */
    private var order: String? = null

    fun withSelection(statement: String, vararg selectionArgs: String): GenericCursorLoader {
        selection = Selection(statement, selectionArgs)
        return this
    }

    fun withSelection(selection: Selection): GenericCursorLoader {
        this.selection = selection
        return this
    }

    fun withAscending(order: String): GenericCursorLoader {
        this.order = Order.ascending(order)
        return this
    }

    fun withDescending(order: String): GenericCursorLoader {
        this.order = Order.descending(order)
        return this
    }

    override fun loadInBackground(): Cursor {
        var query = (context.applicationContext as App).getKoin().rootScope.get<ProviderCompartment>()
                .query(ContentUri.forEntity(modelClass), modelClass)
                .orderBy(order)
        // Without a selection, the query runs unfiltered.
        if (selection != null) {
            query = query.withSelection(selection!!.statement, *selection!!.args)
        }
        return query.cursor
    }
}
