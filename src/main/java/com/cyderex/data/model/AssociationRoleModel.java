/*
 * Reads one association role from an XML element: its inverse role id, maximum cardinality, data
 * source, source and target class models and three boolean flags, and derives a relation class
 * name from the source bean class and the property name.
 */
package com.cyderex.data.model;

import com.cyderex.data.DataException;

import org.dom4j.Element;

public final class AssociationRoleModel extends ClassModelPart {

  private final String associationLogicName;
  private final String inverseRoleId;
  private final Cardinality maxCard;

  private final DataSourceModel dataSourceModel;

  private final ClassModel sourceClassModel;
  private final ClassModel targetClassModel;

  private final String logicClassName;

  private final boolean cascadeDelete;
  private final boolean direct;
  private final boolean userAware;

  /**
   * Starts false and can only be switched on, through the package-private setStateAware.
   */
  private boolean stateAware = false;

  AssociationRoleModel(Element descr, DomainModel domain) throws DataException {
    super(descr, domain);

    associationLogicName = descr.attributeValue("associationLogicName", "");
    inverseRoleId = descr.attributeValue("inverseId", "");
    // A missing maxCard means "N", so MULTIPLE; an unknown value makes Cardinality.get throw
    // IllegalArgumentException.
    maxCard = Cardinality.get(
        descr.attributeValue("maxCard", Cardinality.MULTIPLE.value));
    dataSourceModel = domain.getDataSourceModel(
        descr.attributeValue("dataSource"));
    sourceClassModel = domain.getClassModel(descr.attributeValue("source"));
    targetClassModel = domain.getClassModel(descr.attributeValue("target"));

    // Each flag is true only when the attribute is exactly "true"; a missing attribute or "TRUE"
    // gives false.
    this.cascadeDelete = "true".equals(descr.attributeValue("cascadeDelete"));
    this.direct = "true".equals(descr.attributeValue("direct"));
    this.userAware = "true".equals(descr.attributeValue("userAware"));

    // For source bean shop.Order and property items this gives "Rel_Order_to_items" and the logic
    // class "shop.Rel_Order_to_items".
    String relName = new StringBuilder(
        ).append("Rel_").append(sourceClassModel.getBeanClass().getSimpleName()
        ).append("_to_").append(getPropertyName()).toString();
    this.logicClassName = new StringBuilder(
        ).append(sourceClassModel.getBeanClass().getPackage().getName()
        ).append(".").append(relName).toString();
  }

  /**
   * Resolved through the domain on every call rather than stored, using the raw id, which is empty
   * when no inverseId was given.
   */
  public AssociationRoleModel getInverseRole() {
    return domain.getAssociationRoleModel(inverseRoleId);
  }

  public Cardinality getMaxCard() {
    return maxCard;
  }

  public DataSourceModel getDataSourceModel() {
    return dataSourceModel;
  }

  public ClassModel getSourceClassModel() {
    return sourceClassModel;
  }

  public ClassModel getTargetClassModel() {
    return targetClassModel;
  }

  public String getAssociationLogicName() {
    return associationLogicName;
  }

  public String getLogicClassName() {
    return logicClassName;
  }

  public boolean isCascadeDelete() {
    return cascadeDelete;
  }

  public boolean isDirect() {
    return direct;
  }

  public boolean isStateAware() {
    return stateAware;
  }

  public boolean isUserAware() {
    return userAware;
  }

  void setStateAware() {
    this.stateAware = true;
  }

  public String toString() {
    return new StringBuilder(
        ).append(getName()).append("[id:").append(getId()).append("]"
        ).toString();
  }
}
