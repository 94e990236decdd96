/*
 * Parses a search group from JSON text, requiring id; name1 defaults to an empty string and linked
 * to 0.
 */
package com.veltenia.ulike.bean;

import org.json.JSONObject;

/** A group of books with one name, as the legacy search answers it. */
public class BookGroup {
	private int id;
	private String name1;
	private int linked;

	/** Null when the text is not a group. */
	public static BookGroup fromJson(String str) {
		try {
			JSONObject json = new JSONObject(str);
			BookGroup group = new BookGroup();
			group.id = json.getInt("id");
			group.name1 = json.optString("name1");
			group.linked = json.optInt("linked");
			return group;
		} catch (Exception e) {
			return null;
		}
	}

	public int getId() {
		return id;
	}

	public String getName1() {
		return name1;
	}

	public int getLinked() {
		return linked;
	}
}
