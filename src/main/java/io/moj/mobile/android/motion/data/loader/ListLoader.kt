/*
 * Loads all rows of one entity type from the content provider as a list, with an optional filter
 * and sort order set through chained builder calls. The builders only store values in the
 * selection and order fields, which loadInBackground reads when it runs, so they must be called
 * before the load starts.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context

import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.util.ContentUri
import io.moj.mobile.module.utility.android.io.db.Order
import io.moj.mobile.module.utility.android.io.db.Selection

import org.koin.android.ext.android.get

import nl.qbusict.cupboard.ProviderCompartment

class ListLoader<T>(context: Context, private val modelClass: Class<T>) : AbstractLoader<List<T>>(context, ContentUri.forEntity(modelClass)) {

    /**
     * Both withSelection overloads write here, so the later call replaces the earlier one, and
     * null means no filter.
     */
    private var selection: Selection? = null
    /**
     * Shared by withAscending and withDescending, so whichever ran last decides the sort.
     */
    private var order: String? = null

    fun withSelection(statement: String, vararg selectionArgs: String): ListLoader<T> {
        this.selection = Selection(statement, selectionArgs)
        return this
    }

    fun withSelection(selection: Selection): ListLoader<T> {
        this.selection = selection
        return this
    }

    fun withAscending(order: String): ListLoader<T> {
        this.order = Order.ascending(order)
        return this
    }

    fun withDescending(order: String): ListLoader<T> {
        this.order = Order.descending(order)
        return this
    }

    override fun loadInBackground(): List<T> {
        val app = context.applicationContext as App
        val compartment: ProviderCompartment = app.get()

        var query = compartment.query(
                ContentUri.forEntity(modelClass),
                modelClass)
            .orderBy(order)

        // The filter is applied only when one was set. Otherwise every row of modelClass is
        // returned.
        selection?.let {
            query = query.withSelection(it.statement, *it.args)
        }

        return query.list()
    }
}
