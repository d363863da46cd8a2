/*
 * Checks that OData-style filter and sort strings become queries over the example H2 database and
 * select the expected rows. seed fills one shared session once for the whole class with two
 * customers and four orders. The query helper builds an ODataQuery bound to one class, and ids
 * runs it through that same session and collects the beans' ids. Other tests call the tokenizer
 * directly, check which filters are refused, and check how null, array and valueof operands become
 * conditions and context parameters.
 */
package com.cyderex.data.odata;

import static com.cyderex.example.Shop.create;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.cyderex.data.Beans;
import com.cyderex.data.DataException;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.query.AttributeCondition;
import com.cyderex.data.model.query.ExpressionCondition;
import com.cyderex.data.model.query.Predicate;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.odata.ODataExpressionParser.Token;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.data.query.QueryContext;
import com.cyderex.example.ExampleDomain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ODataQueryTest {

	/**
	 * Opened in seed and closed in close, and used by every test, so tests only read and must not
	 * change rows that other tests count.
	 */
	private static DataSourceSession session;

	@BeforeClass
	public static void seed() throws Exception {
		session = ExampleDomain.database("odata").openSession();
		create(session, "customer", "customerId", 1, "customerName", "Ada", "customerCredit", 10);
		create(session, "customer", "customerId", 2, "customerName", "Bob", "customerCredit", 20, "customerEmail", "bob@example.com");
		create(session, "order", "orderId", 10, "orderDescription", "Books", "orderAmount", "12.50", "orderCustomer", 1);
		create(session, "order", "orderId", 11, "orderDescription", "Tea", "orderAmount", "4.20", "orderCustomer", 1);
		create(session, "order", "orderId", 12, "orderDescription", "Lamp", "orderAmount", 30, "orderCustomer", 2);
		create(session, "order", "orderId", 13, "orderDescription", "Boots", "orderAmount", 25, "orderCustomer", 1);
		// Commits the seed rows once, before any test runs.
		session.commit();
	}

	@AfterClass
	public static void close() {
		session.close();
	}

	/**
	 * Every query gets page 2 and page size 10. The token translator is bound to the model of
	 * classId, and the filter's names are resolved against that model.
	 */
	private static ODataQuery query(String classId, String filter, String sorting) throws Exception {
		return ODataQuery.ApiQueryBuilder.newInstance().page(2).pageSize(10).sorting(sorting).filter(filter)
				.tokenTranslator(new DefaultTokenTranslator(session.getDataSource().getDomainModel().getClassModel(classId)))
				.domainClassIdentifier(classId).build();
	}

	/**
	 * Runs the query with its own context, which carries the parameter values the translator
	 * stored. It reads the "id" property, so the results must be beans, not rows.
	 */
	private static List<Object> ids(ODataQuery query) throws Exception {
		List<Object> ids = new ArrayList<Object>();
		for (Object bean : session.list(query.getQuery(), query.getContext())) {
			ids.add(Beans.getProperty(bean, "id"));
		}
		return ids;
	}

	@Test
	public void filterWithFunctionsRolePathsAndParenthesesSelectsTheRows() throws Exception {
		// Customer 1 owns orders 10 (Books, 12.50), 11 (Tea, 4.20) and 13 (Boots, 25). 'oo'
		// matches 10 and 13, and amount gt 20 matches 13 and order 12, but order 12 belongs to
		// customer 2. Sorting by "-amount" puts 25 before 12.50, which gives 13 then 10.
		ODataQuery query = query("order", "(contains(description,'oo') or amount gt 20) and customer.name eq 'Ada'", "-amount");
		assertEquals(2, query.getPage());
		assertEquals(10, query.getPageSize());
		assertEquals(Arrays.asList(13, 10), ids(query));
	}

	@Test
	public void tokensOfEveryKind() {
		List<String> tokens = new ArrayList<String>();
		// The input covers every token type. Whitespace is kept as tokens, a quoted string keeps
		// its quotes and inner space, a bracketed list is one ARRAY token, and ';' becomes
		// UNKNOWN. A null input gives an empty list.
		for (Token token : ODataExpressionParser.tokenize("(name eq 'a b',12 [1,2]);")) {
			tokens.add(token.type + ":" + token.value);
		}
		assertEquals(Arrays.asList("OPENPAREN:(", "WORD:name", "WHITESPACE: ", "WORD:eq", "WHITESPACE: ", "QUOTED_STRING:'a b'",
				"SYMBOL:,", "NUMBER:12", "WHITESPACE: ", "ARRAY:[1,2]", "CLOSEPAREN:)", "UNKNOWN:;"), tokens);
		assertEquals(0, ODataExpressionParser.tokenize(null).size());
	}

	@Test
	public void unknownTokensAndOperatorsAreRefused() throws Exception {
		// An UNKNOWN token (';') or an unrecognised operator ('like') must make build throw
		// DataException.
		for (String filter : new String[] { "name eq 'Ada' ; x", "name like 'Ada'" }) {
			try {
				query("customer", filter, null);
				fail(filter);
			} catch (DataException expected) {
			}
		}
		// An empty query, or a builder given no class or translator, yields a null query rather
		// than throwing.
		assertNull(ODataQuery.ApiQueryBuilder.emptyQuery().getQuery());
		assertNull(ODataQuery.ApiQueryBuilder.newInstance().filter("name eq 'Ada'").build().getQuery());
	}

	@Test
	public void nullArrayAndValueofConditions() throws Exception {
		// "eq null" turns into the NULL predicate instead of an equality test. Only customer 1 has
		// no email.
		ODataQuery query = query("customer", "email eq null", null);
		assertEquals(Predicate.NULL, ((AttributeCondition) query.getQuery().getSelector().getConditions().get(0)).getPredicate());
		assertEquals(Arrays.asList(1), ids(query));

		// An array operand matches either value, and sorting by name gives ids 1 then 2.
		query = query("customer", "name eq ['Ada','Bob']", "name");
		assertEquals(Arrays.asList(1, 2), ids(query));

		// valueof becomes an ExpressionCondition. Its operands go into the context under the
		// condition id the translator chose, with suffixes p0 and p1, and the compared value is
		// stored as the text "15". Only customer 2, with credit 20, passes.
		query = query("customer", "valueof(name,'Bob',credit) gt 15", null);
		assertEquals(ExpressionCondition.class, query.getQuery().getSelector().getConditions().get(0).getClass().getInterfaces()[0]);
		assertEquals("Bob", query.getContext().get("acond1.p0"));
		assertEquals("15", query.getContext().get("acond1.p1"));
		assertEquals(Arrays.asList(2), ids(query));

		// Each filter is expected to pick only customer 2: one has the operands swapped, one has
		// the number on the left, and one negates the first customer's name.
		for (String filter : new String[] { "20 eq valueof(name,'Bob',credit)", "15 lt credit", "not (name eq 'Ada')" }) {
			assertEquals(filter, Arrays.asList(2), ids(query("customer", filter, null)));
		}
	}

	@Test
	public void valueofOperandsMayHaveSpacesAroundTheirCommas() throws Exception {
		DefaultTokenTranslator translator = new DefaultTokenTranslator(session.getDataSource().getDomainModel().getClassModel("customer"));
		String valueOf = translator.translateValueOf("valueof(name, 'Bob', credit)", TokenType.WORD, Predicate.GREATER_THAN);
		QueryBuilder builder = QueryBuilder.from("customer");
		QueryContext context = DefaultQueryContext.createNew();
		// Every comma of the translated text is padded with spaces to check that operands are
		// still split correctly. The condition id "v" decides the context keys, such as v.p0.
		translator.appendCondition(builder.selector(), ConditionInfo.of("v", valueOf.replace(",", " , "), Predicate.GREATER_THAN, "15", true), context);
		assertEquals("Bob", context.get("v.p0"));
		assertEquals(1, session.list(builder.build(), context).size());
	}
}
