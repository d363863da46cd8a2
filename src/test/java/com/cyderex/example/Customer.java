/*
 * Plain mutable bean with scalar fields and links to orders and to other customers. Each field has
 * one getter and setter. Both sets start empty, so their getters return null only after a setter
 * stores null.
 */
package com.cyderex.example;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.HashSet;
import java.util.Set;

/** A bean of the example domain. */
public class Customer {
	private Integer id;
	private String name;
	private String email;
	private Date birthDate;
	private Boolean active;
	private BigDecimal credit;
	/**
	 * Stored as plain text, exactly as set.
	 */
	private String password;
	/**
	 * Links this customer to its orders; Order's customer field points back.
	 */
	private Set<Order> orders = new HashSet<Order>();
	/**
	 * Links customers to each other: referrer holds one customer, and referrals holds the
	 * customers linked from this one.
	 */
	private Customer referrer;
	private Set<Customer> referrals = new HashSet<Customer>();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public BigDecimal getCredit() {
		return credit;
	}

	public void setCredit(BigDecimal credit) {
		this.credit = credit;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Set<Order> getOrders() {
		return orders;
	}

	public void setOrders(Set<Order> orders) {
		this.orders = orders;
	}

	public Customer getReferrer() {
		return referrer;
	}

	public void setReferrer(Customer referrer) {
		this.referrer = referrer;
	}

	public Set<Customer> getReferrals() {
		return referrals;
	}

	public void setReferrals(Set<Customer> referrals) {
		this.referrals = referrals;
	}
}
