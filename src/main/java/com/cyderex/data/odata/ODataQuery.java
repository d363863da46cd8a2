package com.cyderex.data.odata;

import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.base.Strings2;
import com.cyderex.data.DataException;
import com.cyderex.data.model.query.BooleanOperator;
import com.cyderex.data.model.query.Order;
import com.cyderex.data.model.query.Predicate;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.model.query.SelectorBuilder;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.data.query.QueryContext;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The ODataQuery class converts the paging, sorting and filter parameters of a request into a query model object
 * and its query context.
 */
public class ODataQuery {

	private static final String COMMA = ",";
	/**
	 * Infix comparison operators, written between the operands.
	 */
	private static final Map<String, Predicate> PREDICATES_MAPPING = Maps.newHashMap();
	/**
	 * Function-style predicates, written as name(attribute, value).
	 */
	private static final Map<String, Predicate> FUNCTIONS_MAPPING = Maps.newHashMap();
	/**
	 * Matched case-sensitively and copied unchanged into the rebuilt filter expression.
	 */
	private static final Set<String> BOOLEAN_OPERATORS = Sets.newHashSet();
	/**
	 * The predicate that keeps a comparison's meaning when its operands are swapped: "15 lt
	 * credit" reads "credit gt 15".
	 */
	private static final Map<Predicate, Predicate> SWAPPED_PREDICATES = Maps.newHashMap();

	private final int page;
	private final int pageSize;
	private final String[] sortAttributes;
	private final String[] sortCriteria;
	private List<String> sort;
	private final String filter;
	private final TokenTranslator tokenTranslator;
	private final String domainClassId;
	private final Query query;
	private final QueryContext queryContext;
	/**
	 * Set by the caller after the query runs. It is never computed here.
	 */
	private long totalCount;

	static {
		PREDICATES_MAPPING.put("eq", Predicate.EQUAL);
		PREDICATES_MAPPING.put("ne", Predicate.NOT_EQUAL);
		PREDICATES_MAPPING.put("gt", Predicate.GREATER_THAN);
		PREDICATES_MAPPING.put("ge", Predicate.GREATER_OR_EQUAL);
		PREDICATES_MAPPING.put("lt", Predicate.LESS_THAN);
		PREDICATES_MAPPING.put("le", Predicate.LESS_OR_EQUAL);

		SWAPPED_PREDICATES.put(Predicate.GREATER_THAN, Predicate.LESS_THAN);
		SWAPPED_PREDICATES.put(Predicate.GREATER_OR_EQUAL, Predicate.LESS_OR_EQUAL);
		SWAPPED_PREDICATES.put(Predicate.LESS_THAN, Predicate.GREATER_THAN);
		SWAPPED_PREDICATES.put(Predicate.LESS_OR_EQUAL, Predicate.GREATER_OR_EQUAL);

		FUNCTIONS_MAPPING.put("contains", Predicate.CONTAINS);
		FUNCTIONS_MAPPING.put("endswith", Predicate.ENDS_WITH);
		FUNCTIONS_MAPPING.put("startswith", Predicate.BEGINS_WITH);

		BOOLEAN_OPERATORS.add("and");
		BOOLEAN_OPERATORS.add("or");
		BOOLEAN_OPERATORS.add("not");
	}

	/**
	 * Default constructor for an empty query object.
	 */
	private ODataQuery() {
		// Empty query: pageSize -1, and null sort arrays, query and context.
		this.page = 0;
		this.pageSize = -1;
		this.sortAttributes = null;
		this.sortCriteria = null;
		this.sort = null;
		this.filter = null;
		this.tokenTranslator = null;
		this.domainClassId = null;
		this.query = null;
		this.queryContext = null;
	}

	/**
	 * The query is built here, so an invalid filter makes ApiQueryBuilder.build() throw.
	 */
	private ODataQuery(int page, int pageSize, String sorting, String filter, TokenTranslator tokenTranslator, String domainClassId) throws Exception {
		this.page = page;
		this.pageSize = pageSize;
		// sorting is a comma-separated list of attributes, a leading '-' means descending order
		var tempSortAttributes= Splitter.on(",").omitEmptyStrings()
			.splitToList(Strings2.defaultIfEmpty(sorting, ""));
		// sort is null rather than empty when there are no keys. For example, "-name,age" gives
		// attributes [name, age] and criteria [DESC, ASC].
		this.sort = tempSortAttributes.size() == 0 ? null : tempSortAttributes;
		this.sortAttributes = new String[tempSortAttributes.size()];
		this.sortCriteria = new String[tempSortAttributes.size()];
		for (var i=0; i < tempSortAttributes.size(); i++) {
			var sortAttribute = tempSortAttributes.get(i);
			if (sortAttribute.startsWith("-")) {
				this.sortAttributes[i] = sortAttribute.substring(1);
				this.sortCriteria[i] = "DESC";
			} else {
				this.sortAttributes[i] = sortAttribute;
				this.sortCriteria[i] = "ASC";
			}
		}
		this.filter = filter;
		this.tokenTranslator = tokenTranslator;
		this.domainClassId = domainClassId;
		var queryAndContext = this.createQuery();
		this.query = queryAndContext.first;
		this.queryContext = queryAndContext.second;
	}

	// *********************************** [ GETTERS AND SETTERS ] ***********************************

	public int getPage() {
		return this.page;
	}

	public int getPageSize() {
		return this.pageSize;
	}

	public String[] getSortAttributes() {
		return this.sortAttributes;
	}

	public List<String> getSort() {
		return this.sort;
	}

	public String[] getSortCriteria() {
		return this.sortCriteria;
	}

	public String getFilter() {
		return this.filter;
	}

	public Query getQuery() {
		return this.query;
	}

	public QueryContext getContext() {
		return this.queryContext;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public long getTotalCount() {
		return this.totalCount;
	}

	// *********************************** [ GETTERS AND SETTERS ] ***********************************


	/**
	 * Generates a query model object and its context from the sort attributes and the filter string.
	 * The filter is tokenized and every comparison or function call becomes a condition; the boolean operators
	 * combining them become the boolean operator or the expression of the selector.
	 */
	private ImmutablePair<Query, QueryContext> createQuery() throws Exception {
		// If there is no domain class id, no query is created.
		if (Strings2.isBlank(domainClassId)) {
			// A blank class id yields a null query and context, even when a filter is given.
			return ImmutablePair.of(null, null);
		}
		var builder = QueryBuilder.from(domainClassId);
		var context = DefaultQueryContext.createNew();
		for (int i = 0; i < sortAttributes.length; i++) {
			if (!Strings2.isBlank(sortAttributes[i])) {
				if (tokenTranslator != null) {
					// A key whose translation is null is left out of the ordering.
					var translatedToken = this.tokenTranslator.translate(sortAttributes[i], null, TokenType.WORD, Predicate.EQUAL);
					if (translatedToken != null) builder.sort(translatedToken, Order.get(sortCriteria[i]));
				} else {
					builder.sort(sortAttributes[i], Order.get(sortCriteria[i]));
				}
			}
		}
		// Tokenize the filter expression
		var tokens = ODataExpressionParser.tokenize(filter);
		// The filter is rebuilt here with each condition replaced by "(acondN)", numbered 1, 2,
		// ... in filter order, so it can serve as the selector expression.
		var sb = new StringBuilder();
		var conditionIndex = 1;
		// A HashSet, so conditions reach the selector in no fixed order. ConditionInfo does not
		// override equals, so no condition is merged away.
		var conditions = Sets.<ConditionInfo>newHashSet();
		var booleanOperators = Sets.<String>newHashSet();
		for (int i = 0; i < tokens.size(); i++) {
			var token = tokens.get(i);
			if (TokenType.UNKNOWN == token.type) {
				throw new DataException( "Invalid filter token '" + token.value + "'");
			}
			if (TokenType.WORD == token.type || TokenType.NUMBER == token.type || TokenType.ARRAY == token.type || TokenType.QUOTED_STRING == token.type) {
				if (BOOLEAN_OPERATORS.contains(token.value)) {
					sb.append(token.value);
					booleanOperators.add(token.value);
				} else {
					if (FUNCTIONS_MAPPING.containsKey(token.value)) { // Is Function (BEGIN_WITH, CONTAINS, END_WITH)
						// expectedPredicate
						var predicate = FUNCTIONS_MAPPING.get(token.value);
						var attributeExpression = "";
						var value = "";
						// functions are expected to have an [attributeExpression], followed by a comma (,) and a [value].
						var operand = "";
						while (TokenType.OPENPAREN != tokens.get(i).type) i++;
						i++;
						// If the comma or closing parenthesis is missing, tokens.get fails with
						// IndexOutOfBoundsException.
						while (!COMMA.equals(tokens.get(i).value)) {
							if (TokenTranslator.VALUE_OF.equals(tokens.get(i).value)) {
								while (TokenType.CLOSEPAREN != tokens.get(i).type) {
									operand += tokens.get(i).value.trim();
									i++;
								}
							}
							operand += tokens.get(i).value.trim();
							i++;
						}
						attributeExpression = operand;
						// [value] represents the object value to be compared with the attribute.
						// The value could contain a valueof() function.
						operand = "";
						i++;
						while (TokenType.CLOSEPAREN != tokens.get(i).type) {
							if (TokenTranslator.VALUE_OF.equals(tokens.get(i).value)) {
								while (TokenType.CLOSEPAREN != tokens.get(i).type) {
									operand += tokens.get(i).value.trim();
									i++;
								}
							}
							operand += tokens.get(i).value.trim();
							i++;
						}
						value = operand;
						// If the value is a model path or a valueof function, the operands are swapped
						// so that the attribute is always on the left side.
                        // | EX. ODATA filter: | filter: "$filter=endswith(EmployeeLastName,'n')"
						if (tokenTranslator != null && (tokenTranslator.isClassPartToken(value) || tokenTranslator.isValueOfFunction(value))) {
							var temp = value;
							value = attributeExpression;
							attributeExpression = temp;
						}
						var conditionId = "acond" + (conditionIndex++);
						if(tokenTranslator != null) {
							// attribute could be expressed as a valueof function, in this case a special method is needed
							if(tokenTranslator.isValueOfFunction(attributeExpression)) {
								attributeExpression = tokenTranslator.translateValueOf(attributeExpression, token.type, predicate);
								conditions.add(ConditionInfo.of(conditionId, attributeExpression, predicate, value, true));
							} else {
								attributeExpression = tokenTranslator.translate(attributeExpression, value, token.type, predicate);
								conditions.add(ConditionInfo.of(conditionId, attributeExpression, predicate, value, false));
							}
						} else {
							conditions.add(ConditionInfo.of(conditionId, attributeExpression, predicate, value, false));
						}
						// The loop below stops on the closing parenthesis, and the for loop's
						// increment then moves past it.
						sb.append("(").append(conditionId).append(")");
						// i go ahead to the closing parenthesis
						while (TokenType.CLOSEPAREN != tokens.get(i).type) i++;
						continue;
					}
					// attributeExpression
					var operand = "";
					var attributeExpression = "";
					var value = "";
					String[] arrayValue = null;
					Predicate predicate = null;
					// A comparison is read as left, operator, right, split by whitespace. The left
					// operand ends at the first whitespace token, and a valueof call is taken in
					// up to its closing parenthesis.
					while (TokenType.WHITESPACE != token.type) {
						operand += token.value;
						if (TokenType.ARRAY == token.type) {
							arrayValue = this.parseArrayToken(operand);
						} else {
							if(TokenTranslator.VALUE_OF.equals(tokens.get(i).value)) {
								i++;
								while (TokenType.CLOSEPAREN != tokens.get(i).type) {
									operand += tokens.get(i).value.trim();
									i++;
								}
								operand += tokens.get(i).value;
							}
						}
						i++;
						token = tokens.get(i);
					}
					attributeExpression = operand;
					// expectedPredicate
					operand = "";
					// The operator is the next WORD token. Any tokens before it are skipped.
					while (true) {
						i++;
						token = tokens.get(i);
						if (TokenType.WORD == token.type) break;
					}
					if (!PREDICATES_MAPPING.containsKey(token.value)) {
						throw new DataException( "Unrecognized operator '" + token.value + "'");
					}
					predicate = PREDICATES_MAPPING.get(token.value);
					
					// value
					while (true) {
						i++;
						token = tokens.get(i);
						if (TokenType.WHITESPACE != token.type) break;
					}
					// The value ends at whitespace, at a ')' that is not consumed, or at the end
					// of the token list.
					while (TokenType.WHITESPACE != token.type && TokenType.CLOSEPAREN != token.type && i < tokens.size()) {
						operand += token.value;
						if (TokenType.ARRAY == token.type) {
							arrayValue = this.parseArrayToken(operand);
						}  else {
							if (TokenTranslator.VALUE_OF.equals(tokens.get(i).value)) {
								i++;
								while (TokenType.CLOSEPAREN != tokens.get(i).type) {
									operand += tokens.get(i).value.trim();
									i++;
								}
								operand += tokens.get(i).value;
							}
						}
						i++;
						if(i < tokens.size()) {
							token = tokens.get(i);
						}
					}
					// Steps back so the for loop's increment lands on the token that ended the
					// value, which is then copied into the expression.
					i--;
					value = operand;
					var conditionId = "acond" + (conditionIndex++);
					// There is no assurance that the attribute is on the left side of the predicate,
					// thus the operands are swapped, and a comparison turned round, when the value is a
					// model path or a valueof function.
					if (tokenTranslator != null) {
						// First variation: the attribute is on the RIGHT side of the filter representation.
						if (tokenTranslator.isClassPartToken(value) || tokenTranslator.isValueOfFunction(value)) {
							var temp = value;
							value = attributeExpression;
							attributeExpression = temp;
							predicate = SWAPPED_PREDICATES.getOrDefault(predicate, predicate);
						}
						// Second variation: the attribute is a valueof function
						if(tokenTranslator.isValueOfFunction(attributeExpression)) {
							// token here is the token that ended the value, not the attribute
							// token.
							attributeExpression = tokenTranslator.translateValueOf(attributeExpression, token.type, predicate);
							if (arrayValue != null) {
								conditions.add(ConditionInfo.of(conditionId, attributeExpression, predicate, arrayValue, true));
							} else {
								conditions.add(ConditionInfo.of(conditionId, attributeExpression, predicate, value, true));
							}
						} else {
							// Third variation: a plain attribute path
							attributeExpression = tokenTranslator.translate(attributeExpression, value, token.type, predicate);
							if (arrayValue != null) {
								conditions.add(ConditionInfo.of(conditionId, attributeExpression, predicate, arrayValue, false));
							} else {
								conditions.add(ConditionInfo.of(conditionId, attributeExpression, predicate, value, false));
							}
						}
					} else {
						if (arrayValue != null) {
							conditions.add(ConditionInfo.of(conditionId, attributeExpression, predicate, arrayValue, false));
						} else {
							conditions.add(ConditionInfo.of(conditionId, attributeExpression, predicate, value, false));
						}
					}
					sb.append("(").append(conditionId).append(")");
				}
			} else {
				sb.append(token.value);
			}
		}
		// An empty filter adds no selector at all.
		if (tokens.size() > 0) {
			var selectorBuilder = builder.selector();
			for (var conditionInfo : conditions) {
				if (tokenTranslator != null) {
					tokenTranslator.appendCondition(selectorBuilder, conditionInfo, context);
				} else {
					// Without a translator, attribute names are used as written and values are
					// bound unparsed.
					selectorBuilder.attributeCondition(conditionInfo.getConditionId())
						.attribute(conditionInfo.getAttributeId())
						.predicate(conditionInfo.getPredicate());
					context.set(conditionInfo.getConditionId(), conditionInfo.getValue());
				}
			}
			// A single distinct operator, such as only "and", becomes the selector's boolean
			// operator. Mixed operators, or a "not", need the rebuilt expression.
			if (booleanOperators.size() == 1 && !booleanOperators.contains("not")) {
				selectorBuilder.booleanOperator(BooleanOperator.get(booleanOperators.iterator().next()));
			} else if (!booleanOperators.isEmpty()) {
				selectorBuilder.expression(sb.toString());
			}
		}
		return ImmutablePair.of(builder.build(), context);
	}

	public static final class ApiQueryBuilder {
		private int page;
		private int pageSize;
		private String sortAttributes;
		private String filter;
		private TokenTranslator tokenTranslator;
		private String domainClassIdentifier;

		public static ApiQueryBuilder newInstance() {
			return new ApiQueryBuilder();
		}

		public static ODataQuery emptyQuery() {
			return new ODataQuery();
		}

		public ApiQueryBuilder page(int page) {
			this.page = page;
			return this;
		}

		public ApiQueryBuilder pageSize(int pageSize) {
			this.pageSize = pageSize;
			return this;
		}

		public ApiQueryBuilder sorting(String sortAttributes) {
			this.sortAttributes = sortAttributes;
			return this;
		}

		public ApiQueryBuilder filter(String filter) {
			this.filter = filter;
			return this;
		}

		public ApiQueryBuilder tokenTranslator(TokenTranslator tokenTranslator) {
			this.tokenTranslator = tokenTranslator;
			return this;
		}

		public ApiQueryBuilder domainClassIdentifier(String domainClassIdentifier) {
			this.domainClassIdentifier = domainClassIdentifier;
			return this;
		}

		public ODataQuery build() throws Exception {
			return new ODataQuery(page, pageSize, sortAttributes, filter, tokenTranslator, domainClassIdentifier);
		}

	}

	//*************************************************************************************************************************************************
	// PRIVATE METHODS
	//*************************************************************************************************************************************************

	private String[] parseArrayToken(String tokenValue) {
		// Takes the text between the last '[' and the last ']', splits on commas, then trims and
		// unquotes each element, so "['a', 'b']" gives [a, b]. A comma inside quotes still splits.
		tokenValue = Strings2.substringAfterLast(Strings2.substringBeforeLast(tokenValue, "]"), "[");
		List<String> elements = Splitter.on(COMMA).splitToList(tokenValue);
		String[] tokenArray = new String[elements.size()];
		for (int i=0; i<elements.size(); i++) {
			var element = elements.get(i).trim();
			if (element.contains("'")) {
				element = Strings2.substringAfterLast(Strings2.substringBeforeLast(element, "'"), "'");
			}
			tokenArray[i] = element;
		}
		return tokenArray;
	}

}
