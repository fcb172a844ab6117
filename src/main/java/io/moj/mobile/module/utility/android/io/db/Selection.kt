package io.moj.mobile.module.utility.android.io.db

/**
 * A SQL WHERE clause with its arguments kept apart: values only ever go in as "?" arguments, never
 * into the statement text.
 */
class Selection(val statement: String, args: Array<out String>?) {

    /**
     * A null args array (as parsed from a URI without arguments) becomes an empty one, so callers
     * can always spread it.
     */
    val args: Array<out String> = args ?: emptyArray()

    override fun toString(): String = "Selection(statement='$statement', args=${args.contentToString()})"

    companion object {

        /**
         * "column = ?", to be used with the value as its single argument.
         */
        @JvmStatic
        fun equals(column: String): String = "$column = ?"

        /**
         * column = value as a selection. A null value cannot be bound, so it gives "column IS NULL"
         * with no arguments.
         */
        @JvmStatic
        fun equals(column: String, value: String?): Selection =
            if (value == null) Selection("$column IS NULL", null)
            else Selection(equals(column), arrayOf(value))
    }
}
