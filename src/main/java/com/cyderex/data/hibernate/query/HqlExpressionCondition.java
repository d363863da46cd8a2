/*
 * Turns a free-form expression condition into an HQL boolean fragment and binds its parameter
 * values each time the query runs. The constructor resolves each attribute the expression names to
 * a query node and renders the expression text once. The text is inline when the outer query
 * already joins every node's path; otherwise it sits inside a key IN sub-select with its own
 * joins. Each call to computeConditionFragment reads the condition's parameter values from the
 * context. It then writes the implied fragment when an optional value is missing, or binds the
 * values and appends the prebuilt text in parentheses.
 */
package com.cyderex.data.hibernate.query;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.data.DataException;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.Type;
import com.cyderex.data.model.query.BooleanOperator;
import com.cyderex.data.model.query.Expression;
import com.cyderex.data.model.query.ExpressionCondition;
import com.cyderex.data.model.query.ImpliedOperator;
import com.cyderex.data.model.query.Predicate;
import com.cyderex.data.model.query.Selector;
import com.cyderex.data.query.QueryContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

class HqlExpressionCondition extends HqlCondition {

  private final String parameter;
  private final ExpressionCondition condition;
  private final boolean required;
  private final Expression expression;
  /**
   * Query node for each attribute name in the expression; read-only once built and read by both
   * fragment kinds.
   */
  private final Map<String, QueryNode> queryNodes;
  private final ConditionFragment conditionFragment;
  /**
   * Set only when the condition is not required; written in place of the expression when a
   * parameter value is missing.
   */
  private String impliedFragment;
  private final List<String> parameterIds;

  public HqlExpressionCondition(String parameter, ExpressionCondition condition, ImpliedOperator impliedOperator,
      DomainModel domain, Set<Path> paths, AliasProvider aliasProvider) throws DataException {
    super(impliedOperator, domain, aliasProvider);
    this.parameter = parameter;
    this.condition = condition;
    Selector selector = condition.getSelector();
    ClassModel mainClass = domain.getClassModel(selector.getDataBinding());
    this.expression = condition.getExpression();
    // A condition combined through an implied operator is never required, whatever the condition
    // itself says.
    this.required = impliedOperator == null ? condition.isRequired() : false;
    if (!required) {
      impliedFragment = computeImpliedFragment(condition.getSelector(), impliedOperator);
    }
    this.parameterIds = new ArrayList<String>();
    for (String name : expression.getParameters()) {
      parameterIds.add(new StringBuilder().append(condition.getId()).append('.').append(name).toString());
    }
    boolean subSelectRequired = false;
    Map<String, QueryNode> queryNodesByAttribute = new HashMap<String, QueryNode>();
    for (String attribute : expression.getAttributes()) {
      QueryNode queryNode = QueryNode.createNew(attribute, domain, mainClass, aliasProvider);
      // A node whose path the outer query has not joined forces the sub-select form; a node with
      // no path never does.
      subSelectRequired |= queryNode.path != null && !paths.contains(queryNode.path);
      queryNodesByAttribute.put(attribute, queryNode);
    }
    // Must be assigned before either fragment is built, because both fragment constructors render
    // the expression from this map.
    this.queryNodes = Collections.unmodifiableMap(queryNodesByAttribute);
    if (subSelectRequired) {
      this.conditionFragment = new SubSelectConditionFragment(mainClass, domain, aliasProvider);
    } else {
      this.conditionFragment = new SimpleConditionFragment(aliasProvider);
    }
  }

  /**
   * Returns true only when the implied fragment was written, since both fragment kinds return
   * false from render. For an optional condition, the first parameter whose value is null or an
   * empty array ends the loop. A required condition walks every parameter without checking its
   * value. An expression with no parameters goes straight to rendering.
   */
  @Override
  public boolean computeConditionFragment(StringBuilder hql, QueryContext context, QueryParameters queryParameters) {
    // an optional condition with any missing parameter value renders the implied fragment instead
    Iterator<String> iterator = expression.getParameters().iterator();
    Object value;
    do {
      if (!iterator.hasNext()) {
        hql.append('(');
        boolean allImplied = conditionFragment.render(hql, context, queryParameters);
        hql.append(')');
        return allImplied;
      }
      String p = iterator.next();
      value = getParameterValue(context,
          new StringBuilder().append(condition.getId()).append('.').append(p).toString());
    } while (required || !isNullOrEmptyArray(value));
    hql.append(this.impliedFragment);
    return true;
  }

  private Object getParameterValue(QueryContext context, String parameter) {
    return context.get(parameter);
  }

  public boolean isRequired() {
    return required;
  }

  public String toString() {
    return condition.toString();
  }

  /**
   * Renders the expression to HQL once and reports which HQL parameters it introduced, so render
   * can bind values on every run.
   */
  private abstract class ConditionFragment {

    abstract boolean render(StringBuilder hql, QueryContext context, QueryParameters queryParameters);

    /**
     * One left-to-right pass over the parts using a token stack. An operator or predicate is held
     * pending until the next ')' or boolean operator, or until the parts run out. A pending
     * operator collapses the tokens pushed since the last bracket mark into one token; a pending
     * predicate combines the top two tokens. For example, with parameter c1, attribute a, a
     * predicate and expression parameter p stack x.a and :c1_p. The predicate translator then
     * merges them into one token and records one ParameterInfo typed from a's node.
     */
    protected Set<ParameterInfo> renderExpression(Expression expression,
        Map<String, QueryNode> queryNodes, AliasProvider aliasProvider, StringBuilder hql) {
      Stack<String> stack = new Stack<String>();
      // Each entry is the stack size when a '(' was read, marking where an operator's operands
      // begin.
      Stack<Integer> brackets = new Stack<Integer>();
      Set<String> parameters = new HashSet<String>(expression.getParameters());
      Set<ParameterInfo> parameterInfos = Sets.newHashSet();
      Translators.Translator opTranslator = null;
      PredicateTranslator predicateTranslator = null;
      // Maps rendered tokens back to their query node or expression parameter name, so a predicate
      // can type the parameter on its other side.
      Map<String, QueryNode> nodesByToken = Maps.newHashMap();
      Map<String, String> parametersByToken = Maps.newHashMap();
      for (Object part : expression.getParts()) {
        if (part.equals("(")) {
          brackets.push(stack.size());
        } else {
          if (queryNodes.containsKey(part)) {
            QueryNode queryNode = queryNodes.get(part);
            String token = null;
            // Without an alias provider or a path, the node's own class alias qualifies the
            // property. Otherwise the alias is looked up by path, which in the sub-select form
            // happens between enterSubCondition and exitSubCondition.
            if (aliasProvider == null || queryNode.path == null) {
              token = new StringBuilder().append(queryNode.classAlias).append('.').append(queryNode.name).toString();
            } else {
              String tokenAlias = aliasProvider.getAlias(queryNode.path);
              token = new StringBuilder().append(tokenAlias).append('.').append(queryNode.name).toString();
            }
            stack.push(token);
            nodesByToken.put(token, queryNode);
          } else {
            if (part instanceof Expression.Operator) {
              opTranslator = Translators.getTranslator((Expression.Operator) part);
            } else {
              if (part instanceof Predicate) {
                predicateTranslator = PredicateTranslator.get((Predicate) part, BooleanOperator.AND, false);
              } else {
                if (part.equals(")") || part instanceof BooleanOperator) {
                  if (opTranslator != null) {
                    StringBuilder sb = new StringBuilder();
                    // Operands are all tokens from the innermost bracket mark upward. The mark is
                    // popped and the stack cut back to it, so the call becomes one token. An empty
                    // bracket stack throws here, unlike the end-of-parts flush, which falls back
                    // to index 0.
                    opTranslator.apply(sb, stack.subList(brackets.lastElement().intValue(), stack.size()).toArray(new String[0]));
                    stack.setSize(brackets.pop().intValue());
                    stack.push(sb.toString());
                    opTranslator = null;
                  }
                  if (predicateTranslator != null) {
                    StringBuilder sb = new StringBuilder();
                    // The right operand is on top; two tokens must be present.
                    String rightOperand = stack.pop();
                    String leftOperand = stack.pop();
                    predicateTranslator.render(sb, leftOperand, rightOperand);
                    stack.push(sb.toString());
                    if (parametersByToken.containsKey(rightOperand)) {
                      QueryNode node = nodesByToken.get(leftOperand);
                      if (node != null) {
                        // Enum attributes take their attribute's declared Java type; other
                        // attributes take the Java type of their model type.
                        Class<?> type = node.type == Type.ENUM ? node.attribute.getJavaType() : node.type.javaType;
                        // HashSet.add keeps the existing entry with the same HQL name, which was
                        // already typed from this node when the parameter was read.
                        parameterInfos.add(new ParameterInfo(parametersByToken.get(rightOperand), rightOperand, type, predicateTranslator));
                      }
                    } else {
                      if (parametersByToken.containsKey(leftOperand)) {
                        QueryNode node = nodesByToken.get(rightOperand);
                        if (node != null) {
                          Class<?> type = node.type == Type.ENUM ? node.attribute.getJavaType() : node.type.javaType;
                          // Replaces the untyped entry added when the parameter was read.
                          ParameterInfo typed = new ParameterInfo(parametersByToken.get(leftOperand), leftOperand, type, predicateTranslator);
                          parameterInfos.remove(typed);
                          parameterInfos.add(typed);
                        }
                      }
                    }
                    predicateTranslator = null;
                  }
                  if (part instanceof BooleanOperator) {
                    // The boolean operator's text stays on the stack between its operands and is
                    // joined into the output as it is.
                    stack.push(((BooleanOperator) part).operator);
                  }
                } else {
                  if (parameters.contains(part)) {
                    // For parameter c1 and expression parameter p this yields c1_p, pushed as the
                    // token :c1_p.
                    String queryParam = new StringBuilder().append(parameter).append('_').append(part.toString()).toString();
                    parametersByToken.put(new StringBuilder().append(':').append(queryParam).toString(), part.toString());
                    Class<?> parameterType = Object.class;
                    // When a predicate is already pending, the token just below is its left
                    // operand and gives the parameter its type; otherwise the type stays Object
                    // until the predicate completes.
                    if (predicateTranslator != null && stack.size() > 0) {
                      Object leftOperand = stack.get(stack.size() - 1);
                      QueryNode node = nodesByToken.get(leftOperand);
                      if (node != null)
                        parameterType = node.type == Type.ENUM ? node.attribute.getJavaType() : node.type.javaType;
                    }
                    stack.push(new StringBuilder().append(':').append(queryParam).toString());
                    parameterInfos.add(new ParameterInfo(part.toString(), queryParam, parameterType,
                        predicateTranslator));
                  } else {
                    // Literals and any other parts pass through unchanged.
                    stack.push(part.toString());
                  }
                }
              }
            }
          }
        }
      }
      if (opTranslator != null) {
        StringBuilder sb = new StringBuilder();
        // A pending operator at the end takes its operands from the last bracket mark, or from the
        // whole stack when no mark is open.
        int lastBracket = brackets.isEmpty() ? 0 : brackets.pop().intValue();
        opTranslator.apply(sb, stack.subList(lastBracket, stack.size()).toArray(new String[0]));
        stack.setSize(lastBracket);
        stack.push(sb.toString());
      }
      // Same handling as at ')' for a predicate still pending when the parts run out.
      if (predicateTranslator != null) {
        StringBuilder sb = new StringBuilder();
        String rightOperand = stack.pop();
        String leftOperand = stack.pop();
        predicateTranslator.render(sb, leftOperand, rightOperand);
        stack.push(sb.toString());
        if (parametersByToken.containsKey(rightOperand)) {
          QueryNode node = nodesByToken.get(leftOperand);
          if (node != null) {
            Class<?> type = node.type == Type.ENUM ? node.attribute.getJavaType() : node.type.javaType;
            parameterInfos.add(new ParameterInfo(parametersByToken.get(rightOperand), rightOperand, type, predicateTranslator));
          }
        } else {
          if (parametersByToken.containsKey(leftOperand)) {
            QueryNode node = nodesByToken.get(rightOperand);
            if (node != null) {
              Class<?> type = node.type == Type.ENUM ? node.attribute.getJavaType() : node.type.javaType;
              // Replaces the untyped entry added when the parameter was read.
              ParameterInfo typed = new ParameterInfo(parametersByToken.get(leftOperand), leftOperand, type, predicateTranslator);
              parameterInfos.remove(typed);
              parameterInfos.add(typed);
            }
          }
        }
        predicateTranslator = null;
      }
      // Checked after both flushes, because the final operator flush pops one mark.
      if (!brackets.isEmpty()) {
        throw new IllegalArgumentException(
            new StringBuilder().append("Unbalanced brackets within expression ").append(expression).toString());
      }
      // The remaining tokens, such as rendered predicates with boolean operator text between them,
      // are joined with single spaces.
      Joiner.on(' ').appendTo(hql, stack);
      return parameterInfos;
    }

  }

  /**
   * Inline form: the expression text is rendered once at construction and appended unchanged on
   * each run.
   */
  private class SimpleConditionFragment extends ConditionFragment {

    private final StringBuilder subCondition = new StringBuilder();
    private final Set<ParameterInfo> parameterInfos;

    SimpleConditionFragment(AliasProvider aliasProvider) {
      this.parameterInfos = renderExpression(expression, queryNodes, aliasProvider, subCondition);
    }

    boolean render(StringBuilder hql, QueryContext context, QueryParameters queryParameters) {
      // Values are read again from the context on every run. A predicate translator converts each
      // value to its recorded type before binding, and the required flag is passed on to the
      // binding.
      for (ParameterInfo parameterInfo : this.parameterInfos) {
        Object value = getParameterValue(context,
            new StringBuilder().append(condition.getId()).append('.').append(parameterInfo.parameter).toString());
        if (parameterInfo.predicateTranslator != null) {
          queryParameters.setValue(parameterInfo.hqlParameter, parameterInfo.predicateTranslator.computeValue(value, parameterInfo.type), required);
        } else {
          queryParameters.setValue(parameterInfo.hqlParameter, value, required);
        }
      }
      hql.append(this.subCondition);
      return false;
    }

  }

  /**
   * Sub-select form: restricts the main class to keys IN (select key from the main class, with the
   * joins the nodes need, where expression). This lets the condition test attributes on paths the
   * outer query never joined.
   */
  private class SubSelectConditionFragment extends ConditionFragment {

    private final String openSubQuery;
    private final StringBuilder subCondition;
    private final String closeSubQuery;
    private final Set<ParameterInfo> parameterInfos;

    SubSelectConditionFragment(ClassModel classModel, DomainModel domain, AliasProvider aliasProvider) {
      StringBuilder hql = new StringBuilder();
      // A composite key is compared as a string concatenated by KeyConcatFunction; a single key is
      // compared through its property. At least one key attribute must exist.
      int keyAttSize = classModel.getKeyAttributeIds().size();
      KeyConcatFunction keyConcatFunction = null;
      if (keyAttSize > 1) {
        keyConcatFunction = new KeyConcatFunction(classModel, condition.getConcatSeparator());
        // The outer key expression uses the alias obtained before enterSubCondition.
        keyConcatFunction.render(hql, aliasProvider.getAlias(classModel.getId()), "");
      } else {
        AttributeModel attribute = domain.getAttributeModel(classModel.getKeyAttributeIds().get(0));
        hql.append(aliasProvider.getAlias(classModel.getId())).append('.').append(attribute.getPropertyName());
      }
      Translators.Translator inTx = Translators.getTranslator(Predicate.IN);
      // From here on, aliases for the select, from clause, joins and expression are taken inside
      // the sub-condition scope. The finally block leaves that scope even if rendering throws, for
      // example on unbalanced brackets.
      aliasProvider.enterSubCondition(condition.getId());
      try {
        hql.append(' ').append(inTx.getHeader());
        hql.append("select ");
        if (keyConcatFunction != null) {
          keyConcatFunction.render(hql, aliasProvider.getAlias(classModel.getId()), "");
        } else {
          AttributeModel attribute = domain.getAttributeModel(classModel.getKeyAttributeIds().get(0));
          hql.append(aliasProvider.getAlias(classModel.getId())).append('.').append(attribute.getPropertyName());
        }
        hql.append("\nfrom ");
        hql.append(classModel.getLogicClassName()).append(' ').append(aliasProvider.getAlias(classModel.getId()));
        ClassJoiner.computeJoins(
            hql,
            classModel.getId(),
            queryNodes.values(),
            domain,
            aliasProvider);
        hql.append("\nwhere ");
        this.openSubQuery = hql.toString();
        this.subCondition = new StringBuilder();
        this.parameterInfos = renderExpression(expression, queryNodes, aliasProvider, subCondition);
      } finally {
        aliasProvider.exitSubCondition();
      }
      // Footer of the IN translator, appended after the expression on every render.
      this.closeSubQuery = inTx.getFooter();
    }

    /**
     * Binds values the same way as the inline form, then wraps the prebuilt expression between the
     * sub-select opening and the IN footer.
     */
    boolean render(StringBuilder hql, QueryContext context, QueryParameters queryParameters) {
      for (ParameterInfo parameterInfo : this.parameterInfos) {
        Object value = getParameterValue(context,
            new StringBuilder().append(condition.getId()).append('.').append(parameterInfo.parameter).toString());
        if (parameterInfo.predicateTranslator != null) {
          queryParameters.setValue(parameterInfo.hqlParameter,
              parameterInfo.predicateTranslator.computeValue(value, parameterInfo.type), required);
        } else {
          queryParameters.setValue(parameterInfo.hqlParameter, value, required);
        }
      }
      hql.append(openSubQuery);
      hql.append(subCondition);
      hql.append(closeSubQuery);
      return false;
    }

  }

  /**
   * Links an expression parameter to its HQL name, the type its value is converted to and the
   * predicate translator that converts it.
   */
  private static class ParameterInfo {

    final String parameter;
    final String hqlParameter;
    final PredicateTranslator predicateTranslator;
    final Class<?> type;

    ParameterInfo(String parameter, String hqlParameter, Class<?> type, PredicateTranslator predicateTranslator) {
      this.parameter = parameter;
      // Stored without the leading colon, so an entry built from the token :c1_p and one built
      // from the bare name c1_p compare equal.
      this.hqlParameter = hqlParameter.startsWith(":") ? hqlParameter.substring(1) : hqlParameter;
      this.type = type;
      this.predicateTranslator = predicateTranslator;
    }

    @Override
    public int hashCode() {
      // Identity is the HQL name alone, so a set holds one entry per HQL parameter, which lets a
      // typed entry replace an untyped one.
      return hqlParameter.hashCode();
    }

    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }
      if (obj instanceof ParameterInfo) {
        return hqlParameter.equals(((ParameterInfo) obj).hqlParameter);
      }
      return false;
    }

    public String toString() {
      return String.format("%s [hqlParameter:%s, type:%s] ", parameter, hqlParameter, type);
    }
  }

}
