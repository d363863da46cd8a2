/*
 * Data source model for a database, holding its element's url and type attributes; each stays null
 * when the attribute is absent, since dom4j then returns the given default.
 */
package com.cyderex.data.model;

import com.cyderex.data.DataException;

import org.dom4j.Element;

/**
 * Bean that describes the dataSource model of a database.
 */
public class DatabaseDataSourceModel extends DataSourceModel {
	private final String connectionUrl;
	private final String type;

	DatabaseDataSourceModel(Element descr, DomainModel domain) throws DataException {
		super(descr, domain);
		this.connectionUrl = descr.attributeValue("url", null);
		this.type = descr.attributeValue("type", null);
	}

	public String getConnectionUrl() {
		return this.connectionUrl;
	}

	public String getType() {
		return this.type;
	}
}
