/*
 * Reads id, size and type from JSON text; only id is required, while size and type default to 0.
 */
package com.veltenia.ulike.bean;

import org.json.JSONObject;

/** A book of the legacy API. Type 1 is txt, which has a preview. */
public class Book {
	private int id;
	private long size;
	private int type;

	/** Null when the text is not a book. */
	public static Book fromJson(String str) {
		try {
			JSONObject json = new JSONObject(str);
			Book book = new Book();
			book.id = json.getInt("id");
			book.size = json.optLong("size");
			book.type = json.optInt("type");
			return book;
		} catch (Exception e) {
			return null;
		}
	}

	public int getId() {
		return id;
	}

	public long getSize() {
		return size;
	}

	public int getType() {
		return type;
	}
}
