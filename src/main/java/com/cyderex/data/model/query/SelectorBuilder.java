package com.cyderex.data.model.query;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.cyderex.commons.base.Strings2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * This class provides a builder for the Selector.
 * A SelectorBuilder instance can be created through a static factory.
 * @see SelectorBuilder#from(String)
 */
public final class SelectorBuilder {
	
	private static final String KEY_CONDITION_TAG = "KeyCondition";
	private static final String ATTRIBUTES_CONDITION_TAG = "AttributesCondition";
	private static final String ASSOCIATION_CONDITION_TAG = "AssociationRoleCondition";
	private static final String EXPRESSION_CONDITION_TAG = "ExpressionCondition";
	/**
	 * XPath union of the four tag names, matching direct children of the selector element.
	 */
	private static final String CONDITIONS_XPATH = KEY_CONDITION_TAG+'|'+
		ATTRIBUTES_CONDITION_TAG+'|'+ASSOCIATION_CONDITION_TAG+'|'+EXPRESSION_CONDITION_TAG;

	/**
	 * This class provides a builder for a KeyCondition.
	 * A KeyConditionBuilder instance can be created through {@link SelectorBuilder#keyCondition(String)}
	 */
	public static final class KeyConditionBuilder extends ConditionBuilder {
		private Predicate predicate = Predicate.IN;

		KeyConditionBuilder(String conditionId, String name) {
			super(conditionId, name);
		}
		
		/**
		 * See {@link #predicate(Predicate)}
		 * @param predicate the name of the predicate
		 * @return this builder
		 */
		public KeyConditionBuilder predicate(String predicate) {
			// Delegates so that a name goes through the same checks as a Predicate value.
			return predicate(Predicate.get(predicate));
		}
		
		/**
		 * Sets the {@link Predicate} for this condition. If not this builder's method is invoked the default behaviour
		 * is the IN predicate. Only IN and NOT_IN are supported.
		 * @param predicate the value to be set
		 * @return this builder
		 */
		public KeyConditionBuilder predicate(Predicate predicate) {
			if (predicate == null)
				throw new IllegalArgumentException("Invalid null predicate for KeyCondition "+getNameAndId());
			// Only IN and NOT_IN pass, and every other predicate throws, also when it comes from
			// an XML KeyCondition.
			if (Predicate.IN != predicate && Predicate.NOT_IN != predicate)
				throw new IllegalArgumentException("Unsupported key condition predicate "+predicate+" for "+KEY_CONDITION_TAG+" "+getNameAndId());				
			this.predicate = predicate;
			return this;
		}
		
		@Override
		protected KeyCondition build(Selector selector) {
			return new UnmodifiableKeyCondition(id, name, predicate, required, concatSeparator, selector);
		}
	}
	
	/**
	 * This class provides a builder for an AttributeCondition.
	 * A AttributeConditionBuilder instance can be created through {@link SelectorBuilder#attributeCondition(String)}.
	 * 
	 */
	public static final class AttributeConditionBuilder extends ConditionBuilder {
		/**
		 * Null until attribute() is called, and building without it fails.
		 */
		private List<String> attributes;
		private Predicate predicate = Predicate.EQUAL;
		private boolean ignoreCase;
		private BooleanOperator booleanOperator = BooleanOperator.OR;
		private String value;
		private boolean aggregateCondition;
		/**
		 * On by default; from XML it is turned off only by autoEncrypt="false".
		 */
		private boolean autoEncrypt = true;
		
		AttributeConditionBuilder(String conditionId, String name) {
			super(conditionId, name);
		}
		
		/**
		 * Sets the attributes on which this condition is acting. Each given string may hold several
		 * space-separated attributes. Invoking it again replaces the previously specified attributes.
		 * At least one attribute must be specified.
		 * @param att the attributes
		 * @return this builder
		 */
		public AttributeConditionBuilder attribute(String... att) {
			// Rejects null, an empty array or a single blank string. With two or more entries,
			// null entries are skipped and blank ones are not checked.
			if (att == null || att.length == 0 || (att.length == 1 && Strings2.isBlank(att[0])))
				throw new IllegalArgumentException("At least one attribute must be specified for "+
					ATTRIBUTES_CONDITION_TAG+" "+getNameAndId());
			attributes = new ArrayList<String>();
			// Reset so that a replaced attribute list does not keep the aggregate flag of the
			// previous one.
			aggregateCondition = false;
			for (String attr: att) {
				if (attr != null) {
					// Splits on spaces and drops empty tokens. "sum(a) b" gives ["sum(a)", "b"]
					// and marks the condition aggregate, and "a  b" with two spaces gives
					// ["a", "b"].
					for (String token: Splitter.on(' ').omitEmptyStrings().split(attr)) {
						attributes.add(token);
						// an attribute containing a function call makes this an aggregate condition
						if (token.indexOf("(")!=-1)
							aggregateCondition=true;
					}
				}
			}
			attributes = Collections.unmodifiableList(attributes);
			return this;			
		}
		
		/**
		 * See {@link #predicate(Predicate)}
		 * @param predicate the name of the predicate
		 * @return this builder
		 */
		public AttributeConditionBuilder predicate(String predicate) {
			return predicate(Predicate.get(predicate));
		}
		
		/**
		 * Sets the {@link Predicate} for this condition. If not this builder's method is invoked the default behaviour
		 * is the EQUAL predicate.
		 * @param predicate the value to be set
		 * @return this builder
		 */
		public AttributeConditionBuilder predicate(Predicate predicate) {
			if (predicate == null)
				throw new IllegalArgumentException("Invalid null predicate for "+ATTRIBUTES_CONDITION_TAG+" "+getNameAndId());
			this.predicate = predicate;
			return this;
		}

		/**
		 * Sets if the string matching for this condition must be case insensitive or not
		 * @param ignoreCase true if case insensitive must be used for this condition, otherwise false
		 * @return this builder
		 */
		public AttributeConditionBuilder ignoreCase(boolean ignoreCase) {
			this.ignoreCase = ignoreCase;
			return this;
		}
		
		/**
		 * Sets the boolean operator for this condition. If not this builder's method is invoked the default
		 * behaviour is the OR operator.
		 * @param booleanOperator the boolean operator for this condition
		 * @return this builder
		 */
		public AttributeConditionBuilder booleanOperator(BooleanOperator booleanOperator) {
			this.booleanOperator = booleanOperator;
			return this;
		}

		/**
		 * Sets the value against which evaluate this condition applying the {@link Predicate} on it in order to get the condition result.
		 * There is a special syntax for the value in order to represent multiple value: the '|' character is used as separator.
		 * For example 'a|b' is transformed into an array of values ['a', 'b'].
		 * An empty value is treated as null.
		 * @param value the value to be set
		 * @return this builder
		 */
		public AttributeConditionBuilder value(String value) {
			// An empty string becomes null, so value("") is the same as never setting a value.
			// Splitting on '|' happens only when the condition is built.
			this.value = Strings2.defaultIfEmpty(value, null);
			return this;
		}
		
		/**
		 * Used for auto encryptable attributes. if it's true the value sent to the attributes must be in 
		 * plain text and is auto encrypted while querying.
		 * @param autoEncrypt the value to be set
		 * @return this builder
		 */
		public AttributeConditionBuilder autoEncrypt(boolean autoEncrypt) {
			this.autoEncrypt = autoEncrypt;
			return this;
		}
		
		@Override
		protected AttributeCondition build(Selector selector) {
			// Copied into a fresh list so each built condition holds its own snapshot. If
			// attribute() was never called this passes null, and the condition constructor throws.
			List<String> attributesCopy = attributes != null? Collections.unmodifiableList(new ArrayList<String>(attributes)): null;
			return new UnmodifiableAttributeCondition(id, name, predicate, required, concatSeparator, attributesCopy, ignoreCase, booleanOperator, value, autoEncrypt, aggregateCondition, selector);
		}
	}

	/**
	 * This class provides a builder for an AssociationRoleCondition.
	 * A AssociationRoleConditionBuilder instance can be created through {@link SelectorBuilder#associationRoleCondition(String)}.
	 * 
	 */
	public static final class AssociationRoleConditionBuilder extends ConditionBuilder {
		private Predicate predicate = Predicate.IN;
		private List<String> roles;		
		
		AssociationRoleConditionBuilder(String conditionId, String name) {
			super(conditionId, name);
		}
		
		/** 
		 * Sets the association roles of this condition. At least one role must be specified.
		 * Invoking it again replaces the previously specified roles.
		 * @param role the roles associated to this condition. It cannot be null or blank.
		 * @return this builder
		 */
		public AssociationRoleConditionBuilder role(String... role) {
			if (role == null || role.length == 0 || (role.length == 1 && Strings2.isBlank(role[0])))
				throw new IllegalArgumentException("At least one association-role must be specified for "+
					ASSOCIATION_CONDITION_TAG+" "+getNameAndId());
			// Roles are stored as given, one per array entry and not split. Splitting on '.'
			// happens only when reading XML.
			roles = new ArrayList<String>();
			for (String r: role)
				roles.add(r);
			roles = Collections.unmodifiableList(roles);
			return this;
		}
		
		/**
		 * See {@link #predicate(Predicate)}
		 * @param predicate the name of the predicate
		 * @return this builder
		 */
		public AssociationRoleConditionBuilder predicate(String predicate) {
			return predicate(Predicate.get(predicate));
		}
		
		/**
		 * Sets the {@link Predicate} for this condition. If not this builder's method is invoked the default behaviour
		 * is the IN predicate.
		 * @param predicate the value to be set
		 * @return this builder
		 */
		public AssociationRoleConditionBuilder predicate(Predicate predicate) {
			if (predicate == null)
				throw new IllegalArgumentException("Invalid null predicate for "+ASSOCIATION_CONDITION_TAG+" "+getNameAndId());
			this.predicate = predicate;
			return this;
		}
		
		@Override
		protected AssociationRoleCondition build(Selector selector) {
			// roles is null when role() was never called, and the condition constructor then
			// throws.
			return new UnmodifiableAssociationCondition(id, name, required, concatSeparator, roles, predicate, selector);
		}
	}
	
	/**
	 * This class provides a builder for an ExpressionCondition.
	 * A ExpressionConditionBuilder instance can be created through {@link SelectorBuilder#expressionCondition(String, String)}.
	 * 
	 */
	public static final class ExpressionConditionBuilder extends ConditionBuilder {
		private Expression expression;
		
		ExpressionConditionBuilder(String conditionId, String name) {
			super(conditionId, name);
		}
		
		/**
		 * Sets the com.cyderex.data.model.query.Expression associated to this condition.
		 * @param expression the value to be set
		 * @return this builder
		 */
		public ExpressionConditionBuilder expression(Expression expression) {
			this.expression = expression;
			return this;
		}
		
		@Override
		protected ExpressionCondition build(Selector selector) {
			// The expression is not checked here and may be null.
			return new UnmodifiableExpressionCondition(id, name, expression, required, selector);
		}
	}

	/**
	 * Static factory to create a builder.
	 * @param classId the value representing the data-binding on which a selector based on this builder is acting
	 * @return the new builder instance
	 */
	public static SelectorBuilder from(String classId) {
		return new SelectorBuilder(classId);
	}
	
	private final String classId;
	private EmptyPolicy emptyPolicy = EmptyPolicy.FILL;
	private BooleanOperator booleanOperator = BooleanOperator.AND;
	private String expression;
	/**
	 * The order here drives the generated expression and the order of conditions in the built
	 * selector.
	 */
	private List<ConditionBuilder> conditionBuilders = new ArrayList<ConditionBuilder>();
	/**
	 * A set, so adding an equal condition twice keeps only one; insertion order is kept.
	 */
	private Set<Condition> conditions = new LinkedHashSet<Condition>();
	
	private SelectorBuilder(String classId) {
		this.classId = classId;
	}
	
	/**
	 * Initialize this builder with a XML descriptor.
	 * @param descr the XML descriptor
	 * @return this builder
	 */
	public SelectorBuilder configure(Element descr) {
		booleanOperator(BooleanOperator.get(descr.attributeValue("booleanOperator")));
		emptyPolicy(EmptyPolicy.get(descr.attributeValue("defaultPolicy")));
		expression(descr.attributeValue("expression"));
		// The XPath keeps only children with one of the four condition tags, so other children are
		// ignored rather than reaching the exception in condition().
		for (Object o: descr.selectNodes(CONDITIONS_XPATH)) {			
			condition((Element) o);
		}
		return this;
	}
	
	/**
	 * Sets the emptyPolicy to use while building this builder. If it's not specified the default behaviour is 
	 * based on the {@link EmptyPolicy#FILL} enum value.
	 * @param emptyPolicy the value to be set
	 * @return this builder
	 */
	public SelectorBuilder emptyPolicy(EmptyPolicy emptyPolicy) {
		this.emptyPolicy = emptyPolicy;
		return this;
	}
	
	/**
	 * Sets the booleanOperator to use while building this builder. If it's not specified the default behaviour is 
	 * based on the {@link BooleanOperator#AND} enum value.
	 * @param booleanOperator the value to be set
	 * @return this builder
	 */	
	public SelectorBuilder booleanOperator(BooleanOperator booleanOperator) {
		this.booleanOperator = booleanOperator;
		return this;
	}
	
	/**
	 * Sets the expression to use while building this builder. If it's not specified {@link #getExpression()}
	 * generates one from the specified conditions as: (condition1 booleanOperator condition2 booleanOperator conditionN).
	 * If you specify this attribute it must respect the syntax expected by 
	 * the {@link com.cyderex.data.model.query.Selector#getExpression()} method.
	 * @param expression the value to be set
	 * @return this builder
	 */
	public SelectorBuilder expression(String expression) {
		this.expression = expression;
		return this;
	}
	
	/**
	 * Gets the expression associated to the selector this builder is generating. If it is blank and not
	 * specified explicitely by means of {@link #expression(String)} a default expression based on the
	 * conditions added to this builder is generated and returned.
	 * @return the expression of the selector this builder is building. The return value can be null
	 * if none is specified and no conditions are added to this builder for building the selector's one.
	 */
	public String getExpression() {
		// A blank explicit expression counts as unset and falls through to the generated one.
		if (!Strings2.isBlank(expression))
			return expression;
		if (conditionBuilders.isEmpty())
			return null;
		List<String> condIds = new ArrayList<String>();
		for (ConditionBuilder conditionBuilder: conditionBuilders)
			condIds.add(conditionBuilder.id);
		// Only ids of builder-created conditions are joined, and directly added conditions never
		// appear. For ids c1, c2, c3 and an operator whose text is OP, the result is "(c1 OP c2 OP
		// c3)", and a single builder gives "(c1)".
		return new StringBuilder().append('(').append(Joiner.on(" "+booleanOperator.operator+" ").join(condIds)).append(')').toString();
	}
	
	/**
	 * Adds a new KeyConditionBuilder to this builder. The condition id is also used as name.
	 * @param conditionId a identifier associated to this condition
	 * @return this new KeyConditionBuilder
	 */
	public KeyConditionBuilder keyCondition(String conditionId){
		return keyCondition(conditionId,conditionId);
	}
	
	/**
	 * Adds a new KeyConditionBuilder to this builder.
	 * @param conditionId a identifier associated to this condition
	 * @param name a name associated to this condition
	 * @return this new KeyConditionBuilder
	 */
	public KeyConditionBuilder keyCondition(String conditionId, String name) {
		KeyConditionBuilder keyCond = new KeyConditionBuilder(conditionId, name);
		// The builder is stored rather than a condition, so settings made later on the returned
		// builder are still used by build().
		conditionBuilders.add(keyCond);
		return keyCond;
	}
	
	/**
	 * Adds a new AttributeConditionBuilder to this builder. The condition id is also used as name.
	 * @param conditionId a identifier associated to this condition
	 * @return this new AttributeConditionBuilder
	 */
	public AttributeConditionBuilder attributeCondition(String conditionId) {
		return attributeCondition(conditionId,conditionId);
	}

	/**
	 * Adds a new AttributeConditionBuilder to this builder. 
	 * @param conditionId a identifier associated to this condition
	 * @param name a name associated to this condition
	 * @return this new AttributeConditionBuilder
	 */
	public AttributeConditionBuilder attributeCondition(String conditionId, String name) {
		AttributeConditionBuilder attrCond = new AttributeConditionBuilder(conditionId, name);
		conditionBuilders.add(attrCond);
		return attrCond;
	}
	
	/**
	 * Adds a new AssociationRoleConditionBuilder to this builder. The condition id is also used as name.
	 * @param conditionId a identifier associated to this condition
	 * @return this new AssociationRoleConditionBuilder
	 */
	public AssociationRoleConditionBuilder associationRoleCondition(String conditionId) {
		return associationRoleCondition(conditionId,conditionId);
	}
	
	/**
	 * Adds a new AssociationRoleConditionBuilder to this builder.
	 * @param conditionId a identifier associated to this condition
	 * @param name a name associated to this condition
	 * @return this new AssociationRoleConditionBuilder
	 */
	public AssociationRoleConditionBuilder associationRoleCondition(String conditionId, String name) {
		AssociationRoleConditionBuilder associationCond = new AssociationRoleConditionBuilder(conditionId, name);
		conditionBuilders.add(associationCond);
		return associationCond;
	}
	
	/**
	 * Adds a new ExpressionConditionBuilder to this builder.
	 * @param conditionId a identifier associated to this condition
	 * @param name a name associated to this condition
	 * @return this new ExpressionConditionBuilder
	 */
	public ExpressionConditionBuilder expressionCondition(String conditionId, String name) {
		ExpressionConditionBuilder exprCond = new ExpressionConditionBuilder(conditionId, name);
		conditionBuilders.add(exprCond);
		return exprCond;
	}
		
	/**
	 * Adds a new ConditionBuilder to this builder. 
	 * @param descr the XML descriptor of the condition
	 * @return this new ConditionBuilder
	 */
	public ConditionBuilder condition(Element descr) {
		String tagName = descr.getName();
		// In XML, required is true only when the attribute is exactly "true", so a missing
		// attribute means false, while the programmatic default is true.
		boolean required = "true".equals(descr.attributeValue("required"));
		if (KEY_CONDITION_TAG.equals(tagName)) {
			return keyCondition(descr.attributeValue("id"), descr.attributeValue("name"))
				.predicate(Predicate.get(descr.attributeValue("predicate")))
				.concatSeparator(descr.attributeValue("concatSeparator"))
				.required(required);
		}
		if (ATTRIBUTES_CONDITION_TAG.equals(tagName)) {
			// Encryption stays on unless the attribute is exactly "false", matching the builder
			// default.
			boolean autoEncrypt = !"false".equals(descr.attributeValue("autoEncrypt"));
			// A missing or empty booleanOperator attribute falls back to "or", matching the
			// builder default of OR.
			BooleanOperator booleanOp = BooleanOperator.get(Strings2.defaultIfEmpty(descr.attributeValue("booleanOperator"), "or"));
			return attributeCondition(descr.attributeValue("id"), descr.attributeValue("name"))
				.attribute(descr.attributeValue("attributes"))
				.predicate(Predicate.get(descr.attributeValue("predicate")))
				.ignoreCase("true".equals(descr.attributeValue("ignoreCase")))
				.booleanOperator(booleanOp)
				.value(descr.attributeValue("value"))
				.autoEncrypt(autoEncrypt)
				.required(required);
		}
		if (ASSOCIATION_CONDITION_TAG.equals(tagName)) {
			// The role attribute is split on '.', so "a.b" gives roles ["a", "b"]. When the
			// attribute is missing, valueOf yields "", which splits into one empty string, and
			// role() rejects that as blank.
			Iterable<String> roleIterable = Splitter.on('.').split(descr.valueOf("@role"));
			return associationRoleCondition(descr.attributeValue("id"), descr.attributeValue("name"))
				.predicate(Predicate.get(Strings2.defaultIfEmpty(descr.attributeValue("predicate"), Predicate.IN.value)))
				.role(Iterables.toArray(roleIterable, String.class))
				.concatSeparator(descr.attributeValue("concatSeparator"))
				.required(required);
		}
		if (EXPRESSION_CONDITION_TAG.equals(tagName)) {
			Expression expression = Expression.of(descr.attributeValue("expression"));
			return expressionCondition(descr.attributeValue("id"), descr.attributeValue("name"))
				.expression(expression)
				.required(required);
		}
		throw new IllegalArgumentException("Unrecognized condition type '"+descr.getName()+"'");
	}
	
	/**
	 * Directly adds a condition to the Selector this builder is building.
	 * The condition will be reported into the conditions list of the built Selector.
	 * @param condition the value to be added
	 * @return this builder
	 */
	public SelectorBuilder addCondition(Condition condition) {
		conditions.add(condition);
		return this;
	}

	/**
	 * Creates the immutable instance of the Selector.
	 * @return a new instance of the Selector, or null if no conditions were specified
	 */
	public Selector build() {
		// Null only when neither builders nor direct conditions were added.
		if (conditionBuilders.isEmpty() && conditions.isEmpty())
			return null;
		// Passes the raw expression field, not getExpression(), so the built selector's expression
		// is null or blank unless one was set explicitly. Each call builds every condition again,
		// so two selectors never share conditions made from builders, but they do share directly
		// added ones.
		return new UnmodifiableSelector(classId, emptyPolicy, booleanOperator, expression, conditionBuilders, conditions);
	}
	
	private static abstract class ConditionBuilder {
		protected static final String DEFAULT_CONCAT_SEP = "_$$_";
		protected final String id;
		protected final String name;
		protected boolean required = true;
		protected String concatSeparator = DEFAULT_CONCAT_SEP;
		
		ConditionBuilder(String conditionId, String name) {
			this.id = conditionId;
			this.name = name;
		}
		
		/**
		 * Sets if this condition is required. If not specified the default behaviour is true.
		 * @param required as specified above
		 * @return this builder
		 */
		public <T extends ConditionBuilder> ConditionBuilder required(boolean required) {
			this.required = required;
			return this;
		}
		
		/**
		 * Sets a separator string used to concatenate values 
		 * associated with this condition. If not specified 
		 * the default behaviour is '_$$_'
		 * @return this builder
		 */
		public <T extends ConditionBuilder> ConditionBuilder concatSeparator(String concatSeparator) {
			// A null or empty separator falls back to DEFAULT_CONCAT_SEP, so the separator can
			// never be cleared.
			this.concatSeparator = Strings2.defaultIfEmpty(concatSeparator, DEFAULT_CONCAT_SEP);
			return this;
		}
				
		protected <T extends Condition> Condition build(Selector selector) {
			return null;
		}
		
		/**
		 * Used in error messages. Name "byCity" with id "c1" gives "byCity[c1]", and a null name
		 * gives just the id.
		 */
		String getNameAndId() {
			if (name == null)
				return id;
			return name+"["+id+"]";
		}
	}
	
	private static class UnmodifiableSelector implements Selector {
		private final String classId;
		private final EmptyPolicy emptyPolicy;
		private final BooleanOperator booleanOperator;
		private final String expression;
		private final List<Condition> conditions;
		
		private UnmodifiableSelector(String classId, EmptyPolicy emptyPolicy, BooleanOperator booleanOperator, String expression, List<ConditionBuilder> conditionBuilders, Set<Condition> conditions) {			
			this.classId = classId;
			this.emptyPolicy = emptyPolicy;
			this.booleanOperator = booleanOperator;
			this.expression = expression;
			List<Condition> tempConditions = new ArrayList<Condition>();
			// Every stored builder is built here, so settings applied through a returned builder
			// after it was created still reach the selector. classId, emptyPolicy, booleanOperator
			// and expression are assigned before this loop, so a condition reading them through
			// the selector during build sees them, while getConditions() is still null at that
			// point.
			for (ConditionBuilder conditionBuilder: conditionBuilders) {
				try {
					tempConditions.add(conditionBuilder.build(this));
				} catch (Throwable t) {
					throw new IllegalArgumentException("Cannot create selector-condition "+conditionBuilder.id, t);
				}
			}
			// Directly added conditions always follow the built ones, in insertion order, whatever
			// order the calls were made in.
			tempConditions.addAll(conditions);
			this.conditions = Collections.unmodifiableList(tempConditions);
		}

		@Override
		public String getDataBinding() {
			return classId;
		}

		@Override
		public EmptyPolicy getEmptyPolicy() {
			return emptyPolicy;
		}

		@Override
		public BooleanOperator getBooleanOperator() {
			return booleanOperator;
		}
		
		@Override
		public String getExpression() {
			return expression;
		}
		
		@Override
		public List<Condition> getConditions() {
			return conditions;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer("SELECTOR {");
			sb.append("class:").append(classId)
				.append(", emptyPolicy:").append(emptyPolicy)
				.append(", booleanOperator:").append(booleanOperator)
				.append(", CONDITIONS [");
			for (Iterator<Condition> iterator = conditions.iterator(); iterator.hasNext();) {
				sb.append("\n    ").append(iterator.next());
				if (iterator.hasNext())
					sb.append(',');
			}
			// An empty list closes on the same line; otherwise each condition sits on its own
			// indented line.
			if (conditions.isEmpty())
				sb.append("]}");
			else
				sb.append("  \n]\n}");
			return sb.toString();
		}
	}
	
	private static class UnmodifiableKeyCondition implements KeyCondition {
		private final String id;
		private final String name;
		private final Predicate predicate;
		private final boolean required;
		private final String concatSeparator;
		private final Selector selector;
		
		private UnmodifiableKeyCondition(String id,String name, Predicate predicate, boolean required, String concatSeparator, Selector selector) {
			this.id = id;
			this.name=name;
			this.predicate = predicate;
			this.required = required;
			this.concatSeparator = concatSeparator;
			this.selector = selector;
		}

		@Override
		public String getId() {
			return id;
		}
		
		@Override
		public String getName() {
			return name;
		}

		@Override
		public Selector getSelector() {
			return selector;
		}

		@Override
		public boolean isRequired() {
			return required;
		}
		
		@Override
		public String getConcatSeparator() {
			return concatSeparator;
		}
		
		@Override
		public boolean isAggregateCondition() {
			return false;
		}

		@Override
		public Predicate getPredicate() {
			return predicate;
		}

		@Override
		public String toString() {
			return new StringBuilder("KEY_CONDITION{")
				.append("name:").append(getName())
				.append(", id:").append(getId())
				.append(", required:").append(isRequired())
				.append(", concatSep:").append(getConcatSeparator())
				.toString();
		}
	}
	
	private static class UnmodifiableAttributeCondition implements AttributeCondition {
		private final String id;
		private final String name;
		private final Predicate predicate;
		private final boolean required;
		private final String concatSeparator;
		private final List<String> attributes;
		private final boolean ignoreCase;
		private final BooleanOperator booleanOperator;
		private final Object value;
		private final boolean autoEncrypt;
		private final boolean aggregateCondition;
		private final Selector selector;

		private UnmodifiableAttributeCondition(String id, String name, Predicate predicate, boolean required, String concatSeparator, List<String> attributes, boolean ignoreCase, BooleanOperator booleanOperator, String value, boolean autoEncrypt, boolean aggregateCondition, Selector selector) {
			// Rejects a null or empty attribute list before any field is assigned.
			if (attributes != null && !attributes.isEmpty()) {
				this.id = id;
				this.name=name;
				this.predicate = predicate;
				this.required = required;
				this.concatSeparator = concatSeparator;
				this.attributes = attributes;
				this.ignoreCase = ignoreCase;
				this.booleanOperator = booleanOperator;
				// a value containing '|' is split into an array of values
				this.value = (value!=null && value.indexOf('|')>-1)? Iterators.toArray(Splitter.on('|').split(value).iterator(), Object.class): value;
				this.autoEncrypt = autoEncrypt;
				this.aggregateCondition = aggregateCondition;
				this.selector = selector;
			}
			else throw new IllegalArgumentException("Attribute(s) not specified for attribute acondition");
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}
		
		@Override
		public Selector getSelector() {
			return selector;
		}

		@Override
		public boolean isRequired() {
			return required;
		}
		
		@Override
		public String getConcatSeparator() {
			return concatSeparator;
		}
		
		@Override
		public List<String> getAttributes() {
			return attributes;
		}

		@Override
		public Predicate getPredicate() {
			return predicate;
		}

		@Override
		public boolean isIgnoreCase() {
			return ignoreCase;
		}

		@Override
		public BooleanOperator getBooleanOperator() {
			return booleanOperator;
		}

		@Override
		public Object getValue() {
			return value;
		}

		@Override
		public boolean isAutoEncrypt() {
			return autoEncrypt;
		}
		
		@Override
		public boolean isAggregateCondition() {
			return aggregateCondition;
		}

		@Override
		public String toString() {
			return new StringBuilder("ATTRIBUTE_CONDITION{")
				.append("name:").append(getName())
				.append(", id:").append(getId())
				.append(", atts:").append(attributes)
				.append(", predicate:").append(predicate)
				.append('(').append(ignoreCase? "ignore-case": "case-sensitive").append(')')
				.append(", booleanOperator:").append(booleanOperator)
				.append(", value:").append(value)
				.append(", autoEncrypt:").append(autoEncrypt)
				.append(", required:").append(isRequired())
				.toString();
		}
	}
	
	private static class UnmodifiableAssociationCondition implements AssociationRoleCondition {
		private final String id;
		private final String name;
		private final boolean required;
		private final String concatSeparator;
		private final List<String> roles;
		private final Predicate predicate;
		private final Selector selector;
		
		private UnmodifiableAssociationCondition(String id, String name, boolean required, String concatSeparator, List<String> roles, Predicate predicate, Selector selector) {
			if (roles != null && !roles.isEmpty()) {
				this.id = id;
				this.name=name;
				this.required = required;
				this.concatSeparator = concatSeparator;
				this.roles = roles;
				this.predicate = predicate;
				this.selector = selector;
			}
			else throw new IllegalArgumentException("Role not specified for association-role acondition");
		}
		
		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Selector getSelector() {
			return selector;
		}

		@Override
		public boolean isRequired() {
			return required;
		}
		
		@Override
		public String getConcatSeparator() {
			return concatSeparator;
		}
		
		@Override
		public boolean isAggregateCondition() {
			return false;
		}

		@Override
		public List<String> getRoles() {
			return roles;
		}

		@Override
		public Predicate getPredicate() {
			return predicate;
		}

		@Override
		public String toString() {
			return new StringBuilder("ASSOCIATION_CONDITION{")
				.append("name:").append(getName())
				.append(", id:").append(getId())
				.append(", roles:").append(roles)
				.append(", predicate:").append(predicate)
				.append(", required:").append(isRequired())
				.toString();
		}

	}
	
	private static class UnmodifiableExpressionCondition implements ExpressionCondition {
		private final String id;
		private final String name;
		private final Expression expression;
		private final boolean required;
		private final Selector selector;
		
		private UnmodifiableExpressionCondition(String id, String name, Expression expression, boolean required, Selector selector) {
			this.id = id;
			this.name = name;
			this.expression = expression;
			this.required = required;
			this.selector = selector;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Selector getSelector() {
			return selector;
		}

		@Override
		public boolean isRequired() {
			return required;
		}
		
		@Override
		public String getConcatSeparator() {
			// Expression conditions carry no concat separator.
			return null;
		}
		
		@Override
		public boolean isAggregateCondition() {
			return false;
		}
		
		@Override
		public Expression getExpression() {
			return expression;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("EXPRESSION_CONDITION{")
				.append("name:").append(getName())
				.append(", id:").append(getId())
				.append(", required:").append(isRequired())
				.append(", cond: ").append(getExpression()).append(' ');			
			return sb.toString();
		}
		
	}
}
