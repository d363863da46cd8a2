/*
 * Base holding a dom4j element and the custom properties read once from its child Property
 * elements.
 */
package com.cyderex.data.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

abstract class DomainElement {

  final Element descr;
  final public Map<String, String> customProps;

  DomainElement(Element descr) {
    this.descr = descr;
    this.customProps = readCustomProperties(descr);
  }

  /**
   * A missing attribute gives "" rather than null.
   */
  public String getProperty(String propName) {
    return descr.attributeValue(propName, "");
  }

  /**
   * Missing name or value attributes become "", and a repeated name keeps the last value. No
   * Property children give the shared immutable empty map.
   */
  static Map<String, String> readCustomProperties(Element element) {
    Map<String, String> props = new HashMap<>();
    for (Iterator<?> j = element.elementIterator("Property"); j.hasNext();) {
      Element prop = (Element) j.next();
      props.put(prop.attributeValue("name", ""), prop.attributeValue("value", ""));
    }
    if (props.isEmpty()) {
      return Collections.emptyMap();
    }

    return Collections.unmodifiableMap(props);
  }

}
