/*
 * A data source model that also keeps the descriptor's volatileKeyPolicy attribute, which is null
 * when the attribute is absent.
 */
package com.cyderex.data.model;

import com.cyderex.data.DataException;

import org.dom4j.Element;

public class PojoDataSourceModel extends DataSourceModel {

  private String volatileKeyPolicy;
  
  PojoDataSourceModel(Element descr, DomainModel domain) throws DataException {
    super(descr, domain);
    this.volatileKeyPolicy = descr.attributeValue("volatileKeyPolicy");
  }

  public String getVolatileKeyPolicy() {
    return this.volatileKeyPolicy;
  }
}
