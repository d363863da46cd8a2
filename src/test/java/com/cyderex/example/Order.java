/*
 * Plain mutable bean for an order, with one getter and setter per field. It links to one customer
 * and a set of products. Customer.orders and Product.orders are the collections on the other side.
 */
package com.cyderex.example;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.HashSet;
import java.util.Set;

/** A bean of the example domain. */
public class Order {
	private Integer id;
	private String description;
	private BigDecimal amount;
	private Date orderDate;
	private Customer customer;
	/**
	 * Starts empty, so getProducts returns null only after setProducts(null).
	 */
	private Set<Product> products = new HashSet<Product>();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public Date getOrderDate() {
		return orderDate;
	}

	public void setOrderDate(Date orderDate) {
		this.orderDate = orderDate;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Set<Product> getProducts() {
		return products;
	}

	public void setProducts(Set<Product> products) {
		this.products = products;
	}
}
