package com.cyderex.data.model;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.base.SafeThreadLocal;
import com.cyderex.commons.base.Strings2;
import com.cyderex.data.DataException;
import com.cyderex.data.DomainConfiguration;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.dom4j.Element;

/**
 * This class defines a DomainModel specialization for the case where models must be resolved by
 * both local entities and shared model entities. The local entities must override the shared ones
 * but a delegation should take place if an element is not found locally. This is also the case when
 * scanning collections of model elements.
 *
 */
public final class LocalDomainModel extends DefaultDomainModel {

  /**
   * The parent model and the local ids of the model whose super constructor runs on this thread.
   */
  private static final ThreadLocal<ImmutablePair<DomainModel, Set<String>>> CONSTRUCTING =
      new SafeThreadLocal<ImmutablePair<DomainModel, Set<String>>>("LocalDomainModel.constructing");

  private final DomainModel domainModel;
  private final Set<String> localIds;

  /**
   * Ids are collected again after super has run, so the default blob repository id the super
   * constructor adds counts as local. Every element with an id counts, not only classes, attributes
   * and roles.
   */
  public LocalDomainModel(Element descr, DomainConfiguration conf, DomainModel parentDomainModel) throws DataException {
    super(beginConstruction(descr, parentDomainModel), conf);
    CONSTRUCTING.remove();
    this.domainModel = parentDomainModel;
    this.localIds = collectIds(descr);
  }

  private static Element beginConstruction(Element descr, DomainModel parentDomainModel) {
    CONSTRUCTING.set(ImmutablePair.of(parentDomainModel, collectIds(descr)));
    return descr;
  }

  private static Set<String> collectIds(Element descr) {
    Set<String> temp = new HashSet<String>();
    for (Iterator<?> iterator = descr.selectNodes(".//*").iterator(); iterator.hasNext();) {
      String id = ((Element) iterator.next()).attributeValue("id");
      if (!Strings2.isBlank(id)) {
        temp.add(id);
      }
    }
    return Collections.unmodifiableSet(temp);
  }

  /**
   * While the super constructor runs, the ids collected before it are read.
   */
  public boolean isLocal(String id) {
    return (localIds != null ? localIds : CONSTRUCTING.get().second).contains(id);
  }

  private DomainModel parent() {
    return domainModel != null ? domainModel : CONSTRUCTING.get().first;
  }

  @Override
  public String getBasePackageName() {
    // The base package always comes from the parent model.
    return this.domainModel.getBasePackageName();
  }

  @Override
  public Set<DataSourceModel> getDataSourceModels() {
    // Local and parent sets are merged with no override by id: a parent entry whose id is also
    // local stays in the result.
    Set<DataSourceModel> temp = new HashSet<DataSourceModel>(super.getDataSourceModels());
    temp.addAll(this.domainModel.getDataSourceModels());
    return Collections.unmodifiableSet(temp);
  }

  @Override
  public DataSourceModel getDataSourceModel(String id) {
    if (isLocal(id)) {
      return super.getDataSourceModel(id);
    }
    return parent().getDataSourceModel(id);
  }

  @Override
  public Collection<ClassModel> getClassModels() {
    Set<ClassModel> temp = new HashSet<ClassModel>(super.getClassModels());
    temp.addAll(this.domainModel.getClassModels());
    return Collections.unmodifiableCollection(temp);
  }

  @Override
  public ClassModel getClassModel(String classId) {
    // A local id that names no local class gives null here rather than falling back to the parent.
    if (isLocal(classId)) {
      return super.getClassModel(classId);
    }
    return parent().getClassModel(classId);
  }

  @Override
  public ClassModel getClassModel(Class<?> clazz) {
    // There is no local-id check by class: the local model is tried first, then the parent.
    ClassModel classModel = super.getClassModel(clazz);
    if (classModel != null) {
      return classModel;
    }
    return this.domainModel.getClassModel(clazz);
  }
  
  @Override
  public AttributeModel getAttributeModel(String attributeId) {
    if (isLocal(attributeId)) {
      return super.getAttributeModel(attributeId);
    }
    return parent().getAttributeModel(attributeId);
  }

  @Override
  public AssociationRoleModel getAssociationRoleModel(String roleId) {
    if (isLocal(roleId)) {
      return super.getAssociationRoleModel(roleId);
    }
    return parent().getAssociationRoleModel(roleId);
  }

}
