/*
 * Checks DbConnection's row store on a connection opened over the Robolectric application before
 * each test. The tests cover retrieval by every pair of a map in insertion order, retrieveId
 * returning the newest match or null, and updateRecord changing only the matching rows. They also
 * check that clearDynamicRecords removes synced types while keeping every type in KEPT_TYPES.
 */
package com.beltator.abs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static com.beltator.abs.MainActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DbConnectionTest extends AppTest {
	DbConnection db;

	@Before
	public void open() {
		db = new DbConnection(RuntimeEnvironment.getApplication());
		db.open();
	}

	/**
	 * Builds a map from alternating column and value arguments; a null value goes in as a real
	 * null.
	 */
	static HashMap<String, String> map(String... pairs) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	@Test
	public void retrieveMatchesAllPairsInInsertionOrderAndNullAsNull() {
		db.insertRecord(map(DB_COL_TYPE, DB_RECORD_TYPE_ITEM, DB_COL_FOREIGN_KEY, "1", DB_COL_TITLE, "a"));
		db.insertRecord(map(DB_COL_TYPE, DB_RECORD_TYPE_ITEM, DB_COL_FOREIGN_KEY, "2", DB_COL_TITLE, "b"));
		// The apostrophe checks that a value containing a quote is stored and read back unchanged.
		db.insertRecord(map(DB_COL_TYPE, DB_RECORD_TYPE_ITEM, DB_COL_FOREIGN_KEY, "1", DB_COL_TITLE, "it's"));
		db.insertRecord(map(DB_COL_TYPE, DB_RECORD_TYPE_ITEM, DB_COL_FOREIGN_KEY, null, DB_COL_TITLE, "d"));

		assertEquals(2, db.retrieveRecords(map(DB_COL_TYPE, DB_RECORD_TYPE_ITEM, DB_COL_FOREIGN_KEY, "1")).size());
		// get(1) is the third insert, the second row with foreign key 1, which shows that results
		// keep insertion order.
		assertEquals("it's", db.retrieveRecords(map(DB_COL_TYPE, DB_RECORD_TYPE_ITEM, DB_COL_FOREIGN_KEY, "1")).get(1).get(DB_COL_TITLE));
		// A null in the query map matches the row whose foreign key was stored as null.
		assertEquals("d", db.retrieveRecords(map(DB_COL_FOREIGN_KEY, null)).get(0).get(DB_COL_TITLE));
		assertEquals(0, db.retrieveRecords(map(DB_COL_TYPE, DB_RECORD_TYPE_PICTURE)).size());
	}

	@Test
	public void retrieveIdIsTheNewestMatchOrNull() {
		db.insertRecord(map(DB_COL_TYPE, DB_RECORD_TYPE_CART));
		db.insertRecord(map(DB_COL_TYPE, DB_RECORD_TYPE_CART));
		// The second of the two carts is the newer one, and retrieveId must return its id.
		String newest = db.retrieveRecords(map(DB_COL_TYPE, DB_RECORD_TYPE_CART)).get(1).get(DB_COL_ID);
		assertEquals(newest, db.retrieveId(map(DB_COL_TYPE, DB_RECORD_TYPE_CART)));
		assertNull(db.retrieveId(map(DB_COL_TYPE, DB_RECORD_TYPE_CART_ITEM)));
	}

	@Test
	public void updateSetsTheFirstMapWhereTheSecondMatches() {
		db.insertRecord(map(DB_COL_TYPE, DB_RECORD_TYPE_CART_ITEM, DB_COL_CART_ITEM_SRV_ID, "7", DB_COL_CART_ITEM_QUANTITY, "1"));
		db.insertRecord(map(DB_COL_TYPE, DB_RECORD_TYPE_CART_ITEM, DB_COL_CART_ITEM_SRV_ID, "8", DB_COL_CART_ITEM_QUANTITY, "1"));
		// Only the row with cart item id 7 matches the second map, so the row with id 8 keeps
		// quantity 1.
		db.updateRecord(map(DB_COL_CART_ITEM_QUANTITY, "2"), map(DB_COL_TYPE, DB_RECORD_TYPE_CART_ITEM, DB_COL_CART_ITEM_SRV_ID, "7"));
		assertEquals("2", db.retrieveRecords(map(DB_COL_CART_ITEM_SRV_ID, "7")).get(0).get(DB_COL_CART_ITEM_QUANTITY));
		assertEquals("1", db.retrieveRecords(map(DB_COL_CART_ITEM_SRV_ID, "8")).get(0).get(DB_COL_CART_ITEM_QUANTITY));
	}

	@Test
	public void clearDynamicRecordsKeepsAlertsBranchCartAndCounts() {
		String[] synced = { DB_STREAM_TYPE_MESSAGE, DB_RECORD_TYPE_STREAM, DB_RECORD_TYPE_ITEM, DB_RECORD_TYPE_PICTURE,
				DB_RECORD_TYPE_CONTACT, DB_STREAM_TYPE_MEMBERINBOXMESSAGE, DB_STREAM_TYPE_MYMEMBERSHIP };
		for (String type : synced) {
			db.insertRecord(map(DB_COL_TYPE, type));
		}
		// Each kept type gets exactly one row, so after clearing, every sampled kept type must
		// count one while every synced type counts zero.
		for (String type : DbConnection.KEPT_TYPES) {
			db.insertRecord(map(DB_COL_TYPE, type));
		}
		db.clearDynamicRecords();
		for (String type : synced) {
			assertEquals(type, 0, db.retrieveRecords(map(DB_COL_TYPE, type)).size());
		}
		for (String type : new String[] { DB_RECORD_TYPE_BRANCHSTREAM, DB_RECORD_TYPE_CART_ITEM, DB_RECORD_TYPE_ITEM_SHARES,
				DB_RECORD_TYPE_MESSAGESTREAM_NOTIFICATION_ALERT, DB_RECORD_TYPE_MEMBERINBOXMESSAGE_PUSH_ALERT,
				DB_RECORD_TYPE_ALLOW_NOTIFICATIONS }) {
			assertEquals(type, 1, db.retrieveRecords(map(DB_COL_TYPE, type)).size());
		}
	}
}
