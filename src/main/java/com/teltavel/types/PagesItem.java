package com.teltavel.types;

/**
 * One stored page; bookId ties it to its book's id.
 */
public class PagesItem {
	public int id;
	public int bookId;
	public String page_name; //page name in book / image ID
	public byte[] page_data;
}
