package com.beltator.abs;

import java.util.HashMap;

/**
 * The member's membership: dates and branch, description, payment lines and price (stored in
 * DB_COL_EXTRA_1).
 */
public class FragmentMyMembershipDetails extends FragmentItemDetails {
	{
		tracked = false;
		priceColumn = MainActivity.DB_COL_EXTRA_1;
		emptyText = "No membership!";
	}

	@Override
	HashMap<String, String> findItem() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_STREAM_TYPE_MYMEMBERSHIP);
		return first(map);
	}
}
