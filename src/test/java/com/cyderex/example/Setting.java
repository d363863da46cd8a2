package com.cyderex.example;

import com.fasterxml.jackson.databind.JsonNode;

/** A bean of the example domain with JSON, encrypted and long typed columns. */
public class Setting {
	private Integer id;
	private JsonNode json;
	private String secret;
	private Long counter;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public JsonNode getJson() {
		return json;
	}

	public void setJson(JsonNode json) {
		this.json = json;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public Long getCounter() {
		return counter;
	}

	public void setCounter(Long counter) {
		this.counter = counter;
	}
}
