package com.cyderex.data.hibernate.query;

import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.DomainModel;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper that builds the HQL join clauses for paths and roles.
 */
class ClassJoiner {

  /**
   * The spaces on both sides let the fragment be appended straight after an alias or a previous
   * join. A left join keeps rows that have no related object.
   */
  private static final String JOIN_TYPE_STRING = " left join ";

  /**
   * This method converts a collection of QueryNode into a set of JOINS rooted
   * on a main class
   *
   * @param sb  the output string builder
   * @param rootClassId the id of the root class
   * @param attributes the collection of attributes features
   * @param domainModel the DomainModel
   * @param aliasProvider gets the correct alias for a path of a node
   */
  public static void computeJoins(StringBuilder sb, String rootClassId,
    Collection<QueryNode> attributes, DomainModel domainModel,
    AliasProvider aliasProvider) {
    // All the processed joins are collected in a set
    // We keep the hash of each join as a key in the set
    Set<Long> joinedPaths = new HashSet<Long>(10);

    // We scan each node and traverse, token by token, its path.
    // The hash of a path is computed from the hashes of the tokens that
    // compose the path, in their order, as Path does; a zero hash means
    // that we are still at the start of the path. A join is produced only
    // for the paths not already seen.
    for (QueryNode node : attributes) {
      if (node.path == null) {
        continue;
      }
      // The hash of a prefix is that of Path; for tokens a then b it is hash(a) * 31 + hash(b),
      // so b then a differs. The alias for a prefix is looked up under this same value.
      long pathHashCode = 0;
      for (String token : node.path.getTokens()) {
        String sourceAlias = null;
        if (pathHashCode == 0) {
          // A zero hash means no token has been consumed yet, so the join starts from the root
          // class alias.
          sourceAlias = aliasProvider.getAlias(rootClassId);
        } else {
          sourceAlias = aliasProvider.getAlias(pathHashCode);
        }
        pathHashCode = Path.hash(pathHashCode, token);
        // Prefixes shared by several nodes are joined only once; for paths a.b and a.c, the join
        // on a is written for the first path only.
        if (!joinedPaths.contains(pathHashCode)) {
          joinedPaths.add(pathHashCode);
          sb.append(JOIN_TYPE_STRING);
          sb.append(sourceAlias).append('.');

          // A token is either a role or an attribute; attributes are reached through their "Bean"
          // property.
          AssociationRoleModel role = domainModel.getAssociationRoleModel(token);
          if (role != null) {
            sb.append(role.getPropertyName());
          } else {
            AttributeModel attribute = domainModel.getAttributeModel(token);
            if (attribute != null) {
              sb.append(attribute.getPropertyName()).append("Bean");
            }
          }
          // This alias is registered under the prefix hash that includes this token, so the next
          // token finds it as its source alias.
          sb.append(' ').append(aliasProvider.getAlias(pathHashCode));
        }
      }
    }
  }

  /**
   * This method is used to define joins for a list of roles.
   *
   * @param sb  the output string builder
   * @param rootClassId the id of the root class
   * @param roles the roles to compute joins
   * @param aliasProvider gets the correct alias for a path of a node
   *
   * @return the new alias
   *
   * @see HqlAssociationCondition
   */
  public static String computeRoleJoins(StringBuilder sb, String rootClassId,
    List<AssociationRoleModel> roles, AliasProvider aliasProvider) {

    String targetAlias = null;

    // This mechanic is similar to the one adopted for computing joins
    // for a collection of QueryNode nodes
    Set<Long> joinedPaths = new HashSet<Long>(10);
    long pathHashCode = 0;
    for (AssociationRoleModel role : roles) {
      String sourceAlias = null;
      if (pathHashCode == 0) {
        sourceAlias = aliasProvider.getAlias(rootClassId);
      } else {
        sourceAlias = aliasProvider.getAlias(pathHashCode);
      }
      pathHashCode = Path.hash(pathHashCode, role.getId());
      if (!joinedPaths.contains(pathHashCode)) {
        targetAlias = aliasProvider.getAlias(pathHashCode);
        joinedPaths.add(pathHashCode);
        sb.append(JOIN_TYPE_STRING);
        sb.append(sourceAlias).append('.');
        sb.append(role.getPropertyName());
        sb.append(' ').append(targetAlias);
      }
    }

    // This is the alias of the last join written, or null when roles is empty.
    return targetAlias;
  }

  /**
   * This method is used to define joins for a path.
   *
   * @param sb  the output string builder
   * @param rootClassId the id of the root class
   * @param path the path to compute joins
   * @param domainModel the DomainModel
   * @param aliasProvider gets the correct alias for a path of a node
   *
   * @return the new alias
   */
  public static String computePathJoins(StringBuilder sb, String rootClassId,
    Path path, DomainModel domainModel, AliasProvider aliasProvider) {

    String targetAlias = null;

    // Unlike computeJoins, nothing is deduplicated here; every token writes a join. The result is
    // the alias of the full path, or null for a path with no tokens.
    long pathHashCode = 0;
    for (String token : path.getTokens()) {
      String sourceAlias = null;
      if (pathHashCode == 0) {
        sourceAlias = aliasProvider.getAlias(rootClassId);
      } else {
        sourceAlias = aliasProvider.getAlias(pathHashCode);
      }
      pathHashCode = Path.hash(pathHashCode, token);

      sb.append(JOIN_TYPE_STRING);
      sb.append(sourceAlias).append('.');
      AssociationRoleModel role = domainModel.getAssociationRoleModel(token);
      if (role != null) {
        sb.append(role.getPropertyName());
      } else {
        AttributeModel attribute = domainModel.getAttributeModel(token);
        if (attribute != null) {
          sb.append(attribute.getPropertyName()).append("Bean");
        }
      }

      targetAlias = aliasProvider.getAlias(pathHashCode);
      sb.append(' ').append(targetAlias);
    }

    return targetAlias;
  }
}
