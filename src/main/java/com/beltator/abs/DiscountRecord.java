/*
 * Holds a discount's id, code, type and value as public strings, unparsed.
 */
package com.beltator.abs;

public class DiscountRecord {
	public String id, code, type, value;
}
