/*
 * Checks how SDEUserGroupUpdate reads change metadata of new sequence, new name, old sequence and
 * old name separated by [~AP~], and which sequence and name it yields. The first constructor
 * argument is kept as the AP sequence. The second, the change type, changes the result when it is
 * DETAILS.
 */
package com.telviro.apsdebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SDEUserGroupUpdateTest {

	@Test
	public void changeTakesTheNewNameWithoutWhitespace() {
		// Whitespace inside the name is removed as well as around it, so " Team A\n" becomes
		// "TeamA".
		SDEUserGroupUpdate update = new SDEUserGroupUpdate(9, "", "5[~AP~] Team A\n[~AP~]4[~AP~]Old[~AP~]");

		assertEquals(9, update.getApSequence());
		assertEquals(5, update.getResultSequence());
		assertEquals("TeamA", update.getResultName());
		assertFalse(update.isDeleted());
	}

	@Test
	public void blankNameIsADeleteExceptForDetails() {
		// A blank new name marks a delete, and the result falls back to the old pair, 4 and Old. A
		// DETAILS change with the same blank name takes the same fallback without being a delete,
		// and with a name it uses the new pair.
		SDEUserGroupUpdate delete = new SDEUserGroupUpdate(9, "", "5[~AP~][~AP~]4[~AP~]Old[~AP~]");
		assertTrue(delete.isDeleted());
		assertEquals(4, delete.getResultSequence());
		assertEquals("Old", delete.getResultName());

		SDEUserGroupUpdate details = new SDEUserGroupUpdate(9, "DETAILS", "5[~AP~][~AP~]4[~AP~]Old[~AP~]");
		assertFalse(details.isDeleted());
		assertEquals(4, details.getResultSequence());
		assertEquals("Old", details.getResultName());

		details = new SDEUserGroupUpdate(9, "DETAILS", "5[~AP~]New[~AP~]4[~AP~]Old[~AP~]");
		assertEquals(5, details.getResultSequence());
		assertEquals("New", details.getResultName());
	}

	@Test
	public void lastDelimitersMayBeLeftOut() {
		// The last delimiter may be left out, and for DETAILS the whole old pair may be left out.
		SDEUserGroupUpdate delete = new SDEUserGroupUpdate(9, "", "5[~AP~][~AP~]4[~AP~]Old");
		assertTrue(delete.isDeleted());
		assertEquals("Old", delete.getResultName());

		SDEUserGroupUpdate details = new SDEUserGroupUpdate(9, "DETAILS", "5[~AP~]New[~AP~]");
		assertEquals(5, details.getResultSequence());
		assertEquals("New", details.getResultName());
	}

	@Test
	public void missingDelimiterLeavesNothingToApply() {
		// Without any delimiter the result is sequence 0, a null name and no delete.
		SDEUserGroupUpdate update = new SDEUserGroupUpdate(9, "", "5 New");

		assertEquals(0, update.getResultSequence());
		assertNull(update.getResultName());
		assertFalse(update.isDeleted());
	}
}
