/*
 * Holds one coupon's fields as public strings, with no parsing or checks.
 */
package com.beltator.abs;

public class CouponRecord {
	public String id, code, value, type, minPurchase, maxVal, allowDoubleDiscounting;
}
