/*
 * Decides whether one bean satisfies one query condition, returning one of four outcomes rather
 * than a plain boolean. The static factory picks an evaluator by condition kind. Attribute
 * conditions build one acceptor per listed attribute and accept when any of them accepts. Key
 * conditions compare the bean's own key with candidate keys taken from parameters. Role conditions
 * scan the source class table for a bean whose key matches and from which the bean can be reached
 * through a chain of association roles. All three read their values from the QueryContext using
 * the condition id, and share the same fallback when no value is supplied.
 */
package com.cyderex.data.pojo.query;

import com.google.common.base.Splitter;
import com.cyderex.data.Beans;
import com.cyderex.data.DataException;
import com.cyderex.data.converters.ValueConverter;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.Cardinality;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.Type;
import com.cyderex.data.model.query.AssociationRoleCondition;
import com.cyderex.data.model.query.AttributeCondition;
import com.cyderex.data.model.query.BooleanOperator;
import com.cyderex.data.model.query.Condition;
import com.cyderex.data.model.query.ImpliedOperator;
import com.cyderex.data.model.query.KeyCondition;
import com.cyderex.data.model.query.Predicate;
import com.cyderex.data.pojo.ClassBeanRepository;
import com.cyderex.data.pojo.ClassTable;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.QueryContext;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A <code>ConditionEvaluator</code> checks if a bean satisfies some kind of
 * condition.
 */
abstract class ConditionEvaluator {  
  
  /**
   * ACCEPT_BEAN and DISCARD_BEAN are verdicts on the bean. ABORT_EVALUATION is returned only for a
   * required condition that has no value. IGNORE_CONDITION is returned when a value is missing and
   * the selector's operator is not AND.
   */
  protected enum Outcome {
    ACCEPT_BEAN,
    DISCARD_BEAN,
    ABORT_EVALUATION,
    IGNORE_CONDITION,
  }

  /**
   * The attribute evaluator uses this as the context key. The key and role evaluators use it as a
   * prefix, as in "id.attributeId".
   */
  protected final String id; 
  
  protected final DomainModel domainModel;
  
  protected final Condition condition;
  
  protected final ImpliedOperator impliedOperator;
  
  /**
   * Any other condition type yields null, so callers must check the result before calling
   * evaluate.
   */
  protected static final ConditionEvaluator create(Condition condition, DomainModel domain, ImpliedOperator impliedOperator) throws DataException {
    if (condition instanceof KeyCondition) {
      return new KeyConditionEvaluator((KeyCondition) condition, domain, impliedOperator);
    } else if (condition instanceof AttributeCondition) {
      return new AttributeConditionEvaluator((AttributeCondition) condition, domain, impliedOperator);
    } else if (condition instanceof AssociationRoleCondition) {
      return new RoleConditionEvaluator((AssociationRoleCondition) condition, domain, impliedOperator);
    } else {
      return null;
    } 
  }

  private ConditionEvaluator(Condition condition, DomainModel domain, ImpliedOperator impliedOperator) throws DataException {
    this.id = condition.getId();
    this.condition = condition;
    this.domainModel = domain;
    this.impliedOperator = impliedOperator;
  }

  public abstract Outcome evaluate(Object bean, QueryContext context, ClassBeanRepository repository, QuerySpace querySpace) throws DataException;
  
  /**
   * Accepts a single value or an Object array. For example, a value "x" gives "x" at index 0 and
   * null at index 1, and an array ["a", null] gives null at index 1 because null elements are not
   * converted.
   */
  protected String getParameterAsString(String paramName, int index, QueryContext context) {
    Object value = context.get(paramName);
    if (value == null) {
      return null;
    }
    Object[] values;
    if (!(value instanceof Object[])) {
      if (index==0 && value != null) {
        return value.toString();
      }
      return null;
    }
    values = (Object[]) value;
    if (index < values.length && values[index] != null) {
      return values[index].toString();
    }
    return null;
  }
  
  
  private static final class AttributeConditionEvaluator extends ConditionEvaluator {
    private final Predicate predicate;

    /**
     * Holds one acceptor per attribute, in the condition's order, and evaluate ORs their results.
     */
    private final List<BeanAcceptor> acceptors = new ArrayList<>();
    
    public AttributeConditionEvaluator(AttributeCondition condition, DomainModel domain, ImpliedOperator impliedOperator) throws DataException {
      super(condition, domain, impliedOperator);
      predicate = condition.getPredicate();
      boolean ignoreCase = condition.isIgnoreCase();
      for (String attrId : condition.getAttributes()) {
        String roleChain = null;
        // A prefixed id is split at its last dot, so "owner.address.city" becomes role chain
        // "owner.address" and attribute "city". A dot at index 0 is not treated as a prefix.
        int lastDotIndex = attrId.lastIndexOf('.');
        if (lastDotIndex>0) {
          roleChain = attrId.substring(0, lastDotIndex);
          attrId = attrId.substring(lastDotIndex+1);
        }

        // The attribute is looked up by its bare id in the whole domain, not relative to the class
        // the role chain ends at.
        AttributeModel attribute = domain.getAttributeModel(attrId);
        String fieldName = attribute.getPropertyName();
        Type type = attribute.getType();
        BeanAcceptor acceptor = null;
        // Ordering predicates take the attribute type, text predicates take the ignore-case flag,
        // and null or empty tests take only the field. Each NOT_ text predicate wraps its positive
        // acceptor in NegateBeanAcceptor.
        if (Predicate.EQUAL == predicate) {
          acceptor = new BeanAcceptor.Eq(fieldName, type, ignoreCase);
        } else if (Predicate.NOT_EQUAL == predicate) {
          acceptor = new BeanAcceptor.Neq(fieldName, type, ignoreCase);
        } else if (Predicate.LESS_THAN == predicate) {
          acceptor = new BeanAcceptor.Lt(fieldName, type);
        } else if (Predicate.LESS_OR_EQUAL == predicate) {
          acceptor = new BeanAcceptor.Lteq(fieldName, type);
        } else if (Predicate.GREATER_THAN == predicate) {
          acceptor = new BeanAcceptor.Gt(fieldName, type);
        } else if (Predicate.GREATER_OR_EQUAL == predicate) {
          acceptor = new BeanAcceptor.Gteq(fieldName, type);
        } else if (Predicate.BEGINS_WITH == predicate) {
          acceptor = new BeanAcceptor.BeginsWith(fieldName, ignoreCase);
        } else if (Predicate.NOT_BEGINS_WITH == predicate) {
          acceptor = new NegateBeanAcceptor(new BeanAcceptor.BeginsWith(fieldName, ignoreCase));
        } else if (Predicate.ENDS_WITH == predicate) {
          acceptor = new BeanAcceptor.EndsWith(fieldName, ignoreCase);
        } else if (Predicate.NOT_ENDS_WITH == predicate) {
          acceptor = new NegateBeanAcceptor(new BeanAcceptor.EndsWith(fieldName, ignoreCase));
        } else if (Predicate.CONTAINS == predicate) {
          acceptor = new BeanAcceptor.Contains(fieldName, ignoreCase);
        } else if (Predicate.NOT_CONTAINS == predicate) {
          acceptor = new NegateBeanAcceptor(new BeanAcceptor.Contains(fieldName, ignoreCase));
        } else if (Predicate.NULL == predicate) {
          acceptor = new BeanAcceptor.IsNull(fieldName);
        } else if (Predicate.NOT_NULL == predicate) {
          acceptor = new BeanAcceptor.IsNotNull(fieldName);
        } else if (Predicate.EMPTY == predicate) {
          acceptor = new BeanAcceptor.IsEmpty(fieldName);
        } else if (Predicate.NOT_EMPTY == predicate) {
          acceptor = new BeanAcceptor.IsNotEmpty(fieldName);
        } else {
          throw new DataException("Unsupported predicate: "+predicate);  
        }
        // Role ids are resolved in chain order, and the wrapper then applies the predicate to the
        // beans reached at the end of the chain instead of to the bean itself.
        if (roleChain!=null) {
          List<AssociationRoleModel> roles = new ArrayList<>();
          for (String roleId : Splitter.on('.').split(roleChain)) {
            roles.add(domain.getAssociationRoleModel(roleId));
          }
          acceptor = new ExternalBeanAcceptor(roleChain, roles, acceptor);
        }
        acceptors.add(acceptor);
      }
    }

    public Outcome evaluate(Object obj, QueryContext context, ClassBeanRepository repository, QuerySpace querySpace) throws DataException {
      // A null value, an empty array or an empty string in the context falls back to the
      // condition's own value, so a blank parameter acts as if it were not given.
      Object value = context.get(id);
      if (isNullOrEmptyArray(value) || "".equals(value)) {
        value = ((AttributeCondition)condition).getValue();  
      }
      // Unary predicates such as NULL need no value, so they skip this branch. The implied
      // operator takes precedence over the required flag. Otherwise an AND selector yields
      // ACCEPT_BEAN, which leaves the conjunction unaffected, and any other operator yields
      // IGNORE_CONDITION.
      if (isNullOrEmptyArray(value) && !predicate.unary) {
        if (ImpliedOperator.IF_NULL_TRUE == impliedOperator) {
          return Outcome.ACCEPT_BEAN;
        } else if (ImpliedOperator.IF_NULL_FALSE == impliedOperator) {
          return Outcome.DISCARD_BEAN;
        }
        else if (condition.isRequired()) {
          return Outcome.ABORT_EVALUATION;
        }        
        return (condition.getSelector().getBooleanOperator()==BooleanOperator.AND) ?
            Outcome.ACCEPT_BEAN : Outcome.IGNORE_CONDITION;
      }
      // Each acceptor receives the condition's own operator unchanged, except where a negating
      // wrapper swaps it.
      BooleanOperator booleanOperator = ((AttributeCondition)condition).getBooleanOperator();
      for (BeanAcceptor acceptor : acceptors) {
        if (acceptor.accept(obj, value, booleanOperator, querySpace)) {
          return Outcome.ACCEPT_BEAN;
        }
      }
      return Outcome.DISCARD_BEAN;
    }
  }

  /**
   * Matches beans by their own key. The class comes from the selector's data binding, and its key
   * attributes fix the order in which parameters are read.
   */
  private final static class KeyConditionEvaluator extends ConditionEvaluator {
    private final ClassModel classModel;
    private final List<AttributeModel> keyAttributes;
    private final Predicate predicate;

    public KeyConditionEvaluator(KeyCondition condition, DomainModel domain, ImpliedOperator impliedOperator) throws DataException {
      super(condition, domain, impliedOperator);
      String classId = condition.getSelector().getDataBinding();
      classModel = domain.getClassModel(classId);
      keyAttributes = classModel.getKeyAttributes();
      predicate = condition.getPredicate();
    }

    public Outcome evaluate(Object bean, QueryContext context, ClassBeanRepository repository, QuerySpace querySpace) throws DataException {
      Object[][] keyValues = new Object[keyAttributes.size()][];
      int valueCount = 0;
      int pos = 0;
      // Arrays are aligned by position: with key attributes a and b, a=[1,2] and b=["x","y"] give
      // candidate keys (1,"x") and (2,"y"). If any key attribute has no parameter, or the arrays
      // differ in length, the whole condition counts as having no value.
      for (AttributeModel attribute : keyAttributes) {
        // Parameters are named after the condition and the key attribute: condition "c1" with key
        // attribute "code" reads "c1.code", converted to an array of that attribute's Java type.
        String param = id+"."+attribute.getId();
        Object[] values = ValueConverter.asObjectArray(context.get(param), attribute.getJavaType());
        keyValues[pos++] = values;
        if (values==null || (pos > 1 && values.length != valueCount)) {
          valueCount = 0;
          break;
        }
        valueCount = values.length;
      }
      // This is the same no-value fallback as for attribute conditions.
      if (valueCount==0) {
        if (ImpliedOperator.IF_NULL_TRUE == impliedOperator) {
          return Outcome.ACCEPT_BEAN;
        } else if (ImpliedOperator.IF_NULL_FALSE == impliedOperator) {
          return Outcome.DISCARD_BEAN;
        }
        else if (condition.isRequired()) {
          return Outcome.ABORT_EVALUATION;
        }        
        return (condition.getSelector().getBooleanOperator()==BooleanOperator.AND) ?
            Outcome.ACCEPT_BEAN : Outcome.IGNORE_CONDITION;
      }
      // The bean's key is built once, then each candidate index is compared across all key
      // attributes. For example, a bean keyed (2,"y") matches candidate 1 in the aligned example,
      // so IN accepts it and any other predicate discards it.
      ClassKey key = ClassKey.of(classModel).setFrom(bean);
      for (int i=0; i<valueCount; i++) {
        boolean keyVerified = true;
        int keyIndex = 0;
        for (AttributeModel attribute : keyAttributes) {
          keyVerified = keyVerified & key.get(attribute).equals(keyValues[keyIndex++][i]);
        }
        if (keyVerified) {
          return Predicate.IN==predicate ? Outcome.ACCEPT_BEAN : Outcome.DISCARD_BEAN;
        }
      }
      // When no candidate matched, IN discards the bean and every other predicate accepts it.
      return Predicate.IN==predicate ? Outcome.DISCARD_BEAN : Outcome.ACCEPT_BEAN;
    }
  }

  
  /**
   * Role parameters identify source beans by key, where the source class is the source of the
   * first role in the chain. The bean under test passes when a matching source bean reaches it
   * through the chain.
   */
  private final static class RoleConditionEvaluator extends ConditionEvaluator {

    private final ClassModel sourceClassModel;
    private final List<AttributeModel> sourceKeyAttributes;
    private final List<AssociationRoleModel> roleChain;
    private final Predicate predicate;

    public RoleConditionEvaluator(AssociationRoleCondition condition, DomainModel domain, ImpliedOperator impliedOperator) throws DataException {
      super(condition, domain, impliedOperator);
      sourceClassModel = domain.getAssociationRoleModel(condition.getRoles().get(0)).getSourceClassModel();
      sourceKeyAttributes = sourceClassModel.getKeyAttributes();
      predicate = condition.getPredicate();
      roleChain = new ArrayList<AssociationRoleModel>();
      for (String roleId : condition.getRoles()) {
        roleChain.add(domain.getAssociationRoleModel(roleId));
      }
    }
    
    public Outcome evaluate(Object bean, QueryContext context, ClassBeanRepository repository, QuerySpace querySpace) throws DataException {
      Object[][] keyValues = new Object[sourceKeyAttributes.size()][];
      int valueCount = 0;
      int pos = 0;
      // Parameter reading and length checks follow the same scheme as the key evaluator, but use
      // the source class's key attributes.
      for (AttributeModel attribute : sourceKeyAttributes) {
        String param = id+"."+attribute.getId();
        Object[] values = ValueConverter.asObjectArray(context.get(param), attribute.getJavaType());
        keyValues[pos++] = values;
        if (values==null || (pos > 1 && values.length != valueCount)) {
          valueCount = 0;
          break;
        }
        valueCount = values.length;
      }
      if (valueCount==0) {
        if (ImpliedOperator.IF_NULL_TRUE == impliedOperator) {
          return Outcome.ACCEPT_BEAN;
        } else if (ImpliedOperator.IF_NULL_FALSE == impliedOperator) {
          return Outcome.DISCARD_BEAN;
        }
        else if (condition.isRequired()) {
          return Outcome.ABORT_EVALUATION;
        }        
        return (condition.getSelector().getBooleanOperator()==BooleanOperator.AND) ?
            Outcome.ACCEPT_BEAN : Outcome.IGNORE_CONDITION;
      }
      // Every row of the source table is scanned while synchronized on the table's lock. The cost
      // is the number of rows times valueCount times the number of key attributes, plus the
      // reachability walk for each key hit.
      ClassTable sourceTable = repository.getTable(sourceClassModel);
      synchronized (sourceTable.getLock()) {
        boolean found = false;
        ClassKey key = ClassKey.of(sourceClassModel);
        sourceLoop:
          for (Object sourceBean : sourceTable.getRows()) {
            key.setFrom(sourceBean);
            for (int i=0; i<valueCount; i++) {
              boolean keyVerified = true;
              int keyIndex = 0;
              for (AttributeModel attribute : sourceKeyAttributes) {
                keyVerified = keyVerified & key.get(attribute).equals(keyValues[keyIndex++][i]);
              }
              // Reachability is checked only after a key match, and the labelled break ends the
              // whole scan at the first source bean that both matches and reaches the bean.
              if (keyVerified && isReachable(sourceBean, bean, roleChain, 0)) {
                found = true;
                break sourceLoop;
              }
            }
          }
        // IN accepts when such a source bean exists, and any other predicate inverts the result.
        if (Predicate.IN==predicate) {
          return found ? Outcome.ACCEPT_BEAN : Outcome.DISCARD_BEAN;
        } else {
          return found ? Outcome.DISCARD_BEAN : Outcome.ACCEPT_BEAN;            
        }
      }
    }
  }
  
  /**
   * Reads the role's property on the source. At the last role it tests whether the target is
   * contained in, or equal to, the related value. At earlier roles it recurses into each related
   * bean and returns true on the first path that reaches the target. A null link ends that path
   * with false.
   */
  protected boolean isReachable(Object source, Object target, List<AssociationRoleModel> roleChain, int index) throws DataException {
    AssociationRoleModel role = roleChain.get(index);
    Object related = Beans.getProperty(source, role.getPropertyName());
    if (index==roleChain.size()-1) {
      if (related instanceof Collection<?>) {
        return ((Collection<?>)related).contains(target);
      } else if (related!=null) {
        return related.equals(target);
      } 
    } else {
      ++index;
      if (related instanceof Collection<?>) {
        for (Object sourceRow : (Collection<?>)related) {
          if (isReachable(sourceRow, target, roleChain, index)) {
            return true;
          }
        }
      } else if (related!=null) {
        return isReachable(related, target, roleChain, index);
      }
    }
    return false;
  }

  /**
   * Collects every bean found at the end of the role chain. A role with MULTIPLE max cardinality
   * must expose a Set property, because the value is cast to Set. Duplicates reached by different
   * paths collapse in the result set. A null link returns the immutable empty set, so callers must
   * not add to the result.
   */
  protected Set<Object> getReachableBeans(Object bean, List<AssociationRoleModel> roleChain, int index) throws DataException {
    AssociationRoleModel role = roleChain.get(index);
    if (Cardinality.MULTIPLE==role.getMaxCard()) {
      Set<?> targetBeans = (Set<?>)Beans.getProperty(bean, role.getPropertyName());
      if (targetBeans!=null) {
        if (index<roleChain.size()-1) {
          Set<Object> reachableBeans = new HashSet<>(10);
          for (Object targetBean : targetBeans) {
            reachableBeans.addAll(getReachableBeans(targetBean, roleChain, index+1));
          }
          return reachableBeans;
        }
        return new HashSet<>(targetBeans);
      }
    } else {
      Object targetBean = Beans.getProperty(bean, role.getPropertyName());
      if (targetBean!=null) {
        if (index<roleChain.size()-1) {
          return getReachableBeans(targetBean, roleChain, index+1);
        }
        Set<Object> targetBeans = new HashSet<>(1);
        targetBeans.add(targetBean);
        return targetBeans;
      }
    }
    return Collections.emptySet();
  }    

  /**
   * Only null and zero-length arrays count as missing, so an empty collection or an empty string
   * is still a value here.
   */
  private static boolean isNullOrEmptyArray(Object value) {
    if (value == null) {
      return true;
    } else if (value.getClass().isArray()) {
      if (Array.getLength(value) == 0) {
        return true;
      } 
      return false;
    } else {
      return false;
    }
  }
  
  /**
   * Accepts a bean when any bean reached through the role chain satisfies the wrapped acceptor.
   * The first such bean is registered in the QuerySpace under the role-chain text, and no later
   * beans are tested.
   */
  private class ExternalBeanAcceptor implements BeanAcceptor {
    private final String roleChain;
    private final List<AssociationRoleModel> roles;
    private final BeanAcceptor predicateAcceptor;

    public ExternalBeanAcceptor(String roleChain, List<AssociationRoleModel> roles, BeanAcceptor predicateAcceptor) {
      this.roleChain = roleChain;
      this.roles = roles;
      this.predicateAcceptor = predicateAcceptor;
    }
    
    @Override
    public boolean accept(Object bean, Object value, BooleanOperator booleanOperator, QuerySpace querySpace) throws DataException {
      for (Object targetBean : getReachableBeans(bean, roles, 0)) {
        if (predicateAcceptor.accept(targetBean, value, booleanOperator, querySpace)) {
          querySpace.registerReachableBean(roleChain, targetBean);
          return true;
        }
      }
      return false;
    }
  }
  
  /**
   * Inverts the wrapped acceptor's result. Before delegating, it swaps AND with OR, and any other
   * operator becomes AND. This matches De Morgan's law: not (all match) is the same as (some do
   * not match).
   */
  private class NegateBeanAcceptor implements BeanAcceptor {
    private BeanAcceptor beanAcceptor;

    public NegateBeanAcceptor(BeanAcceptor beanAcceptor) {
      this.beanAcceptor = beanAcceptor;
    }

    @Override
    public boolean accept(Object bean, Object value, BooleanOperator booleanOperator, QuerySpace querySpace) throws DataException {
      if (BooleanOperator.AND == booleanOperator) {
        booleanOperator = BooleanOperator.OR;  
      } else {
        booleanOperator = BooleanOperator.AND;
      }
      return !beanAcceptor.accept(bean, value, booleanOperator, querySpace);
    }
  }
}
