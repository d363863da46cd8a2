/*
 * Plain mutable bean with one getter and setter per field. The library's Blob sits beside the JDBC
 * Blob and Clob types and two plain strings.
 */
package com.cyderex.example;

import com.cyderex.data.blob.Blob;

/** A bean of the example domain whose blob and text are stored in database columns. */
public class Attachment {
	private Integer id;
	/**
	 * Uses the library's Blob. The JDBC types are written out in full so that both kinds of Blob
	 * can appear in one class.
	 */
	private Blob data;
	private java.sql.Blob dataBinary;
	private String dataName;
	private java.sql.Clob notesClob;
	private String memo;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Blob getData() {
		return data;
	}

	public void setData(Blob data) {
		this.data = data;
	}

	public java.sql.Blob getDataBinary() {
		return dataBinary;
	}

	public void setDataBinary(java.sql.Blob dataBinary) {
		this.dataBinary = dataBinary;
	}

	public String getDataName() {
		return dataName;
	}

	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	public java.sql.Clob getNotesClob() {
		return notesClob;
	}

	public void setNotesClob(java.sql.Clob notesClob) {
		this.notesClob = notesClob;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
