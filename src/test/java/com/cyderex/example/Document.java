/*
 * Plain mutable bean with a title and two Blob fields. Each Blob is followed by a String field
 * named after it with "Ref" added. Report extends this class and adds nothing.
 */
package com.cyderex.example;

import com.cyderex.data.blob.Blob;

/** A bean of the example domain with two blob attributes kept as files. */
public class Document {
	private Integer id;
	private String title;
	private Blob content;
	/**
	 * Paired with content by name; attachmentRef pairs with attachment the same way.
	 */
	private String contentRef;
	private Blob attachment;
	private String attachmentRef;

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

	public Blob getContent() {
		return content;
	}

	public void setContent(Blob content) {
		this.content = content;
	}

	public String getContentRef() {
		return contentRef;
	}

	public void setContentRef(String contentRef) {
		this.contentRef = contentRef;
	}

	public Blob getAttachment() {
		return attachment;
	}

	public void setAttachment(Blob attachment) {
		this.attachment = attachment;
	}

	public String getAttachmentRef() {
		return attachmentRef;
	}

	public void setAttachmentRef(String attachmentRef) {
		this.attachmentRef = attachmentRef;
	}
}
