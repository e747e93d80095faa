/*
 * Plain holder that pairs a text label with its string value.
 */
package com.beltator.abs;

public class TaxRecord 
{
	  public  String 	value;	
	  public  String 	label;	
}
