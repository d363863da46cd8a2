/*
 * Builds the HQL filter that restricts the selected class by key values of another class reached
 * through association roles. The constructor inverts and reverses the condition's roles and picks
 * one of four layouts: a subquery over the association's logic class, a subquery with role joins,
 * a composite key read from prefixed properties, or a single foreign-key query node. Each layout
 * fills the open and close fragments once. computeConditionFragment then reads the key values from
 * the QueryContext, binds them as parameters and wraps the parameter name in those fragments,
 * splitting long value lists into chunks. Both subquery builders enter a sub-condition on the
 * shared AliasProvider and exit it in a finally block.
 */
package com.cyderex.data.hibernate.query;

import com.cyderex.data.Arrays;
import com.cyderex.data.DataException;
import com.cyderex.data.converters.ValueConverter;
import com.cyderex.data.hibernate.HibernateDataSource;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.Cardinality;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.AssociationRoleCondition;
import com.cyderex.data.model.query.BooleanOperator;
import com.cyderex.data.model.query.ImpliedOperator;
import com.cyderex.data.model.query.Predicate;
import com.cyderex.data.model.query.Selector;
import com.cyderex.data.query.QueryContext;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents one filter on two different classes, connected by
 * roles. It chooses whether the expression is implemented as a subquery or
 * as a simple field.
 */
class HqlAssociationCondition extends HqlCondition {

  /**
   * Name of the HQL named parameter; chunked lists use "parameter_i_" names derived from it.
   */
  private final String parameter;

  private final AssociationRoleCondition condition;
  private final boolean required;
  private final ClassModel mainClass;
  private final ClassModel otherClass;

  /**
   * Text written before and after the parameter placeholder; closeConditionFragment holds the
   * translator footer or a closing parenthesis.
   */
  private String openConditionFragment;
  private String closeConditionFragment;

  /**
   * Stay empty outside the subquery layouts; there they wrap only the inner where test, so
   * chunking can repeat that test inside one subquery.
   */
  private String openSubConditionFragment  = "";
  private String closeSubConditionFragment = "";

  /**
   * Written alone when there are no values and the condition is not required.
   */
  private String       impliedFragment;
  /**
   * One context key per key attribute of the other class, in the form
   * "conditionId.keyAttributeId"; for condition "c" and key "id" this is "c.id".
   */
  private List<String> parameterIds;
  /**
   * The last assignment wins, so in the subquery layouts this ends up as the type of the other
   * class's key rather than the main class's key.
   */
  private Class<?>     parameterType;

  /**
   * Set by the layouts that handle a composite key of the other class. The foreign-key layout is
   * chosen only for a single key, so computeCompositeValue, called only for several parameter ids,
   * never needs it there.
   */
  private KeyConcatFunction otherClassKeyConcatFunction;

  /**
   * The inverse of each condition role, in reverse order; the last role's target class is the
   * class whose keys are matched.
   */
  private List<AssociationRoleModel> roles           =
    new ArrayList<AssociationRoleModel>();
  private boolean                    useSubSelect    = false;
  /**
   * True only for a subquery over exactly one role, which reads that role's logic class instead of
   * joining.
   */
  private boolean                    useFakeClasses  = false;
  /**
   * Largest number of values per in-list; zero or less turns chunking off.
   */
  private int                        maxInCard;


  public HqlAssociationCondition(String parameter,
    AssociationRoleCondition condition, ImpliedOperator impliedOperator,
    AliasProvider aliasProvider, DomainModel domainModel,
    HibernateDataSource dataSource) throws DataException {
    super(impliedOperator, domainModel, aliasProvider);
    this.parameter = parameter;
    this.condition = condition;
    maxInCard = dataSource.getMaxInCardinality();

    // *************************************
    // Initialization
    // *************************************

    // cache interesting classes fetched from selector
    Selector selector = condition.getSelector();
    mainClass = domainModel.getClassModel(selector.getDataBinding());

    for (String roleId : condition.getRoles()) {
      AssociationRoleModel role = domainModel.getAssociationRoleModel(roleId);
      role = role.getInverseRole();
      // Any multiple, derived or non-direct role forces the subquery layout.
      if (Cardinality.MULTIPLE == role.getMaxCard() || role.isDerived() ||
        !role.isDirect()) {
        useSubSelect = true;
      }
      // Inserting at the front reverses the order; condition roles [a, b] become [inverse(b),
      // inverse(a)].
      roles.add(0, role);
    }

    // A chain of more than one role also needs a subquery.
    useSubSelect = useSubSelect || roles.size() > 1;
    otherClass =
      roles.get(roles.size() - 1)
        .getTargetClassModel();
    useFakeClasses = useSubSelect && roles.size() == 1;

    // compute parameter matching the attribute model
    parameterIds = new ArrayList<String>();
    for (AttributeModel keyAttribute : otherClass.getKeyAttributes()) {
      parameterIds.add(condition.getId() + "." + keyAttribute.getId());
    }

    // An implied operator always makes the condition optional; the implied fragment is then the
    // fallback when no values arrive.
    required = impliedOperator == null && condition.isRequired();
    if (!required) {
      impliedFragment =
        computeImpliedFragment(selector, impliedOperator);
    }

    if (useFakeClasses) {
      computeSubSelectFakeClassCondition(aliasProvider);
    } else if (useSubSelect) {
      computeSubSelectJoinedCondition(aliasProvider, domainModel);
    } else {
      // Without a subquery there is one role; a composite key is read from prefixed properties, a
      // single key through a foreign-key node.
      if (otherClass.getKeyAttributeIds().size() > 1) {
        computeFakePropertiesCondition(aliasProvider);
      } else {
        computeForeignKeyCondition(aliasProvider);
      }
    }
  }

  private void computeForeignKeyCondition(AliasProvider aliasProvider) throws DataException {
    // compute id used to define the node
    AttributeModel otherKeyAttribute =
      otherClass.getKeyAttributes().get(0);
    StringBuilder idExpr = new StringBuilder();
    // Builds a dotted path of the role ids followed by the key id, such as "r.id" for role "r" and
    // key "id"; registering it as a query node lets QueryNode resolve its alias and property name.
    for (AssociationRoleModel role : roles) {
      idExpr.append(role.getId()).append('.');
    }
    idExpr.append(otherKeyAttribute.getId());
    QueryNode queryNode =
      QueryNode.createNew(idExpr.toString(),
        otherKeyAttribute.getDomainModel(), mainClass, aliasProvider);
    addQueryNode(queryNode);

    // Parameter variant. Condition has the following layout:
    // [implied fragment]
    // -------------------------------------------------------
    // ROLE: [MAIN_CLASS ALIAS].[FKEY PROPERTY]
    // PROPERTY: [MAIN_CLASS_ALIAS].[PROPERTY NAME]
    // FORMULA/COLUMN: [FORMULA]
    // -------------------------------------------------------
    // [computed_expression] :[parameter] [footer]
    StringBuilder hql = new StringBuilder();
    parameterType = otherKeyAttribute.getJavaType();
    hql.append(queryNode.classAlias)
      .append('.')
      .append(queryNode.name);
    Translators.Translator tx = getTranslator(condition.getPredicate());
    hql.append(' ').append(tx.getHeader());
    this.openConditionFragment = hql.toString();
    closeConditionFragment = tx.getFooter();

    // For NOT_IN, rows whose key is null are kept through an extra "is null" test, since a null
    // never satisfies "not in".
    if (Predicate.NOT_IN == condition.getPredicate()) {
      StringBuilder closeHql = new StringBuilder(" or (");
      closeHql.append(queryNode.classAlias)
        .append('.')
        .append(queryNode.name)
        .append(" is null)");
      this.closeConditionFragment = this.closeConditionFragment + closeHql;
    }
  }

  private void computeFakePropertiesCondition(AliasProvider aliasProvider) {
    AssociationRoleModel role = roles.get(0);
    // For a role property "owner" the prefix is "Rel_owner_".
    String propertyPrefix =
      new StringBuilder("Rel_").append(
        role.getPropertyName()).append('_').toString();

    // Parameter variant. Condition has the following layout:
    // [implied fragment]
    // -------------------------------------------------------
    // ROLE: [MAIN_CLASS ALIAS].[ROLE NAME]
    // PROPERTY: [ROLE_PROP_PREX]PKPROP1.[PROPERTY NAME]
    // FORMULA/COLUMN: [FORMULA1] || constant || [FORMULA2] || ...
    // -------------------------------------------------------
    // [computed_expression] :[parameter] [footer]
    StringBuilder hql = new StringBuilder();
    String keyExpression;
    if (otherClass.getKeyAttributeIds().size() > 1) {
      // composite key
      otherClassKeyConcatFunction =
        new KeyConcatFunction(otherClass, condition.getConcatSeparator());
      otherClassKeyConcatFunction.render(hql,
        aliasProvider.getAlias(mainClass.getId()), propertyPrefix);
      parameterType = String.class;
    } else {
      AttributeModel keyAttribute =
        otherClass.getKeyAttributes().get(0);
      parameterType = keyAttribute.getJavaType();
      hql.append(aliasProvider.getAlias(mainClass.getId()))
        .append(propertyPrefix)
        .append(keyAttribute.getPropertyName());
    }
    // Saved before the header is added so the NOT_IN null test reuses the bare key expression.
    keyExpression = hql.toString();
    Translators.Translator tx = getTranslator(condition.getPredicate());
    hql.append(' ').append(tx.getHeader());
    this.openConditionFragment = hql.toString();
    closeConditionFragment = tx.getFooter();
    if (Predicate.NOT_IN == condition.getPredicate()) {
      this.closeConditionFragment =
        this.closeConditionFragment + " or (" + keyExpression + " is null)";
    }
  }

  private void computeSubSelectFakeClassCondition(AliasProvider aliasProvider) {
    Translators.Translator tx = getTranslator(condition.getPredicate());

    // FAKE class variant. In this case there is a single very specific
    // role applied from the main class to the fake one.
    //
    // [KEY1] || [KEY2] || ... in
    // ( select
    // [LOGIC_MODEL].source_[KEY1] || constant || [LOGIC_MODEL].source_[KEY2] ...
    // from [LOGIC_MODEL]
    // where ( [LOGIC_MODEL].target_[KEY1] || constant || [LOGIC_MODEL].target_[KEY2] ... ) in ( [SQL_PARAM] )
    // )
    //
    StringBuilder hql = new StringBuilder();

    // prepare the filter on the main class key attributes
    if (mainClass.getKeyAttributes().size() > 1) {
      parameterType = String.class;
      KeyConcatFunction keyConcatFunction =
        new KeyConcatFunction(mainClass, condition.getConcatSeparator());
      keyConcatFunction.render(hql,
        aliasProvider.getAlias(mainClass.getId()), "");
    } else {
      AttributeModel keyAttribute =
        mainClass.getKeyAttributes().get(0);
      parameterType = keyAttribute.getJavaType();
      hql.append(aliasProvider.getAlias(mainClass.getId())).append('.').append(keyAttribute.getPropertyName());
    }

    hql.append(' ').append(tx.getHeader());
    try {
      // Inside the sub-condition the main class id maps to a fresh "_s" alias, which here names
      // the association's logic class.
      aliasProvider.enterSubCondition(condition.getId());
      String fakeClassAlias =
        aliasProvider.getAlias(mainClass.getId());

      hql.append("select ");
      if (mainClass.getKeyAttributes().size() > 1) {
        KeyConcatFunction keyConcatFunction =
          new KeyConcatFunction(mainClass, condition.getConcatSeparator());
        keyConcatFunction.render(hql, fakeClassAlias, "source_");
      } else {
        AttributeModel keyAttribute =
          mainClass.getKeyAttributes().get(0);
        hql.append(fakeClassAlias).append(".source_").append(keyAttribute.getPropertyName());
      }

      hql.append("\n    from ");
      if (useFakeClasses) {
        hql.append(roles.get(0).getLogicClassName()).append(' ');
        hql.append(fakeClassAlias);
      }
      hql.append("\n    where ");
      // The open fragment stops after "where"; the key test goes into the sub fragments so
      // chunking can repeat only that test.
      openConditionFragment = hql.toString();
      hql = new StringBuilder();

      // Overwrites the main-class parameter type; the bound values are keys of the other class.
      if (otherClass.getKeyAttributes().size() > 1) {
        parameterType = String.class;
        otherClassKeyConcatFunction =
          new KeyConcatFunction(otherClass, condition.getConcatSeparator());
        otherClassKeyConcatFunction.render(hql, fakeClassAlias, "target_");
      } else {
        AttributeModel keyAttribute =
          otherClass.getKeyAttributes().get(0);
        parameterType = keyAttribute.getJavaType();
        hql.append(fakeClassAlias).append(".target_").append(keyAttribute.getPropertyName());
      }
      hql.append(" in(");
      openSubConditionFragment = hql.toString();
      closeSubConditionFragment = ")";
      // In this layout the translator footer is replaced by a parenthesis that closes the
      // subselect.
      closeConditionFragment = ")";
    } finally {
      // Runs even when building throws, so the provider always returns to the outer alias space.
      aliasProvider.exitSubCondition();
    }
  }

  private void computeSubSelectJoinedCondition(AliasProvider aliasProvider, DomainModel domainModel) {
    Translators.Translator tx = getTranslator(condition.getPredicate());
    StringBuilder hql = new StringBuilder();
    String targetAlias;

    // A subquery is used when several roles are traversed or when a role
    // is multiple, derived or not direct.

    // -------------------------------------------------------
    // [MAIN_CLASS ALIAS].[CONCAT_PROP] :parameter
    if (mainClass.getKeyAttributes().size() > 1) {
      parameterType = String.class;
      KeyConcatFunction keyConcatFunction =
        new KeyConcatFunction(mainClass, condition.getConcatSeparator());
      keyConcatFunction.render(hql,
        aliasProvider.getAlias(mainClass.getId()), "");
    } else {
      AttributeModel keyAttribute =
        mainClass.getKeyAttributes().get(0);
      parameterType = keyAttribute.getJavaType();
      hql.append(aliasProvider.getAlias(mainClass.getId()))
        .append('.')
        .append(keyAttribute.getPropertyName());
    }
    hql.append(' ').append(tx.getHeader());

    aliasProvider.enterSubCondition(condition.getId());
    try {
      // Subquery Variant
      // -------------------------------------------------------
      // select [MAIN_CLASS ALIAS].[PROPERTY NAME]
      // from [ROOT_ROLE_CLASS] [SUB_CLASS ALIAS] [joins].
      // where [joined alias] [property] in ([SQL_PARAM])
      hql.append("select ");
      if (mainClass.getKeyAttributes().size() > 1) {
        KeyConcatFunction keyConcatFunction =
          new KeyConcatFunction(mainClass, condition.getConcatSeparator());
        keyConcatFunction.render(hql,
          aliasProvider.getAlias(mainClass.getId()), "");
      } else {
        AttributeModel keyAttribute =
          mainClass.getKeyAttributes().get(0);
        // Same class id as the outer side, but inside the sub-condition it resolves to a distinct
        // "_s" alias.
        hql.append(aliasProvider.getAlias(mainClass.getId()))
          .append('.')
          .append(keyAttribute.getPropertyName());
      }
      hql.append("\n    from ");
      // The subquery starts at the first role's source class; computeRoleJoins joins along every
      // role and returns the alias of the last new join, which names the other class.
      ClassModel rootClass = roles.get(0).getSourceClassModel();
      hql.append(rootClass.getLogicClassName()).append(' ').append(
        aliasProvider.getAlias(rootClass.getId()));
      targetAlias =
        ClassJoiner.computeRoleJoins(hql, rootClass.getId(), roles,
          aliasProvider);

      hql.append("\n    where ");
      openConditionFragment = hql.toString();
      // Resets the builder so the inner key test is collected apart from the open fragment.
      hql.setLength(0);

      // if the other class defines multiple key attributes, we use a concat
      if (otherClass.getKeyAttributes().size() > 1) {
        parameterType = String.class;
        otherClassKeyConcatFunction =
          new KeyConcatFunction(otherClass, condition.getConcatSeparator());
        otherClassKeyConcatFunction.render(hql, targetAlias, "");
      } else {
        AttributeModel keyAttribute =
          otherClass.getKeyAttributes().get(0);
        parameterType = keyAttribute.getJavaType();
        hql.append(targetAlias).append('.').append(keyAttribute.getPropertyName());
      }
      hql.append(" in( ");
      openSubConditionFragment = hql.toString();
      closeSubConditionFragment = ")";
      closeConditionFragment = ")";
    } finally {
      aliasProvider.exitSubCondition();
    }
  }

  @Override
  public boolean computeConditionFragment(StringBuilder hql, QueryContext context,
    QueryParameters queryParameters) {
    // A single key is converted to its parameter type; a composite key becomes one concatenated
    // string per object.
    Object[] values = null;
    if (parameterIds.size() == 1) {
      values =
        ValueConverter.asObjectArray(
          context.get(parameterIds.get(0)), parameterType);
    } else {
      values = computeCompositeValue(context);
    }
    // Without values an optional condition writes only its implied fragment and returns true; a
    // required one binds null and still writes the full condition.
    if (values == null || values.length == 0) {
      // early if basic condition is not required
      if (!required) {
        hql.append(impliedFragment);
        return true;
      }
      queryParameters.setValue(parameter, null, required);
    } else {
      if (values.length == 1) {
        queryParameters.setValue(parameter, values[0], required);
      } else {
        // Chunk count is a ceiling division: 2500 values with a limit of 1000 give (2499 / 1000) +
        // 1 = 3 chunks, bound as "p_0_", "p_1_" and "p_2_" with slices starting at 0, 1000 and
        // 2000.
        if (maxInCard > 0 && values.length > maxInCard) {
          int subIncount = (values.length - 1) / maxInCard + 1;
          // In a subquery the outer fragment is written once and the chunks are OR'ed inside its
          // where clause.
          if (useSubSelect) {
            hql.append(openConditionFragment);
            for (int i = 0; i < subIncount; i++) {
              String subParam = parameter + '_' + i + '_';
              hql.append('(');
              hql.append(openSubConditionFragment).append(":").append(
                subParam).append(closeSubConditionFragment);
              hql.append(')');
              if (i < subIncount - 1) {
                hql.append(BooleanOperator.OR.operator);
              }
              queryParameters.setValue(subParam,
                Arrays.subarray(values, i * maxInCard, (i + 1) * maxInCard), required);
            }
            hql.append(closeConditionFragment);
            return false;
          } else {
            // Without a subquery the whole condition is repeated per chunk: IN chunks are joined
            // with OR, so any chunk may match, and other predicates such as NOT_IN with AND.
            BooleanOperator booleanOperator = (Predicate.IN == condition.getPredicate() ? BooleanOperator.OR : BooleanOperator.AND);
            hql.append('(');
            for (int i = 0; i < subIncount; i++) {
              String subParam = parameter + '_' + i + '_';
              hql.append('(');
              hql.append(openConditionFragment).append(":").append(
                subParam).append(closeConditionFragment);
              hql.append(')');
              if (i < subIncount - 1) {
                hql.append(booleanOperator.operator);
              }
              queryParameters.setValue(subParam,
                Arrays.subarray(values, i * maxInCard, (i + 1) * maxInCard), required);
            }
            hql.append(')');
            return false;
          }
        }
        // Lists within the limit are bound whole to the single parameter.
        queryParameters.setValue(parameter, values, required);
      }
    }
    // Outside the subquery layouts the sub fragments are empty, so this writes just open,
    // placeholder and close.
    hql.append(openConditionFragment);
    hql.append(openSubConditionFragment);
    hql.append(":").append(parameter);
    hql.append(closeSubConditionFragment);
    hql.append(closeConditionFragment);
    return false;
  }

  private Object[] computeCompositeValue(QueryContext context) {
    // One string array per key attribute, indexed like parameterIds.
    String[][] values = new String[parameterIds.size()][];
    boolean allNulls = true;
    for (int i = 0; i < parameterIds.size(); i++) {
      values[i] =
        ValueConverter.asStringArray(context.get(parameterIds.get(i)));
      if (values[i] != null && values[i].length > 0) {
        allNulls = false;
      }
    }
    // Returns null, which the caller treats as no values, when every key is empty or the first is
    // null.
    if (allNulls || values[0] == null) {
      return null;
    }
    int length = values[0].length;

    // All key arrays must line up by index; keys [1, 2] and [x] give null.
    for (int i = 1; i < values.length; i++) {
      if (values[i] == null || values[i].length != length) {
        return null;
      }
    }
    // Combines the i-th value of every key into one concatenated key, matching the concatenated
    // expression in the HQL.
    return otherClassKeyConcatFunction.computeValue(values, length);
  }

  @Override
  public boolean isRequired() {
    return required;
  }

  @Override
  public String toString() {
    return condition.toString();
  }
}
