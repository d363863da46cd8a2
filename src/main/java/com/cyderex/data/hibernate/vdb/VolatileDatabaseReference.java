/*
 * Immutable link from an owner id to one numbered instance of a volatile data source; it supplies
 * the disposer that releases that instance. The data source field is transient, so after
 * deserialization only the instance id and owner id come back.
 */
package com.cyderex.data.hibernate.vdb;

import com.cyderex.data.DataException;
import com.cyderex.data.DisposerProvider;

import java.io.Serializable;

/***
* A serializable reference to a volatile database instance and its owner.
* */
public class VolatileDatabaseReference implements DisposerProvider, Serializable {

	private static final long serialVersionUID = 1L;

	final private transient VolatileHibernateDataSource dataSource;
	
	final private Integer instanceId;
	
	final private int ownerId;

	VolatileDatabaseReference(VolatileHibernateDataSource dataSource, Integer instanceId, int ownerId) {
		this.dataSource = dataSource;
		this.instanceId = instanceId;
		this.ownerId = ownerId;
	}

	public int getOwnerId() {
		return this.ownerId;
	}
	
	public Integer getInstanceId() {
		return this.instanceId;
	}

	public VolatileHibernateDataSource getDataSource() {
		return this.dataSource;
	}

	@Override 
	public VolatileDatabaseDisposer createDisposer() throws DataException {
		try {
			return new VolatileDatabaseDisposer(this);
		} catch (Exception x) {
			throw new DataException("Unable to dispose volatile data for " + this.toString(), x);
		}
	}

	@Override
	public String toString() {
		// E.g. owner 42, data source orders and instance 3 give 42@orders_3.
		return this.ownerId + "@" + this.dataSource.getId() + '_' + this.instanceId;
	}
}
