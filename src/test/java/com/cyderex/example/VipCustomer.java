package com.cyderex.example;

/** A bean of the example domain. */
public class VipCustomer extends Customer {
	private Integer level;

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}
}
