package com.beltator.abs;

import java.util.HashMap;

/**
 * Details of one member-inbox message: server id idItem, in the inbox stream and item
 * idInboxstream and idInboxitem.
 */
public class FragmentMyProfileDetails extends FragmentItemDetails {
	public int idInboxstream;
	public int idInboxitem;

	{
		tracked = false;
	}

	@Override
	HashMap<String, String> findItem() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(MainActivity.DB_COL_TYPE, MainActivity.DB_STREAM_TYPE_MEMBERINBOXMESSAGE);
		map.put(MainActivity.DB_COL_SRV_ID, "" + idItem);
		map.put(MainActivity.DB_COL_MEMBERINBOXSTREAM_ID, "" + idInboxstream);
		map.put(MainActivity.DB_COL_MEMBERINBOXITEM_ID, "" + idInboxitem);
		return first(map);
	}
}
