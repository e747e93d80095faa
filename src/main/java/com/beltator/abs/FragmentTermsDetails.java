package com.beltator.abs;

/**
 * Details of an item of a message stream (the terms list).
 */
public class FragmentTermsDetails extends FragmentItemDetails {
	{
		streamType = MainActivity.DB_STREAM_TYPE_MESSAGE;
	}
}
