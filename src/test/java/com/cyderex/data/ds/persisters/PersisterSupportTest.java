/*
 * Tests persister support on Hibernate-backed example databases: created and updated timestamps
 * kept on tickets, the delete history read back by time, validation that rejects a create and
 * stores nothing, and a class cache whose entry is dropped when its bean is updated. Each case
 * closes its session in finally. Validation runs through a DataSourceWork whose persister handler
 * registers a custom validator, and caching through a handler that registers a cache provider.
 */
package com.cyderex.data.ds.persisters;

import static com.cyderex.example.Shop.create;
import static com.cyderex.example.Shop.data;
import static com.cyderex.example.Shop.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.data.DataException;
import com.cyderex.data.cache.CacheKey;
import com.cyderex.data.cache.DefaultCacheProvider;
import com.cyderex.data.cache.DomainClassCache;
import com.cyderex.data.cache.EHCache;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.DataSourceWork;
import com.cyderex.data.hibernate.HibernateDataSource;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.validation.DefaultDomainModelValidator;
import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.data.validation.ValidationRule;
import com.cyderex.data.validation.ValidatingProperty;
import com.cyderex.example.Customer;
import com.cyderex.example.ExampleDomain;
import com.cyderex.example.Ticket;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class PersisterSupportTest {

	@Test
	public void stateAwareTimestampsAndDeleteHistory() throws Exception {
		HibernateDataSource dataSource = ExampleDomain.database("states");
		DomainModel domain = dataSource.getDomainModel();
		ClassModel tickets = domain.getClassModel("ticket");
		// One second back gives a start time that comes before the delete below.
		Timestamp since = new Timestamp(System.currentTimeMillis() - 1000);
		DataSourceSession session = dataSource.openSession();
		try {
			Ticket ticket = create(session, "ticket", "ticketId", 1, "ticketTitle", "Broken lamp");
			assertNotNull(ticket.getCreated());
			// A new ticket has a creation time but no update time until its first update.
			assertNull(ticket.getUpdated());
			// The short sleeps keep the later timestamp strictly after the earlier one on clocks
			// that tick in milliseconds.
			Thread.sleep(5);
			session.createPersister(tickets, null).update(key(session, "ticket", 1), data(domain, "ticketTitle", "Fixed lamp"));
			session.commit();
			Ticket updated = session.get(tickets, key(session, "ticket", 1));
			// refresh reloads the bean's state from the database before its timestamps are
			// compared.
			session.refresh(updated);
			assertTrue(updated.getUpdated().after(updated.getCreated()));

			session.createPersister(tickets, null).delete(key(session, "ticket", 1));
			session.commit();
			// The delete history lists the deleted key as a string for a start before the delete,
			// and nothing for a start a minute ahead.
			assertEquals(Arrays.asList("1"), new DeleteHistory(domain).getKeys(tickets, since, null));
			assertEquals(0, new DeleteHistory(domain).getKeys(tickets, new Timestamp(System.currentTimeMillis() + 60000), null).size());

			create(session, "product", "productId", 7, "productName", "Lamp");
			create(session, "ticket", "ticketId", 2, "ticketTitle", "Dim lamp");
			// Connecting ticket 2 to product 7 through the productTickets role; the updated time
			// read after the commit is the baseline.
			session.createPersister(domain.getAssociationRoleModel("productTickets"), null).connect(key(session, "product", 7), key(session, "ticket", 2));
			session.commit();
			Ticket dim = session.get(tickets, key(session, "ticket", 2));
			session.refresh(dim);
			Timestamp connected = dim.getUpdated();
			Thread.sleep(5);
			session.createPersister(domain.getClassModel("product"), null).delete(key(session, "product", 7));
			session.commit();
			session.refresh(dim);
			// Deleting the product must move the ticket's updated time past the baseline, so
			// losing a link counts as a change of the ticket.
			assertTrue(dim.getUpdated().after(connected));
		} finally {
			session.close();
		}
	}

	/** The caller's validator: a Required rule on attributes. */
	static final class RequiredValidator extends DefaultDomainModelValidator {
		RequiredValidator(Element descr, DomainModel domain) throws DataException {
			super(descr, domain);
		}

		/**
		 * vElement is ignored, so every rule element gives the same required check.
		 */
		@Override
		protected ValidationRule<ValidatingProperty> createPropertyValidationRule(Element vElement) {
			// A null value records the required error and returns SKIP; any other value passes
			// with CONTINUE.
			return property -> {
				if (property.getValue() == null) {
					property.addError("required");
					return NextValidationPolicy.SKIP;
				}
				return NextValidationPolicy.CONTINUE;
			};
		}
	}

	@Test
	public void invalidCreateFailsAndKeepsNothing() throws Exception {
		final HibernateDataSource dataSource = ExampleDomain.database("validation");
		final DomainModel domain = dataSource.getDomainModel();
		Element rules = DocumentHelper.parseText("<Validation><Class id='customer'><Attribute id='customerName'>"
				+ "<VRules><Required/></VRules></Attribute></Class></Validation>").getRootElement();
		final RequiredValidator validator = new RequiredValidator(rules, domain);
		// Each execute of this work builds a fresh handler with the validator registered and
		// creates customer 5 with the given name.
		class Work extends DataSourceWork<Customer> {
			final Object name;

			Work(Object name) {
				super(dataSource, null);
				this.name = name;
			}

			protected Customer doWork(DataSourceSession session) throws DataException {
				PersisterHandler handler = new DefaultPersisterHandler(domain) {
					{
						registerDomainDataValidator(validator);
					}
				};
				return session.createPersister(domain.getClassModel("customer"), handler)
						.create(data(domain, "customerId", 5, "customerName", name));
			}
		}
		try {
			// A null name must make the create fail.
			new Work(null).execute();
			fail();
		} catch (DataException e) {
			Throwable cause = e;
			// The ValidationException may be wrapped at any depth, so the cause chain is walked
			// until it turns up.
			while (!(cause instanceof ValidationException)) {
				cause = cause.getCause();
			}
			assertEquals("customerName", ((ValidationException) cause).getErrors().get(0).getValidatingElement().getId());
		}
		DataSourceSession session = dataSource.openSession();
		// No customer 5 exists after the failure, so the rejected create left nothing behind.
		assertNull(session.get(domain.getClassModel("customer"), key(session, "customer", 5)));
		session.close();
		// With a name, the same work succeeds, so the earlier failure came from the rule.
		assertEquals("Ada", new Work("Ada").execute().getName());
	}

	@Test
	public void cachedBeansAreInvalidatedOnUpdate() throws Exception {
		HibernateDataSource dataSource = ExampleDomain.database("cache");
		final DomainModel domain = dataSource.getDomainModel();
		ClassModel customers = domain.getClassModel("customer");
		final DefaultCacheProvider provider = new DefaultCacheProvider();
		// The provider reports enabled only once a cache has been registered.
		assertFalse(provider.isEnabled());
		provider.registerCache(customers, new EHCache(new HashMap<String, String>()));
		assertTrue(provider.isEnabled());

		DataSourceSession session = dataSource.openSession();
		try {
			Customer ada = create(session, "customer", "customerId", 1, "customerName", "Ada");
			DomainClassCache cache = provider.getCache(customers);
			CacheKey key = CacheKey.CacheKeyBuilder.newInstance().cacheName(DomainClassCache.DATA_CACHE_NAME)
					.domainClassId("customer").objectId(1).build();
			cache.put(key, ada);
			// The key is built a second time from the same parts, and the lookup still finds the
			// bean, so keys match by their parts.
			assertSame(ada, cache.get(CacheKey.CacheKeyBuilder.newInstance().cacheName(DomainClassCache.DATA_CACHE_NAME)
					.domainClassId("customer").objectId(1).build()));

			// The update runs through a handler that knows the provider, so it can reach the cache
			// of the customer class.
			PersisterHandler handler = new DefaultPersisterHandler(domain) {
				{
					registerCacheProvider(provider);
				}
			};
			session.createPersister(customers, handler).update(key(session, "customer", 1), data(domain, "customerName", "Ann"));
			// The entry is gone right after the update, before the commit.
			assertNull(cache.get(key));
			session.commit();
		} finally {
			session.close();
		}
	}
}
