/*
 * Describes one persistent class, built from a dom4j Class element whose parent holds every Class
 * element of the domain. The constructor reads the element's flags and loads the bean class
 * through the domain configuration's class loader. It then follows the superClass chain inside
 * that parent element to collect attribute ids, with ancestors first, and key ids, from the
 * topmost class only. Those ids are resolved through the shared attributesById map into read-only
 * lists, sets and lookup maps. Package code later calls setHierarchy and the register methods, so
 * hierarchy lists, outgoing roles and isStateAware reflect only what has been registered by the
 * time they are read.
 */
package com.cyderex.data.model;

import static java.util.Collections.unmodifiableList;
import static java.util.Collections.unmodifiableMap;
import static java.util.Collections.unmodifiableSet;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Strings2;
import com.cyderex.data.DataException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * Bean that describes the class model.
 */
public final class ClassModel extends DomainModelElement {
	/**
	 * Fallback passed to defaultIfEmpty for the element's concatSeparator attribute.
	 */
	private static final String DEFAULT_CONCAT_SEPARATOR = "_$$_";

	private final String id;
	private final String name;
	private final Class<?> beanClass;
	private final String logicClassName;
	private final DataSourceModel dataSourceModel;
	private final Duration duration;
	private final String superClassModelId;

	/**
	 * keyAttributes, keyAttributeIds and keyAttributePropertyNames are parallel lists that share
	 * one order.
	 */
	private final List<AttributeModel> keyAttributes;
	private final List<AttributeModel> attributes;
	private final List<BlobAttributeModel> blobAttributes;
	private final Set<AttributeModel> defaultAttributes;
	private final List<String> keyAttributeIds;
	private final List<String> keyAttributePropertyNames;
	/**
	 * Mutable and filled only by registerOutgoingAssociationRole after construction.
	 */
	private final List<AssociationRoleModel> outgoingRoles = Lists.newArrayList();
	
	
	/**
	 * This and descendantClasses are assigned only in setHierarchy and stay null until then.
	 */
	private List<ClassModel> ancestorClassesAndSelf;
	private List<ClassModel> descendantClasses;
	private final String concatSeparator;
	private final boolean derived;
	private final boolean modifiable;
	private final boolean stateAware;
	/**
	 * Any entry here makes isStateAware return true even when the stateAware flag is false.
	 */
	private final Set<AssociationRoleModel> stateAwareAssociationRoles = Sets.newHashSet();
	private final Set<AssociationRoleModel> validationAwareAssociationRoles = Sets.newHashSet();
	private final Set<String> userRoleChains;

	/**
	 * Keyed by property name and holding attributes from the constructor plus later registered
	 * roles; a later put with the same property name replaces the earlier part.
	 */
	private final Map<String, ClassModelPart> partsByName = Maps.newHashMap();
	/**
	 * Stored as given, so its lookups can return attributes of any class whose ids it holds, not
	 * only this one.
	 */
	private final Map<String, AttributeModel> attributesById;
	private final Map<String, AttributeModel> attributesBySpecialId;

	/**
	 * descr must sit under an element that holds Class children with matching ids, since both
	 * collect methods query descr's parent.
	 */
	ClassModel(Element descr, boolean useQualifiedEntities, Map<String, AttributeModel> attributesById, DomainModel domain) throws DataException {
		super(descr, domain);
		this.attributesById = attributesById;
		
		this.id = descr.attributeValue("id", "");
		this.name = descr.attributeValue("name", "");
		this.dataSourceModel = domain.getDataSourceModel(descr.attributeValue("dataSource"));
		this.duration = Duration.get(descr.attributeValue("duration"));
		try {
			ClassLoader classLoader = domain.getConfiguration().getClassLoader();
			this.beanClass = classLoader.loadClass(descr.attributeValue("className"));
		} catch (Exception e) {
			// getName and getId already work here because id and name are assigned before the
			// class is loaded.
			throw new DataException("Unable to load bean class for " + getName() + "[id:" + getId() + "]", e);
		}
		// For a bean class pkg.Order this yields "pkg.Order" when useQualifiedEntities is true,
		// otherwise "Order".
		this.logicClassName = useQualifiedEntities ? beanClass.getName() : beanClass.getSimpleName();
		this.superClassModelId = Strings2.defaultIfEmpty(descr.attributeValue("superClass"), null);
		this.concatSeparator = Strings2.defaultIfEmpty(descr.attributeValue("concatSeparator"), DEFAULT_CONCAT_SEPARATOR);
		this.derived = "true".equals(descr.attributeValue("derived"));
		// A derived class is never modifiable, and view="true" also makes it read-only.
		this.modifiable = !isDerived() && !"true".equals(descr.attributeValue("view"));
		this.stateAware = "true".equals(descr.attributeValue("stateAware"));

		// Key ids come only from the root of the superClass chain, so keys declared on subclasses
		// are ignored.
		this.keyAttributeIds = unmodifiableList(collectKeyAttributeIds(getId(), descr.getParent()));

		List<String> tempFieldNames = new ArrayList<String>();
		List<AttributeModel> tempKeyAttributes = new ArrayList<AttributeModel>();
		List<AttributeModel> tempAttributes = new ArrayList<AttributeModel>();
		// An id missing from attributesById gives a null attribute, and the getPropertyName call
		// then throws NullPointerException.
		for (Iterator<?> iterator = getKeyAttributeIds().iterator(); iterator.hasNext();) {
			AttributeModel attribute = attributesById.get(iterator.next());
			tempFieldNames.add(attribute.getPropertyName());
			tempKeyAttributes.add(attribute);
		}
		this.keyAttributes = unmodifiableList(tempKeyAttributes);
		this.keyAttributePropertyNames = unmodifiableList(tempFieldNames);

		List<BlobAttributeModel> tempBlobs = new ArrayList<BlobAttributeModel>();
		Set<AttributeModel> tempDefaultAttributes = new HashSet<AttributeModel>();
		Map<String, AttributeModel> tempAttributesBySpecialId = new HashMap<String, AttributeModel>();
		// Ancestor attributes come first: with B extending A, A declaring a1 and B declaring b1,
		// the list is [a1, b1].
		for (String attrId : unmodifiableList(collectAttributeIds(getId(), new ArrayList<String>(), descr.getParent()))) {
			AttributeModel attribute = attributesById.get(attrId);
			if (attribute instanceof BlobAttributeModel) {
				tempBlobs.add((BlobAttributeModel) attribute);
			}
			tempAttributes.add(attribute);
			// Because subclass attributes come later, a subclass attribute with the same special
			// id replaces its ancestor's entry.
			if (attribute.getSpecialId() != null) {
				tempAttributesBySpecialId.put(attribute.getSpecialId(), attribute);
			}
			if (attribute.getDefaultValue() != null) {
				tempDefaultAttributes.add(attribute);
			}
			// As with special ids, a later attribute with the same property name overwrites an
			// earlier one.
			this.partsByName.put(attribute.getPropertyName(), attribute);
		}
		this.attributes = unmodifiableList(tempAttributes);
		// With no blobs, the shared empty list is used.
		this.blobAttributes = tempBlobs.isEmpty() ? Collections.<BlobAttributeModel>emptyList() : unmodifiableList(tempBlobs);
		this.defaultAttributes = unmodifiableSet(tempDefaultAttributes);
		this.attributesBySpecialId = unmodifiableMap(tempAttributesBySpecialId);
		if (!Strings2.isBlank(descr.attributeValue("userRoleChains"))) {
			// Splitter keeps empty pieces, so "a||b" gives the set {"a", "", "b"}; the set stays
			// mutable and the getter returns it directly.
			this.userRoleChains = Sets.newHashSet(Splitter.on('|').split(descr.attributeValue("userRoleChains")));
		} else {
			this.userRoleChains = Sets.newHashSet();
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends AttributeModel> T getAttributeModel(String attributeId) {
		// The unchecked cast means a wrong T surfaces as ClassCastException at the caller's
		// assignment.
		return (T) attributesById.get(attributeId);
	}

	@SuppressWarnings("unchecked")
	public <T extends ClassModelPart> T getClassModelPartByName(String propertyName) {
		// Includes association roles only once they have been registered.
		return (T) partsByName.get(propertyName);
	}

	@SuppressWarnings("unchecked")
	public <T extends AttributeModel> T getSpecialAttributeModel(String specialId, boolean mandatory) {
		// When mandatory is false, an absent special id returns null instead of throwing.
		AttributeModel attributeModel = attributesBySpecialId.get(specialId);
		if (mandatory && attributeModel == null) {
			throw new IllegalArgumentException("Missing required special attribute " + specialId + " for class-model " + getNameAndId());
		}
		return (T) attributeModel;
	}

	/**
	 * Each level prepends its own Attribute ids and recurses into its superClass until the id is
	 * blank; a classId with no matching Class element leaves element null and throws
	 * NullPointerException.
	 */
	private List<String> collectAttributeIds(String classId, List<String> attributes, Element domainModel) {
		if (!Strings2.isBlank(classId)) {
			Element element = (Element) domainModel.selectSingleNode("Class[@id='" + classId + "']");
			List<String> temp = new ArrayList<String>();
			for (Iterator<?> iterator = element.elementIterator("Attribute"); iterator.hasNext();) {
				temp.add(((Element) iterator.next()).attributeValue("id"));
			}
			attributes.addAll(0, temp);
			collectAttributeIds(element.attributeValue("superClass"), attributes, domainModel);
			return attributes;
		}
		return attributes;
	}

	/**
	 * Climbs straight to the class without a superClass and keeps only its Attribute elements
	 * marked key="true", in document order.
	 */
	private List<String> collectKeyAttributeIds(String classId, Element domainModel) {
		Element element = (Element) domainModel.selectSingleNode("Class[@id='" + classId + "']");
		String superClass = element.attributeValue("superClass");
		if (!Strings2.isBlank(superClass)) {
			return collectKeyAttributeIds(superClass, domainModel);
		}
		List<String> temp = new ArrayList<String>();
		for (Iterator<?> iterator = element.elementIterator("Attribute"); iterator.hasNext();) {
			Element attrElement = (Element) iterator.next();
			if ("true".equals(attrElement.attributeValue("key"))) {
				temp.add(attrElement.attributeValue("id"));
			}
		}
		return temp;
	}

	public String getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public Class<?> getBeanClass() {
		return this.beanClass;
	}

	public String getLogicClassName() {
		return this.logicClassName;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends DataSourceModel> T getDataSourceModel() {
		return (T) dataSourceModel;
	}

	public Duration getDuration() {
		return this.duration;
	}

	public ClassModel getSuperClassModel() {
		// Resolved through the domain on every call; no reference is cached here.
		return superClassModelId != null ? domain.getClassModel(superClassModelId) : null;
	}

	public List<AttributeModel> getKeyAttributes() {
		return this.keyAttributes;
	}

	public List<AttributeModel> getAttributes() {
		return this.attributes;
	}

	public List<String> getKeyAttributeIds() {
		return this.keyAttributeIds;
	}

	public List<String> getKeyAttributePropertyNames() {
		return this.keyAttributePropertyNames;
	}

	public List<BlobAttributeModel> getBlobAttributes() {
		return this.blobAttributes;
	}

	public Set<AttributeModel> getDefaultAttributes() {
		return this.defaultAttributes;
	}

	public List<AssociationRoleModel> getOutgoingRoles() {
		// A fresh read-only view over the live list, so roles registered later show through it.
		return unmodifiableList(this.outgoingRoles);
	}
	
	public List<String> getOutgoingRoleIds() {
		// Unlike getOutgoingRoles, a copy: later registrations do not appear in the returned list.
		List<String> outgoingRoleIds = Lists.newArrayList();
		for (AssociationRoleModel roleModel : outgoingRoles) {
			outgoingRoleIds.add(roleModel.getId());
		}
		return unmodifiableList(outgoingRoleIds);
	}

	/**
	 * Null until setHierarchy is called.
	 */
	public List<ClassModel> getAncestorClassesAndSelf() {
		return this.ancestorClassesAndSelf;
	}

	/**
	 * Null before setHierarchy; an empty list when setHierarchy was given null.
	 */
	public List<ClassModel> getDescendantClasses() {
		return this.descendantClasses;
	}

	public String getConcatSeparator() {
		return this.concatSeparator;
	}

	public boolean isDerived() {
		return this.derived;
	}

	public boolean isStateAware() {
		// The result can change as state-aware roles are registered after construction.
		if (stateAware || !stateAwareAssociationRoles.isEmpty()) {
			return true;
		}
		return false;
	}

	public Set<AssociationRoleModel> getStateAwareAssociationRoles() {
		return Collections.unmodifiableSet(stateAwareAssociationRoles);
	}

	public Set<AssociationRoleModel> getValidationAwareAssociationRoles() {
		return Collections.unmodifiableSet(validationAwareAssociationRoles);
	}

	void setHierarchy(List<ClassModel> ancestorClasses, List<ClassModel> descendantClasses) {
		// unmodifiableList wraps without copying, so later changes to the caller's list show
		// through, and a null argument throws NullPointerException.
		this.ancestorClassesAndSelf = unmodifiableList(ancestorClasses);
		if (descendantClasses != null) {
			this.descendantClasses = unmodifiableList(descendantClasses);
		} else {
			this.descendantClasses = Collections.emptyList();
		}
	}

	void registerOutgoingAssociationRole(AssociationRoleModel roleModel) {
		// Registering the same role twice adds it twice to the list; the map entry replaces any
		// attribute sharing the role's property name.
		outgoingRoles.add(roleModel);
		this.partsByName.put(roleModel.getPropertyName(), roleModel);
	}

	void registerStateAwareAssociationRole(AssociationRoleModel roleModel) {
		// Duplicate registrations collapse according to the role's equals.
		this.stateAwareAssociationRoles.add(roleModel);
	}

	void registerValidationAwareAssociationRole(AssociationRoleModel roleModel) {
		this.validationAwareAssociationRoles.add(roleModel);
	}

	public boolean isModifiable() {
		return this.modifiable;
	}

	public Set<String> getUserRoleChains() {
		return this.userRoleChains;
	}

	public String getNameAndId() {
		return getName() + "[id:" + getId() + "]";
	}
	
	@Override
	public String toString() {
		return super.toString() + "[name:" + getName() + ", id:" + getId() + "]";
	}
}
