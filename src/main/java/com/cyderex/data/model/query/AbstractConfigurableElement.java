/*
 * Package-private base whose assertCanModify hook does nothing unless overridden.
 */
package com.cyderex.data.model.query;

abstract class AbstractConfigurableElement {
  protected void assertCanModify() { }
}
