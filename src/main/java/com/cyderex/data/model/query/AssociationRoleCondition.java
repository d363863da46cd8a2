package com.cyderex.data.model.query;

import java.util.List;

/**
 * Model of the <code>role-condition</code> element.
 */
public interface AssociationRoleCondition extends Condition {
  List<String> getRoles();
  /**
   * Identity, selector and the required flag come from Condition.
   */
  Predicate getPredicate();
}
