/*
 * Exercises DBHelper on its own: an empty table, two inserted rows, lookup of stored session
 * codes, and deleting rows one at a time through getSingleRow and COLUMN_ID until none are left.
 */
package com.zaldavel.classresponsesystem

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DBHelperTest {
    @Test
    fun storesFindsAndDeletesResponses() {
        val db = DBHelper(RuntimeEnvironment.getApplication(), null)
        assertFalse(db.hasOfflineData())
        db.insertRow("ABCDE", "device", "1", "2", "3", "4", "1", "2", "learned", "more", "")
        // The apostrophe in "O'NEIL" checks that the insert and the session-code lookup handle a
        // quote character.
        db.insertRow("O'NEIL", "device", "4", "4", "4", "4", "4", "4", "learned", "", "")
        assertTrue(db.hasOfflineData())
        assertTrue(db.existingSessionCode("O'NEIL"))
        // "ABCD" is a prefix of "ABCDE" and must not match, so the lookup is exact.
        assertFalse(db.existingSessionCode("ABCD"))
        assertEquals(2, db.getAllRow().use { it.count })

        // The id read from getSingleRow's first row is what deleteRow takes.
        val id = db.getSingleRow().use { it.moveToFirst(); it.getString(it.getColumnIndex(DBHelper.COLUMN_ID)) }
        db.deleteRow(id)
        assertEquals(1, db.getSingleRow().use { it.count })
        db.getSingleRow().use { it.moveToFirst(); db.deleteRow(it.getString(it.getColumnIndex(DBHelper.COLUMN_ID))) }
        assertFalse(db.hasOfflineData())
        assertFalse(db.existingSessionCode("ABCDE"))
    }
}
