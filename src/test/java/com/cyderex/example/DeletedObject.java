/*
 * Plain mutable bean for one deletion: the class id, the deleted object's id as text, and when the
 * deletion happened.
 */
package com.cyderex.example;

import java.sql.Timestamp;

/** A row of the example domain's delete history. */
public class DeletedObject {
	private Long id;
	private String classId;
	/**
	 * Kept as a String, so keys of any type fit.
	 */
	private String objectId;
	private Timestamp deletedAt;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public Timestamp getDeletedAt() {
		return deletedAt;
	}

	public void setDeletedAt(Timestamp deletedAt) {
		this.deletedAt = deletedAt;
	}
}
