package io.moj.mobile.module.utility.android.io.db

/**
 * ORDER BY terms for queries and loaders.
 */
object Order {

    private const val ASC = "ASC"
    private const val DESC = "DESC"

    @JvmStatic
    fun ascending(column: String): String = "$column $ASC"

    @JvmStatic
    fun descending(column: String): String = "$column $DESC"
}
