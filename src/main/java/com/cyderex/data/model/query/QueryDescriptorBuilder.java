/*
 * Writes a query descriptor as a dom4j element tree whose query attributes, Select text and
 * Selector element use the names QueryBuilder.configure reads. Callers set the target class,
 * flags, selected attributes, sort attributes and maxResults on the outer builder, and add
 * conditions through the nested SelectorDescriptorBuilder, either by hand or by parsing an
 * existing Selector element. build() creates a new document and writes the attributes first, then
 * the Select text, the sort descriptors and finally the Selector element, leaving out distinct,
 * selectKey and maxResults when they keep their defaults. Each condition kind has its own builder
 * subclass that writes one child element of the Selector.
 */
package com.cyderex.data.model.query;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.cyderex.commons.base.Strings2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public final class QueryDescriptorBuilder {
  
  private static final String KEY_CONDITION_TAG = "KeyCondition";
  private static final String ATTRIBUTES_CONDITION_TAG = "AttributesCondition";
  private static final String ASSOCIATION_CONDITION_TAG = "AssociationRoleCondition";
  private static final String ATTRIBUTES_RESTRICTION_CONDITION_TAG = "AttributesRestrictionCondition";
  private static final String USER_ASSOCIATION_RESTRICTION_CONDITION_TAG = "UserAssociationRoleRestrictionCondition";
  /**
   * An XPath union of the five accepted condition tags, used by
   * SelectorDescriptorBuilder.configure to pick those child elements from a Selector.
   */
  private static final String CONDITIONS_XPATH = 
      KEY_CONDITION_TAG + '|' + ATTRIBUTES_CONDITION_TAG + '|' 
        + ASSOCIATION_CONDITION_TAG + '|' + ATTRIBUTES_RESTRICTION_CONDITION_TAG
        + '|' + USER_ASSOCIATION_RESTRICTION_CONDITION_TAG;
  private String classId;
  private boolean distinct;
  private boolean selectKey = true;
  private Set<String> selectedAttributes;
  private SelectorDescriptorBuilder selector;
  private Set<SortAttribute> sortAttributes;
  /**
   * Held as text so any object can be passed; null and "-1" both mean no limit and are not
   * written.
   */
  private String maxResults = null;

  
  /**
   * Creates a new query builder targeted on the {@code classId} domain class.
   * @param classId a domain class identifier
   * @return a new query builder targeted on the {@code classId} domain class
   * @throws IllegalArgumentException if {@code classId} is null, empty or 
   * contains only white space characters
   */
  public static QueryDescriptorBuilder from(String classId) {
    if (Strings2.isBlank(classId)) {
      throw new IllegalArgumentException(
          "Invalid blank domain-class identifier");
    }
    return new QueryDescriptorBuilder(classId);
  }
  
  private QueryDescriptorBuilder(String classId) {
    this.classId = classId;
  }
  
  public QueryDescriptorBuilder distinct(boolean distinct) {
    this.distinct = distinct;
    return this;
  }
  
  public QueryDescriptorBuilder selectKey(boolean selectKey) {
    this.selectKey = selectKey;
    return this;
  }
  
  /**
   * Converts to an array and reuses the varargs form, so a null collection, an empty one or a
   * single blank entry is a no-op.
   */
  public QueryDescriptorBuilder select(Collection<String> attributes) {
    if (attributes == null) {
      return this;
    }
    return select(attributes.toArray(new String[0]));
  }
  
  public QueryDescriptorBuilder select(String... attr) {
    if (attr == null 
        || attr.length == 0 || attr.length == 1 && Strings2.isBlank(attr[0])) {
      return this;
    }
    if (selectedAttributes == null) {
      selectedAttributes = new LinkedHashSet<String>();
    }
    for (String attribute : attr) {
      if (!Strings2.isBlank(attribute)) {
        selectedAttributes.add(attribute);
      }
    }
    return this;
  }
  
  /**
   * Replaces the current selector with one parsed from the element, so conditions added to the
   * earlier selector builder are not kept.
   */
  public QueryDescriptorBuilder selector(Element descr) {
    if (descr != null) {
      this.selector = new SelectorDescriptorBuilder();
      this.selector.configure(descr);
    }
    return this;
  }
  
  public SelectorDescriptorBuilder selector() {
    if (selector == null) {
      this.selector = new SelectorDescriptorBuilder();
    }
    return selector;
  }
  
  public QueryDescriptorBuilder sort(String attr, String order) {
    return sort(attr, order, false);
  }
  
  /**
   * A null attribute is ignored; the order text is resolved through Order.get at once rather than
   * at build().
   */
  public QueryDescriptorBuilder sort(String attr, String order, boolean ignoreCase) {
    if (attr == null) {
      return this;
    }
    if (sortAttributes == null) {
      sortAttributes = new LinkedHashSet<SortAttribute>();
    }
    sortAttributes.add(new SortAttribute(attr, Order.get(order), ignoreCase));
    return this;
  }
  
  public QueryDescriptorBuilder maxResults(Object maxResults) {
    // Example: maxResults(50) stores "50"; maxResults(-1) stores "-1", which build() then omits,
    // as it does null.
    this.maxResults = maxResults != null ? maxResults.toString() : null;
    return this;
  }
    
  
  public Element build() {
    return build("Query");
  }
  
  public Element build(String tagName) {
    // Each call starts a new document, so the returned element is that document's root and
    // repeated calls give independent trees.
    Document doc = DocumentFactory.getInstance().createDocument();
    Element query = doc.addElement(tagName);
    query.addAttribute("dataBinding", classId);
    if (distinct) {
      query.addAttribute("distinct", "true");
    }
    if (!selectKey) {
      query.addAttribute("selectKey", "false");
    }
    // Skips blank text and the "-1" value that QueryBuilder uses for no limit.
    if (!Strings2.isBlank(maxResults) && !"-1".equals(maxResults)) {
      query.addAttribute("maxResults", maxResults);
    }
    if (selectedAttributes != null && !selectedAttributes.isEmpty()) {
      // Joined with '|', the separator configure() splits on; name and code become "name|code".
      query.addElement("Select").setText(Joiner.on("|").join(selectedAttributes));
    }
    if (sortAttributes != null && !sortAttributes.isEmpty()) {
      for (SortAttribute sortAttribute: sortAttributes) {
        // SortAttribute writes its own part of the descriptor under the query element.
        sortAttribute.appendDescr(query);
      }
    }
    if (selector != null) {
      // Writes nothing if the selector has no conditions.
      selector.build(query);
    }
    return query;
  }
  
  /**
   * Collects a selector's operator, policy, optional expression and an ordered list of condition
   * builders, and writes them as a Selector element. Its constructor is private, so instances come
   * only from the outer builder's selector methods.
   */
  public final static class SelectorDescriptorBuilder {
    
    private String emptyPolicy = null;
    private String booleanOperator = null;
    private String expression;
    private List<ConditionDescriptorBuilder> conditionBuilders = new ArrayList<ConditionDescriptorBuilder>();

    private SelectorDescriptorBuilder() {
      // Does nothing
    }
    
    /**
     * Reads booleanOperator, defaultPolicy and expression, then adds one condition per matching
     * child; these are appended to any conditions already present rather than replacing them.
     */
    public SelectorDescriptorBuilder configure(Element descr) {
      booleanOperator(Strings2.defaultIfEmpty(descr.attributeValue("booleanOperator"), null));
      emptyPolicy(Strings2.defaultIfEmpty(descr.attributeValue("defaultPolicy"), null));
      expression(descr.attributeValue("expression"));
      for (Iterator<?> iter = descr.selectNodes(CONDITIONS_XPATH).iterator(); iter.hasNext();) {
        condition((Element) iter.next());
      }
      return this;
    }
    
    
    public SelectorDescriptorBuilder emptyPolicy(String emptyPolicy) {
      this.emptyPolicy = emptyPolicy;
      return this;
    }
    
    public SelectorDescriptorBuilder booleanOperator(String booleanOperator) {
      this.booleanOperator = booleanOperator;
      return this;
    }
    
    public SelectorDescriptorBuilder expression(String expression) {
      this.expression = expression;
      return this;
    }
    
    /**
     * A non-blank expression wins; otherwise the condition ids are joined with the operator and
     * wrapped in parentheses. Example: ids c1 and c2 with booleanOperator "OR" give "(c1 OR c2)";
     * with no operator set, the text of BooleanOperator.AND is used. Returns null when there is
     * neither an expression nor any condition.
     */
    public String getExpression() {
      if (!Strings2.isBlank(this.expression)) {
        return this.expression;
      } 
      if (this.conditionBuilders.isEmpty()) {
        return null;
      }
      
      List<String> condIds = new ArrayList<String>();
      for (ConditionDescriptorBuilder conditionBuilder : this.conditionBuilders) {
        condIds.add(conditionBuilder.id);
      }
      return "(" + Joiner.on(' ' + Strings2.defaultIfEmpty(booleanOperator, BooleanOperator.AND.operator) + ' ')
          .join(condIds) + ")";
    }
    
    /**
     * The condition is added to the list before it is returned, so setter calls made on it later
     * still take effect in build().
     */
    public KeyConditionDescriptorBuilder keyCondition(String id, String name) {
      KeyConditionDescriptorBuilder keyCond = new KeyConditionDescriptorBuilder(id, name);
      this.conditionBuilders.add(keyCond);
      return keyCond;
    }
          
    public AttributeConditionDescriptorBuilder attributeCondition(String id, String name) {
      AttributeConditionDescriptorBuilder attrCond = new AttributeConditionDescriptorBuilder(id, name);
      this.conditionBuilders.add(attrCond);
      return attrCond;
    }

    public AssociationConditionDescriptorBuilder associationCondition(String id, String name) {
      AssociationConditionDescriptorBuilder associationCond = new AssociationConditionDescriptorBuilder(id, name);
      this.conditionBuilders.add(associationCond);
      return associationCond;
    }
    
    /**
     * Dispatches on the tag name. concatSeparator and required return the base type, so they come
     * last in each chain, after which the subclass setters are no longer reachable.
     */
    public ConditionDescriptorBuilder condition(Element descr) {
      String tagName = descr.getName();
      if (KEY_CONDITION_TAG.equals(tagName)) {
        // A KeyCondition without a predicate attribute fails here, since the key builder's
        // predicate() rejects null.
        return keyCondition(descr.attributeValue("id"), descr.attributeValue("name"))
          .predicate(descr.attributeValue("predicate"))
          .concatSeparator(descr.attributeValue("concatSeparator"))
          .required(isRequiredCondition(descr));
        
      } else if (ATTRIBUTES_CONDITION_TAG.equals(tagName)) {
        // autoEncrypt stays on unless the attribute is exactly "false".
        boolean autoEncrypt = !"false".equals(descr.attributeValue("autoEncrypt"));
        return attributeCondition(descr.attributeValue("id"), descr.attributeValue("name"))
          .attribute(descr.attributeValue("attributes"))
          .predicate(descr.attributeValue("predicate"))
          .ignoreCase("true".equals(descr.attributeValue("ignoreCase")))
          .booleanOperator(Strings2.defaultIfEmpty(descr.attributeValue("booleanOperator"), null))
          .value(descr.attributeValue("value"))
          .autoEncrypt(autoEncrypt)
          .required(isRequiredCondition(descr));
          
      } else if (ASSOCIATION_CONDITION_TAG.equals(tagName)) {
        // The role path is split on dots, so "owner.company" gives owner and company; a missing
        // role attribute yields a single blank entry, which role() rejects.
        Iterable<String> roleIterable = Splitter.on('.').split(descr.valueOf("@role"));
        return associationCondition(descr.attributeValue("id"), descr.attributeValue("name"))
          .predicate(descr.attributeValue("predicate"))
          .role(Iterables.toArray(roleIterable, String.class))
          .concatSeparator(descr.attributeValue("concatSeparator"))
          .required(isRequiredCondition(descr));
          
      }else if (ATTRIBUTES_RESTRICTION_CONDITION_TAG.equals(tagName)) {
          // Parsed with the same builder as AttributesCondition, so build() writes it back under
          // the AttributesCondition tag.
          boolean autoEncrypt = !"false".equals(descr.attributeValue("autoEncrypt"));
          return attributeCondition(descr.attributeValue("id"), descr.attributeValue("name"))
            .attribute(descr.attributeValue("attributes"))
            .predicate(descr.attributeValue("predicate"))
            .ignoreCase("true".equals(descr.attributeValue("ignoreCase")))
            .booleanOperator(Strings2.defaultIfEmpty(descr.attributeValue("booleanOperator"), null))
            .value(descr.attributeValue("value"))
            .autoEncrypt(autoEncrypt)
            .required(isRequiredCondition(descr));
            
      } else if (USER_ASSOCIATION_RESTRICTION_CONDITION_TAG.equals(tagName)) {
          // Handled like AssociationRoleCondition and written back under that tag.
          Iterable<String> roleIterable = Splitter.on('.').split(descr.valueOf("@role"));
          return associationCondition(descr.attributeValue("id"), descr.attributeValue("name"))
            .predicate(descr.attributeValue("predicate"))
            .role(Iterables.toArray(roleIterable, String.class))
            .concatSeparator(descr.attributeValue("concatSeparator"))
            .required(isRequiredCondition(descr));
            
        } else {
        // Only reached by direct calls with other elements, since configure() selects just the
        // five known tags.
        throw new IllegalArgumentException(
            "Unrecognized condition type '" + descr.getName() + "'");
      } 
    }
    
    /**
     * An explicit required attribute decides alone and only "true" counts, so required="yes" gives
     * false; without it the condition is required unless implied is exactly "true".
     */
    private boolean isRequiredCondition(Element descr) {
      Attribute required = descr.attribute("required");
      if(required != null) {
        return "true".equals(required.getValue());
      }
      return !("true".equals(descr.attributeValue("implied")));
    }

    @SuppressWarnings("deprecation")
    void build(Element descr) {
      if (this.conditionBuilders.isEmpty()) {
        return;
      }
      
      Element selector = descr.addElement("Selector");
      if (this.expression == null) {
        selector.addAttribute("booleanOperator", Strings2.defaultIfEmpty(this.booleanOperator, BooleanOperator.AND.operator));
      } else {
        selector.addAttribute("expression", this.expression);
      }
      selector.addAttribute("defaultPolicy", Strings2.defaultIfEmpty(this.emptyPolicy, EmptyPolicy.FILL.policy));
      for (ConditionDescriptorBuilder conditionBuilder : this.conditionBuilders) {
        conditionBuilder.build(selector);
      }
    }
  }
  
  /**
   * Shared base for the condition builders; its private constructor limits subclasses to the
   * nested ones here. required defaults to true and concatSeparator to DEFAULT_CONCAT_SEP.
   */
  public static abstract class ConditionDescriptorBuilder {
    
    protected static final String DEFAULT_CONCAT_SEP = "_$$_";
    
    protected final String id;
    protected final String name;
    protected boolean required = true;
    protected String concatSeparator = DEFAULT_CONCAT_SEP;
    
    private ConditionDescriptorBuilder(String id, String name) {
      this.id = id;
      this.name = name;
    }
    
    @SuppressWarnings("hiding")
    public <T extends ConditionDescriptorBuilder> ConditionDescriptorBuilder  required(boolean required) {
      this.required = required;
      return this;
    }
    
    @SuppressWarnings("hiding")
    public <T extends ConditionDescriptorBuilder> ConditionDescriptorBuilder  concatSeparator(String concatSeparator) {
      // Null or empty text resets the separator to the default, which build() then leaves out.
      this.concatSeparator = Strings2.defaultIfEmpty(concatSeparator, DEFAULT_CONCAT_SEP);
      return this;
    }
    
    abstract void build(Element descr);
    
    /**
     * Used in error messages: name "byCode" and id "c1" give "byCode[c1]", and a null name gives
     * just "c1".
     */
    String getNameAndId() {
      if (this.name == null) {
        return this.id;
      } 
      return this.name + "[" + this.id + "]";
    }
  } 
  
  public static final class KeyConditionDescriptorBuilder extends ConditionDescriptorBuilder {
    
    private String predicate = null;
    
    private KeyConditionDescriptorBuilder(String id, String name){
      super(id, name);
    }
    
    /**
     * Unlike the other predicate setters, null is rejected here; an empty string is accepted and
     * replaced by Predicate.IN at build().
     */
    public KeyConditionDescriptorBuilder predicate(String predicate) {
      if (predicate == null) {
        throw new IllegalArgumentException(
            "Invalid null predicate for KeyCondition " + getNameAndId());
      }
      this.predicate = predicate;
      return this;
    }
    
    @SuppressWarnings("deprecation")
    void build(Element descr) {
      Element cond = descr.addElement(KEY_CONDITION_TAG);
      cond.addAttribute("id", this.id);
      cond.addAttribute("name", this.name);
      cond.addAttribute("predicate",  Strings2.defaultIfEmpty(this.predicate, Predicate.IN.value));
      cond.addAttribute("required", Boolean.toString(this.required));
      if (this.concatSeparator != null && !DEFAULT_CONCAT_SEP.equals(this.concatSeparator)) {
        cond.addAttribute("concatSeparator", this.concatSeparator);
      }
    }
  }
  
  public static final class AttributeConditionDescriptorBuilder extends ConditionDescriptorBuilder {
    
    /**
     * Set only by attribute(); build() joins it unconditionally, so attribute() must be called
     * before build().
     */
    private List<String> attributes;
    private String predicate = null;
    private boolean ignoreCase;
    private String booleanOperator = null;
    private String value;
    private boolean autoEncrypt=true;
    
    private AttributeConditionDescriptorBuilder(String id, String name) {
      super(id, name);
    }
    
    /**
     * Null, no entries, or a single blank entry throws. Each entry is split on spaces, so "a  b"
     * gives a and b. A later call replaces the earlier list.
     */
    public AttributeConditionDescriptorBuilder attribute(String... att) {
      if (att == null 
          || att.length == 0 || att.length == 1 && Strings2.isBlank(att[0])) {
        throw new IllegalArgumentException(
            "At least one attribute must be specified for AttributesCondition " + getNameAndId());
      }
      this.attributes = new ArrayList<String>();
      for (String attr : att) {
        // A null entry among others is skipped; only a lone blank entry throws.
        if (attr == null) {
          continue;
        }
        for(String token : Splitter.on(' ').omitEmptyStrings().split(attr)) {
          this.attributes.add(token);
        }
      }
      this.attributes = Collections.unmodifiableList(this.attributes);
      return this;
    }
    
    public AttributeConditionDescriptorBuilder predicate(String predicate) {
      this.predicate = predicate;
      return this;
    }
    
    public AttributeConditionDescriptorBuilder ignoreCase(boolean ignoreCase) {
      this.ignoreCase = ignoreCase;
      return this;
    }
    
    public AttributeConditionDescriptorBuilder booleanOperator(String booleanOperator) {
      this.booleanOperator = booleanOperator;
      return this;
    }
    
    public AttributeConditionDescriptorBuilder value(String value) {
      // Empty text is stored as null, so build() writes no value attribute.
      this.value = Strings2.defaultIfEmpty(value, null);
      return this;
    }
    
    public AttributeConditionDescriptorBuilder autoEncrypt(boolean autoEncrypt) {
        this.autoEncrypt = autoEncrypt;
        return this;
      }
    
    @SuppressWarnings("deprecation")
    void build(Element descr) {
      Element cond = descr.addElement(ATTRIBUTES_CONDITION_TAG);
      cond.addAttribute("id", this.id);
      cond.addAttribute("name", this.name);
      cond.addAttribute("attributes", Joiner.on(' ').join(this.attributes));
      cond.addAttribute("predicate", Strings2.defaultIfEmpty(this.predicate, Predicate.EQUAL.value));
      if (this.ignoreCase) {
        cond.addAttribute("ignoreCase", Boolean.toString(this.ignoreCase));
      }
      if (this.booleanOperator != null) {
        cond.addAttribute("booleanOperator", this.booleanOperator);
      }
      if (this.value != null) {
        cond.addAttribute("value", this.value);
      }
      cond.addAttribute("required", Boolean.toString(this.required));
      if(!this.autoEncrypt) {
          cond.addAttribute("autoEncrypt", "false");
      }
    }
  }
  
  public static final class AssociationConditionDescriptorBuilder extends ConditionDescriptorBuilder {
    
    private List<String> roles;
    private String predicate = null;
    
    private AssociationConditionDescriptorBuilder(String id, String name) {
      super(id, name);
    }
    
    /**
     * Entries are kept as given, blanks included when more than one is passed; the list becomes
     * read-only and replaces any earlier one.
     */
    public AssociationConditionDescriptorBuilder role(String... role) {
      if (role == null
          || role.length == 0 || role.length == 1 && Strings2.isBlank(role[0])) {
        throw new IllegalArgumentException(
            "At least one association-role must be specified for AssociationRoleCondition " + getNameAndId());
      }
      this.roles = new ArrayList<String>();
      for (String r : role) {
        this.roles.add(r);
      }
      this.roles = Collections.unmodifiableList(this.roles);
      return this;
    }
    
    public AssociationConditionDescriptorBuilder predicate(String predicate) {
      this.predicate = predicate;
      return this;
    }
    
    @SuppressWarnings("deprecation")
    void build(Element descr) {
      Element cond = descr.addElement(ASSOCIATION_CONDITION_TAG);
      cond.addAttribute("id", this.id);
      cond.addAttribute("name", this.name);
      cond.addAttribute("role", Joiner.on('.').join(this.roles));
      cond.addAttribute("predicate", Strings2.defaultIfEmpty(this.predicate, Predicate.IN.value));
      cond.addAttribute("required", Boolean.toString(this.required));
      if (this.concatSeparator != null && !DEFAULT_CONCAT_SEP.equals(this.concatSeparator)) {
        cond.addAttribute("concatSeparator", this.concatSeparator);
      }
    }
  }
}
