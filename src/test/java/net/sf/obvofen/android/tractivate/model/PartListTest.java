/*
 * Exercises PartList editing: inserting, deleting, swapping and clearing parts. After each edit
 * assertParts checks that the list holds the expected Part objects in order. It also checks that
 * each part's id, and the part id stored in each of its events, were renumbered to match the new
 * index.
 */
package net.sf.obvofen.android.tractivate.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import net.sf.obvofen.android.tractivate.model.db.Event;

public class PartListTest {

	private PartList list;
	private Part a, b, c;

	@Before
	public void setUp() {
		// The same 7 is passed to the list and to every part it holds.
		list = new PartList(7);
		a = addPartWithEvent(0);
		b = addPartWithEvent(1);
		c = addPartWithEvent(2);
	}

	private Part addPartWithEvent(int id) {
		Part part = new Part(7, id, false);
		// One event at step id and channel id gives each part an event whose part id would go
		// stale if renumbering skipped events.
		part.setEvent(id, id, true);
		list.add(part);
		return part;
	}

	/** The list holds exactly these parts, each part's id and its events' part ids equal its index. */
	private void assertParts(Part... parts) {
		assertEquals(parts.length, list.size());
		for (int i = 0; i < parts.length; i++) {
			assertSame("part at " + i, parts[i], list.get(i));
			assertEquals("part id at " + i, i, list.get(i).getPartId());
			// Parts are walked as 16 steps by 8 channels; null cells are empty and are skipped.
			for (int step = 0; step < 16; step++) {
				for (int chan = 0; chan < 8; chan++) {
					Event event = list.get(i).getEvent(step, chan);
					if (event != null) assertEquals("event part id at " + i, i, event.getPartId());
				}
			}
		}
	}

	@Test
	public void addPartInsertsEmptyPartAfterIndexAndResequencesIds() {
		// Inserting after index 1 returns 2, and c moves to index 3, so its id and its event's
		// part id must both change.
		assertEquals(2, list.addPart(1));
		Part added = list.get(2);
		assertTrue(added.isEmpty());
		assertParts(a, b, added, c);
	}

	@Test
	public void addPartWithIndexOutOfRangeAddsNothing() {
		// Out-of-range indexes (-1, 3 for a three-part list, 0 for an empty list) come back
		// unchanged and add nothing.
		assertEquals(-1, list.addPart(-1));
		assertEquals(3, list.addPart(3));
		assertParts(a, b, c);
		PartList empty = new PartList(7);
		assertEquals(0, empty.addPart(0));
		assertTrue(empty.isEmpty());
	}

	@Test
	public void deletePartReturnsValidIndexAndResequencesIds() {
		assertEquals(1, list.deletePart(1));
		assertParts(a, c);
		// Deleting index 1 of [a, c] removes the last part, so the returned index steps back to 0.
		assertEquals("last part removed gives the previous index", 0, list.deletePart(1));
		assertParts(a);
		assertEquals(5, list.deletePart(5));
		assertParts(a);
	}

	@Test
	public void shiftPartSwapsWithNeighbourAndReturnsNewIndex() {
		// Shifting c left swaps it with b and returns 1, its new index; shifting a right from 0
		// then swaps it with c.
		assertEquals(1, list.shiftPartLeft(2));
		assertParts(a, c, b);
		assertEquals(1, list.shiftPartRight(0));
		assertParts(c, a, b);
	}

	@Test
	public void shiftPartRefusesToMovePastTheEnds() {
		// At either end the index is returned unchanged and the order stays the same.
		assertEquals(0, list.shiftPartLeft(0));
		assertEquals(2, list.shiftPartRight(2));
		assertParts(a, b, c);
	}

	@Test
	public void clearPartRemovesAllEventsAndKeepsThePart() {
		// A second event at step 15, channel 7, the far corner of the grid, checks that clearPart
		// empties the whole part and not just one event.
		b.setEvent(15, 7, true);
		list.clearPart(1);
		assertTrue(list.isPartEmpty(1));
		assertFalse(list.isPartEmpty(0));
		assertParts(a, b, c);
	}
}
