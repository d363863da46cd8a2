package com.cyderex.data.model;

import com.cyderex.data.DomainConfiguration;
import com.cyderex.data.blob.BlobRepository;

import java.util.Collection;
import java.util.Set;

/**
 * Interface describing the domain model (the entity/relationship diagram).
 * 
 */
public interface DomainModel {
  /**
   * The id of the default blob repository.
   */
  public static final String DEFAULT_BLOB_REPOSITORY_ID = "DEFAULT_BLOB_REPOSITORY";

  /**
   * The domain configuration.
   */
  public DomainConfiguration getConfiguration();

  /**
   * The base package name of the domain model.
   */
  public String getBasePackageName();

  /**
   * The blob repository with the given id stored in this Domain Model.
   */
  public <T extends BlobRepository> T getBlobRepository(String id);

  /**
   * The Data Sources stored in this Domain Model.
   */
  public Set<? extends DataSourceModel> getDataSourceModels();
  
  /**
   * The Data Source with the given id stored in this Domain Model.
   */
  public <T extends DataSourceModel> T getDataSourceModel(String id);

  /**
   * The Class Models stored in this Domain Model.
   */
  public Collection<ClassModel> getClassModels();

  /**
   * The Entity associated to the class ID provided as the argument of the method.
   */
  public ClassModel getClassModel(String classId);

  /**
   * The Entity implemented by the Java class provided as the argument of the method.
   */
  public ClassModel getClassModel(Class<?> clazz);
  
  /**
   * The Attribute Model stored in this Domain Model. Attribute Models are stored in a map along
   * with Ids.
   */
  public <T extends AttributeModel> T getAttributeModel(String attributeId);

  /**
   * The Association Role Model stored in this Domain Model. Association Role Models are stored in a
   * map along with Ids.
   */
  public AssociationRoleModel getAssociationRoleModel(String roleId);

  /**
   * Transform an attribute, role or path Id of the Domain Model into the correspondent Property Name.
   */
  public String toFieldName(String idExpr);

  /**
   * Transform an Ids of the Domain Model into the correspondent Property Name.
   */
  public String toFieldName(String idExpr, String separator);
}
