package com.beltator.abs;

/**
 * Details of an item of a message stream (the shop's lists).
 */
public class FragmentAbsWorldDetails extends FragmentItemDetails {
	{
		streamType = MainActivity.DB_STREAM_TYPE_MESSAGE;
	}
}
