/*
 * Serializable holder of many public string fields plus a byte array that starts null. It has no
 * behaviour, so callers fill and read the fields directly, and Java serialization writes them all.
 */
package com.teltavel.types;

import java.io.Serializable;

public class FirstPageItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public byte[] mp_data=null;
	public String label;
	public String category;
	public String itemid;
	public String thumb;
	public String price;
	public String releaseDate;
	public String issue;
	public String issue_title;
	public String volume;
	public String volume_title;
	public String chapter;
	public String publisher;
	public String writers;
	public String artists;
	public String translator;
	public String colors;
	public String languages;
	public String description;
	public String age_rating;
	public String other_languages;
	public String other_issues;
	public String page_count;
	public String previews;
	public String added;
   
}
