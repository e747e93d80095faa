package com.beltator.abs;

/**
 * Details of an item of a branch stream (contacts, club details).
 */
public class FragmentContactDetails extends FragmentItemDetails {
	{
		streamType = MainActivity.DB_STREAM_TYPE_BRANCH;
	}
}
