/*
 * Holds an order's id, amount, transaction id and billing contact and address details in public
 * fields, with no methods.
 */
package com.beltator.abs;

public class PGRecord {
	
	public long idOrder;
	public float amount;
	public long idTransaction;
	public String billingAddress;
	public String billingCity;
	public String billingState;
	public String billingCountry;
	public String billingTel;
	public String billingName;
	public String billingEmail;
	public String billingZip;
	
	
}
