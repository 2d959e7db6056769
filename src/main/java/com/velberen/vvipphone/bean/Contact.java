/*
 * Plain holder for one address-book contact: its id, display name, sort key and phone numbers.
 */
package com.velberen.vvipphone.bean;

import java.util.ArrayList;

/**
 * A contact of the address book: one id and name with all its numbers.
 */
public class Contact {
	private String id;
	private String name;
	private String sortKey;
	private ArrayList<String> numbers = new ArrayList<String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	/**
	 * Returns the live list, not a copy, and never null because it starts empty; with no setter,
	 * numbers are added by changing this list.
	 */
	public ArrayList<String> getNumbers() {
		return numbers;
	}
}
