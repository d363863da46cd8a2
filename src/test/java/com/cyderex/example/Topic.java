/*
 * Serializable bean holding a String id, a name, an Integer owner number and a set of notes, each
 * read and written through a getter and setter pair.
 */
package com.cyderex.example;

import java.util.HashSet;
import java.util.Set;

/** A bean of the example domain kept in a volatile database per owner (WROWNERID). */
public class Topic implements java.io.Serializable {
	private String id;
	private String name;
	private Integer WROWNERID;
	/**
	 * Starts as an empty HashSet, so getNotes returns a set that can be added to until setNotes
	 * replaces it.
	 */
	private Set<Note> notes = new HashSet<Note>();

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

	public Integer getWROWNERID() {
		return WROWNERID;
	}

	public void setWROWNERID(Integer WROWNERID) {
		this.WROWNERID = WROWNERID;
	}

	public Set<Note> getNotes() {
		return notes;
	}

	public void setNotes(Set<Note> notes) {
		this.notes = notes;
	}
}
