/*
 * Plain holder of eight public string fields, with no behaviour.
 */
package com.teltavel.types;

public class PreItem {
	public String id;
	public String age;
	public String book;
	public String cost1;
	public String cost2;
	public String costType;
	public String description;
	public String thumb;
}
