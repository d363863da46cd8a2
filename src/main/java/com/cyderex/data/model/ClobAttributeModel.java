/*
 * Attribute model with a second property for CLOB content, named by clobFieldName or, when that is
 * empty, the property name plus "CLOB", so "notes" becomes "notesCLOB".
 */
package com.cyderex.data.model;

import com.cyderex.commons.base.Strings2;
import com.cyderex.data.DataException;

import org.dom4j.Element;

public class ClobAttributeModel extends AttributeModel {
	private final String clobPropertyName;

	ClobAttributeModel(Element descr, ClassLoader classLoader, DefaultDomainModel domainModel) throws DataException {
		super(descr, domainModel);
		this.clobPropertyName = Strings2.defaultIfEmpty(descr.attributeValue("clobFieldName"), getPropertyName() + "CLOB");
	}
	
	public String getClobPropertyName() {
		return this.clobPropertyName;
	}
}
