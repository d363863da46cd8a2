/*
 * Builds an in-memory entity model from a dom4j descriptor element in a single constructor pass,
 * then answers read-only lookups by id or bean class. The order of steps matters. Blob
 * repositories come first, then database and pojo data sources, then attributes from every Class
 * element, then the superclass hierarchy worked out from the raw elements. After that come the
 * ClassModel objects, the hierarchy wiring, the association roles, and last the state-aware
 * marking of roles that derivation queries navigate. Element constructors receive `this` while it
 * is still being built, so any lookup through it sees only what earlier steps have filled. Most
 * maps are wrapped unmodifiable once filled, but rolesById stays a plain HashMap.
 */
package com.cyderex.data.model;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.cyderex.commons.base.Strings2;
import com.cyderex.data.DataException;
import com.cyderex.data.DomainConfiguration;
import com.cyderex.data.blob.BlobRepository;
import com.cyderex.data.blob.FileSystemRepository;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * This class reads out the entity/relationship diagram from its XML descriptor. The class holds a
 * map of ClassModel and AttributeModel objects with keys of their Ids.
 * 
 */
public class DefaultDomainModel implements DomainModel {

  private final DomainConfiguration conf;
  private final String basePackageName;
  /**
   * True only when the descriptor attribute is exactly "true"; the flag is handed to every
   * ClassModel.
   */
  private final boolean useQualifiedEntities;
  /**
   * Keyed by each repository's own getId(), so a later repository with the same id replaces an
   * earlier one; the field is replaced by an unmodifiable view after loading.
   */
  private Map<String, BlobRepository> blobRepoById;
  private Set<DataSourceModel> dataSources;
  private Map<String, DataSourceModel> dataSourcesById;
  private Map<String, ClassModel> classModelById;
  private Map<Class<?>, ClassModel> classModelByClass;
  /**
   * One flat map for the attributes of all classes, so attribute ids must be unique across
   * classes; a later duplicate overwrites an earlier one.
   */
  private final Map<String, AttributeModel> attributesById;
  /**
   * Read by computeNavigatedAssociationRoles while the constructor is still running, and never
   * wrapped unmodifiable.
   */
  private Map<String, AssociationRoleModel> rolesById = new HashMap<String, AssociationRoleModel>();

  public DefaultDomainModel(Element descr, DomainConfiguration conf) throws DataException {
    this.conf = conf;
    // Used to load blob repository classes by name and handed to clob attributes.
    ClassLoader classLoader = conf.getClassLoader();
    this.blobRepoById = new HashMap<String, BlobRepository>();
    this.dataSourcesById = new HashMap<String, DataSourceModel>();
    this.dataSources = new HashSet<DataSourceModel>();
    // Null when the descriptor has no packageName attribute.
    this.basePackageName = descr.attributeValue("packageName");
    this.useQualifiedEntities = "true".equals(descr.valueOf("@useQualifiedEntities"));
    // Create default Blob repository
    if (conf.getDefaultBlobRepositoryLocation() != null) {
      // This mutates the caller's descriptor, so the default repository is then built by the loop
      // below like any declared one, always as a FileSystemRepository.
      Element defBlobRepo = descr.addElement("BlobRepository");
      defBlobRepo.addAttribute("id", DomainModel.DEFAULT_BLOB_REPOSITORY_ID);
      defBlobRepo.addAttribute("location", conf.getDefaultBlobRepositoryLocation().getAbsolutePath());
      defBlobRepo.addAttribute("class", FileSystemRepository.class.getName());
      if (conf.getDefaultBlobRepositoryResourcePath() != null) {
        defBlobRepo.addAttribute("resourcePath", conf.getDefaultBlobRepositoryResourcePath());
      }
    }
    // Create Blob repositories
    for (Iterator<?> repoIterator = descr.selectNodes("BlobRepository").iterator(); repoIterator.hasNext();) {
      Element repoDescr = (Element) repoIterator.next();
      String className = repoDescr.valueOf("@class");
      try {
        @SuppressWarnings("unchecked")
        BlobRepository blobRepo = ((Class<BlobRepository>) classLoader.loadClass(className))
            .getConstructor(Element.class, DomainModel.class).newInstance(repoDescr, this);
        blobRepoById.put(blobRepo.getId(), blobRepo);

      } catch (Exception e) {
        throw new DataException("Unable to create BLOB repository from class " + className, e);
      }
    }
    blobRepoById = Collections.unmodifiableMap(blobRepoById);

    // Create database data sources
    for (Iterator<?> dbDataSourceIterator = descr.selectNodes("DatabaseDataSource").iterator(); dbDataSourceIterator.hasNext();) {
      DataSourceModel dataSource = new DatabaseDataSourceModel((Element) dbDataSourceIterator.next(), this);
      dataSourcesById.put(dataSource.getId(), dataSource);
      dataSources.add(dataSource);
    }

    // Create Pojo data sources
    for (Iterator<?> pojoDataSourceIterator = descr.selectNodes("PojoDataSource").iterator(); pojoDataSourceIterator.hasNext();) {
      DataSourceModel dataSource = new PojoDataSourceModel((Element) pojoDataSourceIterator.next(), this);
      dataSourcesById.put(dataSource.getId(), dataSource);
      dataSources.add(dataSource);
    }

    this.dataSourcesById = Collections.unmodifiableMap(dataSourcesById);
    this.dataSources = Collections.unmodifiableSet(dataSources);

    // Create attributes
    Map<String, Element> tempClassesById = new HashMap<>();
    Map<String, AttributeModel> tempAttributesById = new HashMap<>();
    Multimap<String, String> subClassIdsByClassId = ArrayListMultimap.create();
    for (Iterator<?> classIterator = descr.elementIterator("Class"); classIterator.hasNext();) {
      Element element = (Element) classIterator.next();
      tempClassesById.put(element.attributeValue("id"), element);
      for (Iterator<?> attrIterator = element.elementIterator("Attribute"); attrIterator.hasNext();) {
        Element attrDescr = (Element) attrIterator.next();
        AttributeModel attribute = null;
        // type="blob" is tested before clob="true", so an attribute carrying both becomes a blob
        // attribute.
        if ("blob".equals(attrDescr.attributeValue("type"))) {
          attribute = new BlobAttributeModel(attrDescr, this);
        } else if ("true".equals(attrDescr.attributeValue("clob"))) {
          attribute = new ClobAttributeModel(attrDescr, classLoader, this);
        } else {
          attribute = new AttributeModel(attrDescr, this);
        }
        tempAttributesById.put(attribute.getId(), attribute);
      }
      String superClass = element.attributeValue("superClass");
      // A blank superClass marks a root class, which gets no entry here.
      if (!Strings2.isBlank(superClass)) {
        subClassIdsByClassId.put(superClass, element.attributeValue("id"));
      }
    }
    // Attributes are fixed before any ClassModel is created because each ClassModel receives this
    // map.
    this.attributesById = Collections.unmodifiableMap(tempAttributesById);

    // Create class model hierarchy
    Multimap<String, String> ancestorIdsByClassId = ArrayListMultimap.create();
    Multimap<String, String> descendantIdsByClassId = ArrayListMultimap.create();
    for (Iterator<?> classValuesIterator = tempClassesById.values().iterator(); classValuesIterator.hasNext();) {
      Element element = (Element) classValuesIterator.next();
      String classId = element.attributeValue("id");

      // Descendants span all levels: with B extends A and C extends B, A gets [B, C].
      Set<String> descendantIds = collectDescendantClassIds(classId, subClassIdsByClassId);
      if (descendantIds != null && !descendantIds.isEmpty()) {
        descendantIdsByClassId.putAll(classId, descendantIds);
      }

      // The walk records the class itself first, so C's ancestors are [C, B, A]. It stops at a
      // blank superClass, at a superclass id with no Class element (get returns null), or at a
      // repeated id, so a superclass cycle ends the loop.
      Set<String> ancestorIds = new LinkedHashSet<String>();
      Element ent = element;
      while (ent != null && !ancestorIds.contains(ent.attributeValue("id"))) {
        ancestorIds.add(ent.attributeValue("id"));
        if (Strings2.isBlank(ent.attributeValue("superClass"))) {
          break;
        }
        ent = tempClassesById.get(ent.attributeValue("superClass"));
      }
      if (ancestorIds != null && !ancestorIds.isEmpty()) {
        ancestorIdsByClassId.putAll(classId, ancestorIds);
      }
    }

    this.classModelById = new LinkedHashMap<>();
    this.classModelByClass = new LinkedHashMap<>();
    // ORed over every class, so the role-marking pass at the end runs only when at least one class
    // is state-aware.
    boolean stateAwareFound = false;

    // Create class models
    for (Iterator<?> classDescrIterator = descr.elementIterator("Class"); classDescrIterator.hasNext();) {
      ClassModel classModel = new ClassModel((Element) classDescrIterator.next(), this.useQualifiedEntities, this.attributesById, this);
      classModelById.put(classModel.getId(), classModel);
      // Two classes with the same bean class leave only the later one in this map.
      classModelByClass.put(classModel.getBeanClass(), classModel);
      stateAwareFound |= classModel.isStateAware();
    }
    this.classModelById = Collections.unmodifiableMap(this.classModelById);
    this.classModelByClass = Collections.unmodifiableMap(this.classModelByClass);

    // Set class hierarchy
    for (ClassModel classModel : this.classModelById.values()) {
      setHierarchy(classModel, ancestorIdsByClassId, descendantIdsByClassId);
    }

    // Create association roles
    for (Iterator<?> roleIterator = descr.elementIterator("AssociationRole"); roleIterator.hasNext();) {
      AssociationRoleModel roleModel = new AssociationRoleModel((Element) roleIterator.next(), this);
      rolesById.put(roleModel.getId(), roleModel);
      roleModel.getSourceClassModel().registerOutgoingAssociationRole(roleModel);
      for (ClassModel classModel : roleModel.getSourceClassModel().getDescendantClasses()) {
        classModel.registerOutgoingAssociationRole(roleModel);
      }
    }

    // Each role an attribute's derivation query navigates is marked state-aware, together with its
    // inverse. Only the inverse is registered on a class, namely its own source class and that
    // class's descendants.
    if (stateAwareFound) {
      for (AttributeModel attribute : attributesById.values()) {
        for (AssociationRoleModel roleModel : computeNavigatedAssociationRoles(attribute.getDerivationQuery())) {
          roleModel.setStateAware();
          roleModel = roleModel.getInverseRole();
          roleModel.setStateAware();
          ClassModel classModel = roleModel.getSourceClassModel();
          classModel.registerStateAwareAssociationRole(roleModel);
          for (ClassModel descClassModel : roleModel.getSourceClassModel().getDescendantClasses()) {
            descClassModel.registerStateAwareAssociationRole(roleModel);
          }
        }
      }

    }
  }

  /**
   * Turns the id lists into ClassModel lists in the same order; the ancestor list starts with the
   * class itself.
   */
  private void setHierarchy(ClassModel classModel, Multimap<String, String> ancestorClassIdsMap, Multimap<String, String> descendantClassIdsMap) {
    List<ClassModel> ancestorClasses = Lists.newArrayList();
    if (ancestorClassIdsMap.containsKey(classModel.getId())) {
      for (String classId : ancestorClassIdsMap.get(classModel.getId())) {
        ancestorClasses.add(this.classModelById.get(classId));
      }
    }
    List<ClassModel> descendantClasses = Lists.newArrayList();
    if (descendantClassIdsMap.containsKey(classModel.getId())) {
      for (String classId : descendantClassIdsMap.get(classModel.getId())) {
        descendantClasses.add(this.classModelById.get(classId));
      }
    }
    classModel.setHierarchy(ancestorClasses, descendantClasses);
  }

  private Set<AssociationRoleModel> computeNavigatedAssociationRoles(String derivationQuery) {
    // Blank queries and those starting with "external::" navigate no roles.
    if (Strings2.isBlank(derivationQuery) || derivationQuery.startsWith("external::")) {
      return Collections.emptySet();
    }
    Set<AssociationRoleModel> roleModels = new HashSet<AssociationRoleModel>();
    // Drops the text up to and including the first "::", then turns '(' into '.'. For example,
    // "x::A.B(c)" becomes "A.B.c)", which splits into A, B and "c)", and only tokens that are role
    // ids are kept.
    derivationQuery = derivationQuery.substring(derivationQuery.indexOf("::") + 2).replace('(', '.');
    for (String token : Splitter.on('.').split(derivationQuery)) {
      AssociationRoleModel roleModel = rolesById.get(token);
      if (roleModel != null) {
        roleModels.add(roleModel);
      }
    }
    return roleModels;
  }

  /**
   * Depth-first: direct subclasses are added first, then each one's descendants. With A→[B, D] and
   * B→[C] the result is [B, D, C]; the LinkedHashSet keeps the first position of any duplicate.
   */
  private static Set<String> collectDescendantClassIds(String classId, Multimap<String, String> subClasses) {
    Set<String> temp = new LinkedHashSet<String>();
    if (subClasses.containsKey(classId)) {
      Collection<String> directSubEntities = subClasses.get(classId);
      if (directSubEntities != null) {
        temp.addAll(directSubEntities);
        for (String subClassId : directSubEntities) {
          temp.addAll(collectDescendantClassIds(subClassId, subClasses));
        }
      }
    }
    return temp;
  }

  @Override
  public DomainConfiguration getConfiguration() {
    return this.conf;
  }

  @Override
  public String getBasePackageName() {
    return this.basePackageName;
  }

  /**
   * Null for an unknown id; the default repository id is present only when the configuration gave
   * a default location.
   */
  @Override
  public BlobRepository getBlobRepository(String id) {
    return this.blobRepoById.get(id);
  }

  @Override
  public Set<DataSourceModel> getDataSourceModels() {
    return this.dataSources;
  }

  @Override
  public DataSourceModel getDataSourceModel(String id) {
    return this.dataSourcesById.get(id);
  }

  @Override
  public ClassModel getClassModel(String classId) {
    return classModelById.get(classId);
  }

  @Override
  public ClassModel getClassModel(Class<?> clazz) {
    return classModelByClass.get(clazz);
  }

  @Override
  public Collection<ClassModel> getClassModels() {
    // Iterates in descriptor order because the backing map is a LinkedHashMap.
    return classModelById.values();
  }

  @Override
  public AttributeModel getAttributeModel(String attributeId) {
    return attributesById.get(attributeId);
  }

  @Override
  public AssociationRoleModel getAssociationRoleModel(String roleId) {
    return rolesById.get(roleId);
  }

  @Override
  public String toFieldName(String idExpr) {
    if (Strings2.isBlank(idExpr)) {
      return null;
    }
    AttributeModel attribute = getAttributeModel(idExpr);
    if (attribute != null) {
      return attribute.getPropertyName();
    }
    AssociationRoleModel role = getAssociationRoleModel(idExpr);
    if (role != null) {
      return role.getPropertyName();
    }
    if (idExpr.indexOf("_") > 0) {
      return toFieldName(idExpr, "_");
    }
    if (idExpr.indexOf("$") > 0) {
      return toFieldName(idExpr.replace('$', '_'), "_");
    }
    return null;
  }

  @Override
  public String toFieldName(String idExpr, String separator) {
    if (Strings2.isBlank(idExpr)) {
      return null;
    }
    String[] parts = Iterables.toArray(Splitter.on(separator).split(idExpr), String.class);
    for (int i = 0; i < parts.length - 1; i++) {
      AssociationRoleModel role = getAssociationRoleModel(parts[i]);
      if (role != null) {
        parts[i] = role.getPropertyName();
      }
    }
    AttributeModel attribute = getAttributeModel(parts[parts.length - 1]);
    if (attribute != null) {
      parts[parts.length - 1] = attribute.getPropertyName();
    }
    return Joiner.on(separator).join(parts);
  }
}
