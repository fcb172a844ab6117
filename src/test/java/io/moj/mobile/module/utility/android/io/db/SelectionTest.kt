/*
 * Checks that Selection keeps column values out of the SQL text and passes them as bound
 * arguments, and that it turns a null value into IS NULL with no arguments. It also checks that
 * Order builds ASC and DESC terms.
 */
package io.moj.mobile.module.utility.android.io.db

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class SelectionTest {

    @Test
    fun valuesGoInAsArgumentsNeverIntoTheStatement() {
        // With only a column name, equals returns just the placeholder statement as a string.
        assertEquals("Id = ?", Selection.equals("Id"))

        // The value contains quotes and SQL keywords, but it must come back unchanged in args
        // while the statement keeps only the placeholder.
        val byVehicle = Selection.equals("vehicleId", "v1' OR '1'='1")
        assertEquals("vehicleId = ?", byVehicle.statement)
        assertArrayEquals(arrayOf("v1' OR '1'='1"), byVehicle.args)

        val noVehicle = Selection.equals("vehicleId", null)
        assertEquals("vehicleId IS NULL", noVehicle.statement)
        assertEquals(0, noVehicle.args.size)
        // A selection parsed from a URI without arguments can still be spread.
        assertEquals(0, Selection("Id = ?", null).args.size)
    }

    @Test
    fun orderTerms() {
        assertEquals("EndTimestamp ASC", Order.ascending("EndTimestamp"))
        assertEquals("EndTimestamp DESC", Order.descending("EndTimestamp"))
    }
}
