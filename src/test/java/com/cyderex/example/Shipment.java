package com.cyderex.example;

import java.io.Serializable;
import java.sql.Date;

/** A bean of the example domain whose key is made of two attributes. */
public class Shipment implements Serializable {
	private static final long serialVersionUID = 1L;
	private Integer orderRef;
	private Date shipDate;
	private String carrier;

	public Integer getOrderRef() {
		return orderRef;
	}

	public void setOrderRef(Integer orderRef) {
		this.orderRef = orderRef;
	}

	public Date getShipDate() {
		return shipDate;
	}

	public void setShipDate(Date shipDate) {
		this.shipDate = shipDate;
	}

	public String getCarrier() {
		return carrier;
	}

	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}
}
