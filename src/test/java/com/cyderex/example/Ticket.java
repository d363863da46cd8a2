/*
 * Holds a ticket's Integer id, title, created and updated timestamps and linked Product, each read
 * and written through a plain getter and setter pair.
 */
package com.cyderex.example;

import java.sql.Timestamp;

/** A state-aware bean of the example domain: its timestamps are filled on create and update. */
public class Ticket {
	private Integer id;
	private String title;
	/**
	 * Both timestamps stay null until their setters are called, because nothing else in the bean
	 * assigns them.
	 */
	private Timestamp created;
	private Timestamp updated;
	private Product product;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Timestamp getCreated() {
		return created;
	}

	public void setCreated(Timestamp created) {
		this.created = created;
	}

	public Timestamp getUpdated() {
		return updated;
	}

	public void setUpdated(Timestamp updated) {
		this.updated = updated;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}
}
