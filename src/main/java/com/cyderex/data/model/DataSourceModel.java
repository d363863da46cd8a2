package com.cyderex.data.model;

import com.cyderex.data.DataException;

import org.dom4j.Element;

/**
 * Bean that describes a data source of the domain model. Equality is identity, as for any map key.
 */
public abstract class DataSourceModel extends DomainModelElement {

	private final String id;
	private final Duration duration;

	DataSourceModel(Element descr, DomainModel domain) throws DataException {
		super(descr, domain);
		this.id = descr.attributeValue("id");
		this.duration = Duration.get(descr.attributeValue("duration"));
	}

	public String getId() {
		return this.id;
	}

	public Duration getDuration() {
		return this.duration;
	}
}
