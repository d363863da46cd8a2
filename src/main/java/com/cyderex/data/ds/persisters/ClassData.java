package com.cyderex.data.ds.persisters;

import com.google.common.base.Joiner;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.BlobFactory;
import com.cyderex.data.clob.Clob;
import com.cyderex.data.clob.TextClob;
import com.cyderex.data.converters.ValueConverter;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.Cardinality;
import com.cyderex.data.model.ClassModelPart;
import com.cyderex.data.model.ClobAttributeModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.Type;
import com.cyderex.data.query.ClassKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a set of data that will be created or updated on the specified
 * Class Model
 *
 */
public class ClassData {

  /**
   * Holds attribute values and the keys of direct roles with single max cardinality.
   */
  private Map<ClassModelPart, Object> simpleValues = new HashMap<ClassModelPart, Object>();

  /**
   * Holds password values as passed in, before encryption or conversion. It is filled even for
   * non-modifiable attributes.
   */
  private Map<ClassModelPart, Object> rawValues = new HashMap<ClassModelPart, Object>();

  /**
   * Holds the keys of roles that are not direct or have multiple max cardinality.
   */
  private Map<AssociationRoleModel, ClassKey> associationValues = new HashMap<AssociationRoleModel, ClassKey>();

  /**
   * Set once and never reset, so replacing a lob value later keeps it true.
   */
  private boolean lobFound = false;

  /**
   * Indicates whether the class model part is contained in the current
   * ClassData, or not.
   * 
   * @param classPart
   *          the class model part to check
   * @return return true if the class model part specified is contained in the
   *         current ClassData, false otherwise.
   */
  public boolean containsPart(ClassModelPart classPart) {
    // rawValues is not consulted. A non-modifiable password attribute is therefore not reported as
    // contained.
    if (simpleValues.containsKey(classPart)
        || associationValues.containsKey(classPart)) {
      return true;
    }
    return false;
  }

  /**
   * Associates a given value to an attribute model. If the attribute is a
   * password attribute, the raw value is kept as well; if the attribute has a
   * crypt algorithm, the value is encrypted before being stored.
   * 
   * @param attribute
   *          the attribute to associate
   * @param value
   *          the value to persist
   */
  public void set(AttributeModel attribute, Object value) {
    if (attribute.getType() == Type.PASSWORD) {
      rawValues.put(attribute, value);
    }
    // Non-modifiable attributes are not stored, apart from the raw password copy above.
    if (attribute.isModifiable()) {
      if (attribute instanceof BlobAttributeModel) {
        // The flag is set for every blob attribute, even when the value is null.
        lobFound = true;
        simpleValues.put(attribute, getBlob(value, attribute.getDomainModel()));
      } else {
        // Encryption happens before the clob wrapping or the type conversion below, so these act
        // on the encrypted result.
        if (attribute.getCryptAlgorithm() != null) {
          value = encrypt(attribute, value);
        }
        if (attribute instanceof ClobAttributeModel) {
          // The flag is set for every clob attribute. An existing Clob is stored as-is; anything
          // else is wrapped as text, and null stays null.
          lobFound = true;
          if (!(value instanceof Clob)) {
            value = value != null ? new TextClob(value.toString()) : null;
          }
        } else {
          // Converted to the attribute's Java type before storing.
          value = ValueConverter.asObject(value, attribute.getJavaType());
        }
        simpleValues.put(attribute, value);
      }
    }
  }

  /**
   * @param attributeModel
   *          the attribute model requested
   * @return returns the stored value associated to the specified attribute
   *         model
   */
  public Object get(AttributeModel attributeModel) {
    return simpleValues.get(attributeModel);
  }

  /**
   * @param roleModel
   *          the role model to fetch class key from
   * @return returns the class key associated to the specified role model, or
   *         null
   */
  public ClassKey get(AssociationRoleModel roleModel) {
    // Direct single-cardinality roles live in simpleValues, so they are checked first.
    if (simpleValues.containsKey(roleModel)) {
      return (ClassKey) simpleValues.get(roleModel);
    } else {
      return associationValues.get(roleModel);
    }
  }

  /**
   * Associates a given class key to an association role model. If the
   * association role is direct with a single max cardinality, we save class key
   * as a simple value, otherwise we save it as an association value.
   * 
   * @param role
   *          the role model to associate
   * @param key
   *          the class key to persist
   */
  public void set(AssociationRoleModel role, ClassKey key) {
    if (role.isModifiable()) {
      // Only a direct role with a single max cardinality becomes a simple value; every other role
      // goes to the association values.
      if (role.isDirect() && role.getMaxCard() == Cardinality.SINGLE) {
        simpleValues.put(role, key);
      } else {
        associationValues.put(role, key);
      }
    }
  }

  /**
   * Creates a new blob using the blob factory. Override this method if
   * you want to change the blob implementation passed to the persisters.
   * 
   * @see BlobFactory
   * @see BlobAttributeModel
   * @param value
   *          the value used for creating the blob instance
   * @return returns a new blob instance for the provided value
   */
  protected Blob getBlob(Object value, DomainModel domainModel) {
    return BlobFactory.newBlob(value, domainModel);
  }

  /**
   * Encrypts the value using the crypt algorithm of the attribute.
   * 
   * @param attribute
   *          the attribute model
   * @param value
   *          the value to encrypt
   * @return returns the encrypted value
   */
  protected Object encrypt(AttributeModel attribute, Object value) {
    String clearText = value != null ? value.toString() : null;
    return attribute.getCryptAlgorithm().encrypt(clearText);
  }

  /**
   * @see #set(AttributeModel, Object)
   * @see #set(AssociationRoleModel, ClassKey)
   * @return returns all the assigned simple values
   */
  public Map<ClassModelPart, Object> getSimpleValues() {
    // The view is read-only but reflects later set calls.
    return Collections.unmodifiableMap(simpleValues);
  }

  /**
   * @return returns the non-encrypted or non-transformed object values
   *         associated to the password attribute models
   */
  public Map<ClassModelPart, Object> getRawValues() {
    return Collections.unmodifiableMap(rawValues);
  }

  /**
   * @return returns all the assigned association values with not direct
   *         association or with a multiple max cardinality.
   */
  public Map<AssociationRoleModel, ClassKey> getAssociationValues() {
    return Collections.unmodifiableMap(associationValues);
  }

  /**
   * @return returns true if this class contains LOB objects (streams or readers)
   */
  public boolean hasLobs() {
    return lobFound;
  }

  /**
   * @return returns true if neither simple values or association values are
   *         set, false otherwise
   */
  public boolean isEmpty() {
    if (simpleValues.isEmpty() && associationValues.isEmpty()) {
      return true;
    }
    return false;
  }

  /**
   * Just for debug purposes
   */
  @Override
  public String toString() {
    if (isEmpty()) {
      return "<EMPTY_CLASS_DATA>";
    }
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<ClassModelPart, Object> entry : simpleValues.entrySet()) {
      sb.append(entry.getKey().getNameAndId()).append('=');
      // Array values are joined with "|", e.g. {"a","b"} prints as a|b.
      if (entry.getValue() != null && entry.getValue().getClass().isArray()) {
        Joiner.on("|").appendTo(sb, (Object[]) entry.getValue());
      } else {
        sb.append(entry.getValue());
      }
      sb.append('\n');
    }
    for (Map.Entry<AssociationRoleModel, ClassKey> entry : associationValues
        .entrySet()) {
      sb.append(entry.getKey().getNameAndId()).append('=')
          .append(entry.getValue()).append('\n');
    }
    return sb.toString();
  }
}
