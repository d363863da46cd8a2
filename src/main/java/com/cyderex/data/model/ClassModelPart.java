/*
 * Holds the shared fields of attributes and association roles read from dom4j elements: id, names,
 * derivation query and the derived and modifiable flags. It also holds the owning class id, with
 * the ClassModel resolved through the domain on each getParentClass call.
 */
package com.cyderex.data.model;

import com.cyderex.commons.base.Strings2;
import com.cyderex.data.DataException;

import org.dom4j.Element;

public class ClassModelPart extends DomainModelElement {
	private final String id;
	private final String name;
	private final String propertyName;
	private final boolean derived;
	private final boolean modifiable;
	protected final String derivationQuery;
	protected final String classId;
	
	ClassModelPart(Element descr, DomainModel domain) throws DataException {
		super(descr, domain);
		this.id = descr.attributeValue("id", "");
		this.propertyName = descr.attributeValue("fieldName", "");
		// Falls back to the property name, which is why propertyName is assigned first.
		this.name = descr.attributeValue("name", getPropertyName());
		if (descr.getName().equals("AssociationRole")) {
			// A role has an owning class only when direct="true" and maxCard="1"; otherwise
			// classId is null and getParentClass passes null to the domain.
			this.classId = "true".equals(descr.valueOf("@direct")) && "1".equals(descr.valueOf("@maxCard")) ? descr.valueOf("@source") : null;
		} else {
			this.classId = descr.getParent().valueOf("@id");
		}
		this.derivationQuery = descr.attributeValue("derivationQuery");
		// A non-blank derivationQuery alone marks the part derived.
		this.derived = "true".equals(descr.attributeValue("derived")) || !Strings2.isBlank(derivationQuery);
		// Read-only when derived, when modifiable="false", or when view="true".
		this.modifiable = !derived && !"false".equals(descr.attributeValue("modifiable")) && !"true".equals(descr.attributeValue("view"));
	}
	
	public String getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public String getPropertyName() {
		return this.propertyName;
	}
	
	public boolean isDerived() {
		return this.derived;
	}
	
	public String getDerivationQuery() {
		return this.derivationQuery;
	}

	public boolean isModifiable() {
		return this.modifiable;
	}
	
	public ClassModel getParentClass() {
		return domain.getClassModel(classId);
	}
	
	public String getNameAndId() {
		return getName() + "[id:" + getId() + "]";
	}

	@Override
	public String toString() {
		return super.toString() + "[name:" + getName() + ", id:" + getId() + "]";
	}
}
