/*
 * Hands out HQL aliases keyed by a hash. The first request for a new key gets "_c" plus a counter,
 * or "_s" plus a counter after enterSubCondition; later requests for the same key reuse that
 * alias, so the first two new outer keys get "_c1" and "_c2".
 */
package com.cyderex.data.hibernate.query;

import java.util.HashMap;
import java.util.Map;

class AliasProvider {

  private static final String MAIN_CLASS_ALIAS = "_c";
  private static final String SUB_CLASS_ALIAS = "_s";

  private Map<Long, String> aliases = new HashMap<Long, String>();
  private int mainCount = 1;
  private int subCount = 1;
  private long subConditionHash = 0;

  public void enterSubCondition(String id) {
    subConditionHash = ('@' + id).hashCode();
  }

  public void exitSubCondition() {
    subConditionHash = 0;
  }

  public String getAlias(String token) {
    return getAlias(token.hashCode());
  }

  public String getAlias(Path path) {
    return getAlias(path.hashCode());
  }

  public String getAlias(long hashCode) {
    // XOR with the sub-condition hash gives the same key a separate alias inside each entered
    // sub-condition, so subquery aliases stay apart from the outer query's aliases.
    hashCode ^= subConditionHash;
    if (hashCode == 0) {
      // this case needs to be handled for the root class
      return MAIN_CLASS_ALIAS;
    }
    String alias = aliases.get(hashCode);
    if (alias == null) {
      if (subConditionHash == 0) {
        alias = new StringBuilder(MAIN_CLASS_ALIAS).append(mainCount++)
          .toString();
      } else {
        alias = new StringBuilder(SUB_CLASS_ALIAS).append(subCount++)
          .toString();
      }
      aliases.put(hashCode, alias);
    }
    return alias;
  }

  @Override
  public String toString() {
    return aliases.toString();
  }
}
