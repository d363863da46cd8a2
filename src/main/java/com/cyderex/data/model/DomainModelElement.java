/*
 * Base for model elements built from a descriptor element plus their owning DomainModel. Custom
 * properties are read once from child Property elements and exposed read-only.
 */
package com.cyderex.data.model;

import com.cyderex.commons.base.Strings2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

public abstract class DomainModelElement {

  final Element descr;
  protected final DomainModel domain;
  private final Map<String, String> customProps;

  DomainModelElement(Element descr, DomainModel domain) {
    this.domain = domain;
    this.descr = descr;
    this.customProps = readCustomProperties(descr);
  }

  /**
   * A missing attribute gives "" rather than null.
   */
  String getProperty(String propName) {
    return descr.attributeValue(propName, "");
  }

  public String getCustomProperty(String name) {
    return getCustomProperty(name, null);
  }

  /**
   * An unknown name makes the map return null, which is passed with defaultValue to
   * Strings2.defaultIfEmpty.
   */
  public String getCustomProperty(String name, String defaultValue) {
    return Strings2.defaultIfEmpty(customProps.get(name), defaultValue);
  }

  public Map<String, String> getCustomProperties() {
    return customProps;
  }

  /**
   * Missing name or value attributes become "", and a later duplicate name overwrites an earlier
   * one. An element with no Property children shares the immutable empty map.
   */
  static Map<String, String> readCustomProperties(Element element) {
    Map<String, String> props = new HashMap<String, String>();
    for (Iterator<?> j = element.elementIterator("Property"); j.hasNext();) {
      Element prop = (Element) j.next();
      props.put(prop.attributeValue("name", ""), prop.attributeValue("value", ""));
    }
    if (props.isEmpty()) {
      return Collections.emptyMap();
    }

    return Collections.unmodifiableMap(props);
  }
  
  public DomainModel getDomainModel() {
    return this.domain;
  }

}
