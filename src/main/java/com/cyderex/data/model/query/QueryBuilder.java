/*
 * Assembles an immutable Query through chained setters, either by hand starting from from() or by
 * reading a descriptor element in configure(). Selected attributes and sort attributes accumulate
 * in insertion-ordered sets, while the filter is handed to a SelectorBuilder created for the same
 * class identifier. build() turns the accumulated state into an UnmodifiableQuery that only
 * exposes getters. The attribute and element names configure() reads (dataBinding, a
 * pipe-separated Select text, Selector, distinct, selectKey, maxResults) are the ones
 * QueryDescriptorBuilder.build writes for a query.
 */
package com.cyderex.data.model.query;

import com.google.common.base.Splitter;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.dom4j.Elements;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.dom4j.Element;

public final class QueryBuilder {

  private String classId;
  private boolean distinct;
  /**
   * Defaults to true; only an explicit selectKey(false), or selectKey="false" in a descriptor,
   * turns it off.
   */
  private boolean selectKey = true;
  /**
   * Created lazily on the first non-blank select; being a LinkedHashSet it keeps first-seen order
   * and drops repeated names.
   */
  private Set<String> selectedAttributes;
  private SelectorBuilder selectorBuilder;
  private Set<SortAttribute> sortAttributes;
  /**
   * -1 means no limit; QueryDescriptorBuilder leaves out a maxResults of "-1" when writing, so the
   * two stay in step.
   */
  private int maxResults = -1;

  
  /**
   * Creates a new query builder targeted on the {@code classId} domain class.
   * @param classId a domain class identifier
   * @return a new query builder targeted on the {@code classId} domain class
   * @throws IllegalArgumentException if {@code classId} is null, empty or 
   * contains only white space characters
   */
  public static QueryBuilder from(String classId) {
    if (Strings2.isBlank(classId)) {
      throw new IllegalArgumentException(
          "Invalid blank domain-class identifier");
    }
    return new QueryBuilder(classId);
  }

  
  /**
   * dataBinding goes through from(), so a missing or blank attribute raises
   * IllegalArgumentException. Example: Select text "name|code||name" splits into name, code, an
   * empty entry and name again; select() skips the blank and the set drops the repeat, leaving
   * name then code.
   */
  public static QueryBuilder configure(Element query) {
    if (query == null) {
      throw new IllegalArgumentException(
          "Invalid null query descriptor element");
    }
    QueryBuilder qb = QueryBuilder.from(query.attributeValue("dataBinding"));
    String selectAttributes = query.valueOf("Select");
    if (!Strings2.isBlank(selectAttributes)) {
      qb.select(Splitter.on('|').splitToList(selectAttributes));
    }
    // Each Sort child adds one sort attribute; ignoreCase is on only for the exact text "true".
    for (Element sortAttribute: Elements.selectChildElements(query, "Sort")) {
      qb.sort(
          sortAttribute.attributeValue("by"), 
          Order.get(sortAttribute.attributeValue("order")),
          "true".equals(sortAttribute.attributeValue("ignoreCase")));
    }
    Element conditionalExpression = Elements.selectSingleElement(query, "Selector");
    // Only a present Selector child creates a selector builder, so without one build() leaves the
    // selector null.
    if (conditionalExpression != null) {
      qb.selector(conditionalExpression);
    }
    // distinct needs the literal "true", whereas selectKey stays on unless the value is exactly
    // "false", so absent attributes give distinct off and selectKey on.
    qb.distinct("true".equals(query.attributeValue("distinct")));
    qb.selectKey(!"false".equals(query.attributeValue("selectKey")));
    String maxResults = query.attributeValue("maxResults");
    // Integer.parseInt throws NumberFormatException on text such as "ten"; an absent or blank
    // attribute keeps the -1 default.
    if (!Strings2.isBlank(maxResults)) {
      qb.maxResults(Integer.parseInt(maxResults));
    }
    return qb;
  }
  
  private QueryBuilder(String classId) {
    this.classId = classId;
  }
  
  public QueryBuilder distinct(boolean distinct) {
    this.distinct = distinct;
    return this;
  }
  
  public QueryBuilder selectKey(boolean selectKey) {
    this.selectKey = selectKey;
    return this;
  }
  
  /**
   * A null array, an empty array or a single blank entry is a no-op that leaves the set uncreated;
   * with several entries only the blank ones are skipped.
   */
  public QueryBuilder select(String... attr) {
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
   * Unlike the varargs form, this creates the set even for null or all-blank input; build() treats
   * an empty set the same as none.
   */
  public QueryBuilder select(Collection<String> attributes) {
    if (selectedAttributes == null) {
      selectedAttributes = new LinkedHashSet<String>();
    }
    if (attributes == null) {
      return this;
    }
    for (String attribute : attributes) {
      if (!Strings2.isBlank(attribute)) {
        selectedAttributes.add(attribute);
      }
    }
    return this;
  }
  
  /**
   * Replaces any selector built so far with a fresh one configured from the element; a null
   * element keeps the current selector.
   */
  public QueryBuilder selector(Element descr) {
    if (descr != null) {
      this.selectorBuilder = SelectorBuilder.from(classId);
      this.selectorBuilder.configure(descr);
    }
    return this;
  }
  
  /**
   * Creates the selector builder on first use and returns the same instance afterwards, so callers
   * can add conditions to it directly.
   */
  public SelectorBuilder selector() {
    if (selectorBuilder == null) {
      this.selectorBuilder = SelectorBuilder.from(classId);
    }
    return selectorBuilder;
  }
  
  public QueryBuilder sort(String attr, Order order) {
    return sort(attr, order, false);
  }
  
  /**
   * A null attribute is ignored and the order is passed through unchecked. Whether a repeated sort
   * collapses depends on SortAttribute's equality, since the set keeps the first equal entry.
   */
  public QueryBuilder sort(String attr, Order order, boolean ignoreCase) {
    if (attr == null) {
      return this;
    }
    if (sortAttributes == null) {
      sortAttributes = new LinkedHashSet<SortAttribute>();
    }
    sortAttributes.add(new SortAttribute(attr, order, ignoreCase));
    return this;
  }
  
  public QueryBuilder maxResults(int maxResults) {
    this.maxResults = maxResults;
    return this;
  }
  
  
  /**
   * The sets are wrapped with Collections.unmodifiableSet, a view and not a copy, so select or
   * sort calls on this builder after build() also show in the returned query; empty or
   * never-created sets become the shared empty set. The selector is built afresh on each call.
   */
  public Query build() {
    Set<String> selectedView = Collections.<String>emptySet();
    if (selectedAttributes != null && !selectedAttributes.isEmpty()) {
      selectedView = Collections.unmodifiableSet(selectedAttributes);
    }
    Set<SortAttribute> sortedView = Collections.<SortAttribute>emptySet();
    if (sortAttributes != null && !sortAttributes.isEmpty()) {
      sortedView = Collections.unmodifiableSet(sortAttributes);
    }
    Selector selector = null;
    if (selectorBuilder != null) {
      selector = selectorBuilder.build();
    }
    return new UnmodifiableQuery(classId, distinct, selectKey, selectedView, selector, sortedView, maxResults);
  }
  
  /**
   * Stores the builder's values in final fields and returns them as given; the sets it holds are
   * the views made in build().
   */
  private static class UnmodifiableQuery implements Query {
    
    private final String classId;
    private final boolean distinct;
    private final boolean selectKey;
    private final Set<String> selectedAttributes;
    private final Selector selector;
    private final Set<SortAttribute> sortAttributes;
    private final int maxResults;
    
    UnmodifiableQuery(String classId, boolean distinct, boolean selectKey, 
        Set<String> selectedAttributes, Selector selector, Set<SortAttribute> sortAttributes, int maxResults) {
      this.classId = classId;
      this.distinct = distinct;
      this.selectKey = selectKey;
      this.selectedAttributes = selectedAttributes;
      this.selector = selector;
      this.sortAttributes = sortAttributes;
      this.maxResults = maxResults;
    }

    @Override
    public String getDataBinding() {
      return classId;
    }

    @Override
    public boolean isDistinct() {
      return distinct;
    }

    @Override
    public boolean selectKey() {
      return selectKey;
    }

    @Override
    public Set<String> getSelectedAttributes() {
      return selectedAttributes;
    }
    
    @Override
    public Set<SortAttribute> getSortAttributes() {
      return sortAttributes;
    }
    
    @Override
    public Selector getSelector() {
      return selector;
    }
    
    @Override
    public int getMaxResults() {
      return maxResults;
    }
    
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("QUERY{class:").append(classId);
      sb.append("\nselectedAttributes:").append(getSelectedAttributes());
      if (getSelector() != null) {
        sb.append("\nselector:").append(getSelector());
      }
      sb.append("\nsortAttributes:").append(getSortAttributes());
      sb.append("\nmaxResults:").append(getMaxResults());
      sb.append('}');
      return sb.toString();
    }
  }
}
