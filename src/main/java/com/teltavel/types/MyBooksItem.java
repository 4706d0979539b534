/*
 * Plain record of public fields with no behaviour: ids, raw byte data, text, page positions and
 * two flags, each zero, null or false until set.
 */
package com.teltavel.types;

public class MyBooksItem {
	public long id;
	public byte[] mp_data;	
	public String thumb;
	public String orderid;
	public int uid;
	public int issue_title;
	public String issue;
	public int volume_title;
	public String volume;
	public String chapter;
	public String nev_en;
	public String leiras_en;
	
	public int last_page; //last open book page
	public int last_slide; //last slice id
	public String slices_xml; 
	public boolean downloaded;
	public boolean deleted;
	
}
