/*
 * Reads one attribute description from an XML element into immutable settings: key flag, type,
 * Java type, content type, import path, fixed character length, crypt algorithm, default value and
 * special id. Class names in the element are loaded through the domain configuration's class
 * loader, both for the value type and for an optional output transformer that is instantiated once
 * here. Load failures are wrapped in DataException naming the attribute.
 */
package com.cyderex.data.model;

import com.cyderex.commons.base.Strings2;
import com.cyderex.data.DataException;
import com.cyderex.data.converters.ValueConverter;
import com.cyderex.data.crypto.CryptAlgorithm;
import com.cyderex.data.crypto.CryptHelper;
import com.cyderex.data.hibernate.query.OutputTransformer;

import org.dom4j.Element;

public class AttributeModel extends ClassModelPart {

  private final boolean key;
  private final Type type;
  private final String subType;
  private final Class<?> javaType;
  private final String contentType;
  private final String importPath;
  private final boolean complexDerived;
  private final String defaultValue;
  private final String specialId;
  
  private final OutputTransformer outputTransformer;
  private final int fixedCharLength;
  private final CryptAlgorithm cryptAlgorithm;

  AttributeModel(Element descr, DefaultDomainModel domainModel)
      throws DataException {
    super(descr, domainModel);

    // True only for the exact text "true".
    this.key = "true".equals(descr.attributeValue("key"));
    // The type defaults to the name of STRING when the element has no type attribute.
    this.type = Type.get(descr.attributeValue("type", Type.STRING.name()));
    this.subType = descr.attributeValue("subType", null);

    this.contentType = descr.attributeValue("contentType", null);

    ClassLoader classLoader = domain.getConfiguration().getClassLoader();
    // createOutputTransformer is called from this constructor, so an override runs before the
    // subclass constructor body and must not rely on the subclass's own fields.
    try {
      String clazz = descr.attributeValue("transformerClass", null);
      outputTransformer = createOutputTransformer(clazz, classLoader);
    } catch (Exception e) {
      throw new DataException(new StringBuilder(
          ).append("Unable to load transformer class for attribute "
          ).append(getName()).append("[id:").append(getId()).append("]"
          ).toString(), e);
    }
    try {
      // With no javaType attribute the value type is java.lang.String.
      javaType = classLoader.loadClass(
          descr.attributeValue("javaType", "java.lang.String"));
    } catch (Exception e) {
      throw new DataException(new StringBuilder(
          ).append("Unable to load type class for attribute "
          ).append(getName()).append("[id:").append(getId()).append("]"
          ).toString(), e);
    }
    this.importPath = descr.attributeValue("importPath", null);
    // An absent charLength yields the -1 fallback given to ValueConverter.toInt.
    this.fixedCharLength = ValueConverter.toInt(descr.attributeValue(
        "charLength"), -1);

    // A crypt algorithm is looked up only for PASSWORD attributes; all others keep null.
    if (Type.PASSWORD == type) {
      cryptAlgorithm = CryptHelper.getCryptAlgorithm(
          descr.attributeValue("cryptAlgorithm", null));
    } else {
      cryptAlgorithm = null;
    }
    
    // derivationQuery comes from ClassModelPart: "select ..." counts as complex, while a blank
    // query or one starting with "simple" does not.
    this.complexDerived = !Strings2.isBlank(derivationQuery)
        && !derivationQuery.startsWith("simple");
    
    // An empty attribute value is stored as null, so callers see null rather than "".
    this.defaultValue = Strings2.defaultIfEmpty(descr.attributeValue("defaultValue"), null);
    this.specialId = Strings2.defaultIfEmpty(descr.attributeValue("specialId"), null);
    
  }

  /**
   * Returns null for a blank class name; otherwise loads the class, creates it through its
   * no-argument constructor and accepts it only if it implements OutputTransformer.
   */
  protected OutputTransformer createOutputTransformer(String className,
      ClassLoader classLoader) throws DataException {
    if (Strings2.isBlank(className)) {
      return null;
    } else {
      Class<?> clazz;
      try {
        clazz = classLoader.loadClass(className);
      } catch (ClassNotFoundException e) {
        throw new DataException(
            new StringBuilder().append("Unable to load output-transformer class '")
                .append(className).append("'").toString(), e);
      }

      Object outTxInstance;
      try {
        outTxInstance = clazz.newInstance();
      } catch (Exception e) {
        throw new DataException(new StringBuilder(
            ).append("Unable to istantiate output-transformer of type '"
            ).append(clazz).append("'").toString(), e);
      }

      // The type check comes after instantiation, so a class of the wrong type is still
      // constructed before it is rejected.
      if (outTxInstance instanceof OutputTransformer) {
        return (OutputTransformer) outTxInstance;
      } else {
        throw new DataException(new StringBuilder(
            ).append("Class ").append(clazz.getName()
            ).append(" does not implement interface "
            ).append(OutputTransformer.class.getName()).toString());
      }
    }
  }

  public boolean isKey() {
    return key;
  }

  public Type getType() {
    return type;
  }

  public String getSubType() {
    return subType;
  }

  public Class<?> getJavaType() {
    return javaType;
  }

  public String getContentType() {
    return contentType;
  }

  public String getImportPath() {
    return importPath;
  }

  public CryptAlgorithm getCryptAlgorithm() {
    return cryptAlgorithm;
  }

  public int getFixedCharLength() {
    return fixedCharLength;
  }

  public boolean isComplexDerived() {
    return complexDerived;
  }

  public OutputTransformer getOutputTransformer() {
    return outputTransformer;
  }
  
  public String getSpecialId() {
    return specialId;
  }
  
  public String getDefaultValue() {
    return defaultValue;
  }

  public String toString() {
    return new StringBuilder(
        ).append(getName()).append("[id:").append(getId()).append("]"
        ).toString();
  }
}
