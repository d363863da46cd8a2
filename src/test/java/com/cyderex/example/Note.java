package com.cyderex.example;

/** A bean of the example domain kept in a volatile database per owner (WROWNERID). */
public class Note implements java.io.Serializable {
	private String id;
	private String text;
	private Integer WROWNERID;
	private Topic topic;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Integer getWROWNERID() {
		return WROWNERID;
	}

	public void setWROWNERID(Integer WROWNERID) {
		this.WROWNERID = WROWNERID;
	}

	public Topic getTopic() {
		return topic;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}
}
