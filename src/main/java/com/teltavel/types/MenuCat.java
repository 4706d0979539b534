package com.teltavel.types;

/**
 * Plain holder for one menu entry; fields are set directly with no checks.
 */
public class MenuCat {
	public int id;
	public String url; //link
	public String title; //menu title
}
