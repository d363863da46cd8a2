/*
 * Builds an HQL test of a class's key against values taken from the query context. The constructor
 * precomputes the text before and after the parameter. A single key attribute is compared through
 * its property, with values converted to its Java type. A composite key is compared as a string
 * concatenated by KeyConcatFunction. computeConditionFragment then binds the values, writes the
 * implied fragment when an optional condition has none, or splits long value lists when the data
 * source caps the IN cardinality.
 */
package com.cyderex.data.hibernate.query;

import com.cyderex.data.Arrays;
import com.cyderex.data.converters.ValueConverter;
import com.cyderex.data.hibernate.HibernateDataSource;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.BooleanOperator;
import com.cyderex.data.model.query.ImpliedOperator;
import com.cyderex.data.model.query.KeyCondition;
import com.cyderex.data.model.query.Predicate;
import com.cyderex.data.model.query.Selector;
import com.cyderex.data.query.QueryContext;

import java.util.ArrayList;
import java.util.List;

class HqlKeyCondition extends HqlCondition {

  private final String parameter;
  private final ClassModel mainClass;
  private final KeyCondition condition;
  private final boolean required;

  private String openConditionFragment;
  private String closeConditionFragment;
  private String impliedFragment;
  private List<String> parameterIds;
  private Class<?> parameterType;
  private KeyConcatFunction keyConcatFunction;
  /**
   * Largest number of values per bound array; zero or less means no cap.
   */
  private int maxInCard;

  public HqlKeyCondition(String parameter, KeyCondition condition, ImpliedOperator impliedOperator,
      AliasProvider aliasProvider, DomainModel domain, HibernateDataSource dataSource) {
    super(impliedOperator, domain, aliasProvider);
    this.parameter = parameter;
    this.condition = condition;
    this.maxInCard = dataSource.getMaxInCardinality();
    Selector selector = condition.getSelector();
    this.mainClass = domain.getClassModel(selector.getDataBinding());
    this.parameterIds = new ArrayList<String>();
    for (String keyAtt : mainClass.getKeyAttributeIds()) {
      parameterIds.add(new StringBuilder().append(condition.getId()).append(".").append(keyAtt).toString());
    }
    // Only a condition without an implied operator can be required.
    this.required = impliedOperator == null ? condition.isRequired() : false;
    if (!required) {
      impliedFragment = computeImpliedFragment(selector, impliedOperator);
    }
    int keyAttSize = mainClass.getKeyAttributeIds().size();
    if (keyAttSize > 1) {
      parameterType = String.class;
      this.keyConcatFunction = new KeyConcatFunction(mainClass, condition.getConcatSeparator());
      StringBuilder sb = new StringBuilder();
      keyConcatFunction.render(sb, aliasProvider.getAlias(mainClass.getId()), "");
      openConditionFragment = sb.toString();
    } else {
      AttributeModel attribute = domain.getAttributeModel(mainClass.getKeyAttributeIds().get(0));
      parameterType = attribute.getJavaType();
      openConditionFragment = new StringBuilder().append(aliasProvider.getAlias(mainClass.getId())).append('.').append(attribute.getPropertyName()).toString();
    }
    // The predicate's translator supplies the text around the parameter, so the fragment reads
    // key, header, :parameter, footer.
    Translators.Translator tx = getTranslator(condition.getPredicate());
    openConditionFragment = new StringBuilder().append(openConditionFragment).append(' ').append(tx.getHeader()).toString();
    closeConditionFragment = tx.getFooter();

  }

  /**
   * Returns true only when the implied fragment is written.
   */
  public boolean computeConditionFragment(StringBuilder hql, QueryContext context, QueryParameters queryParameters) {
    Object[] values = null;
    if (parameterIds.size() == 1) {
      values = ValueConverter.asObjectArray(context.get(parameterIds.get(0)), parameterType);
    } else {
      values = computeCompositeValue(context);
    }
    if ((values != null) && (values.length != 0)) {
      if (values.length == 1) {
        // A single value is bound as a scalar and still uses the common fragment below.
        queryParameters.setValue(parameter, values[0], required);
      } else {
        if (maxInCard <= 0 || values.length <= maxInCard) {
          queryParameters.setValue(parameter, values, required);
        } else {
          // split the values into several IN clauses of at most maxInCard elements each
          int subIncount = (values.length - 1) / maxInCard + 1;
          // Example: 2500 values with a cap of 1000 give (2499 / 1000) + 1 = 3 parameters,
          // parameter_0_, parameter_1_ and parameter_2_, over slices starting at 0, 1000 and 2000.
          // IN clauses are joined with OR so that any slice may match; other predicates are joined
          // with AND across slices.
          BooleanOperator booleanOperator = Predicate.IN == condition.getPredicate() ? BooleanOperator.OR : BooleanOperator.AND;
          hql.append('(');
          for (int i = 0; i < subIncount; i++) {
            String subParam = new StringBuilder().append(parameter).append('_').append(i).append('_').toString();
            hql.append('(');
            hql.append(openConditionFragment).append(":").append(subParam).append(closeConditionFragment);
            hql.append(')');
            if (i < subIncount-1) {
              hql.append(booleanOperator.operator);
            }
            queryParameters.setValue(subParam, Arrays.subarray(values, i * maxInCard, (i + 1) * maxInCard), required);
          }
          hql.append(')');
          return false;
        }
      }
    } else {
      if (!required) {
        hql.append(this.impliedFragment);
        return true;
      }
      // A required condition with no values still renders, with null bound to the parameter.
      queryParameters.setValue(parameter, null, required);
    }
    hql.append(this.openConditionFragment).append(":").append(parameter).append(closeConditionFragment);
    return false;
  }

  /**
   * Reads each key part as a string array and zips the parts row by row into concatenated keys.
   */
  private Object[] computeCompositeValue(QueryContext context) {
    String[][] values = new String[parameterIds.size()][];
    boolean allNulls = true;
    for (int i = 0; i < parameterIds.size(); i++) {
      values[i] = ValueConverter.asStringArray(context.get(parameterIds.get(i)));
      if (values[i] != null && values[i].length > 0) {
        allNulls = false;
      }
    }
    // All key parts must supply the same number of values, a part with none counting as zero; any
    // mismatch yields null, treated as no values.
    int length = values[0] != null ? values[0].length : 0;
    for (int i = 1; i < values.length; i++) {
      if ((values[i] != null ? values[i].length : 0) != length) {
        return null;
      }
    }
    // Example: parts [A, B] and [1, 2] give two keys, A<sep>1 and B<sep>2, padding aside. If every
    // part is null or empty, the result is null.
    return allNulls ? null : keyConcatFunction.computeValue(values, length);
  }

  public boolean isRequired() {
    return required;
  }

  public String toString() {
    return this.condition.toString();
  }

}
