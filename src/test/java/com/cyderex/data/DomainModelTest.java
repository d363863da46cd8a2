/*
 * Checks how a domain model is built from an XML descriptor: class inheritance, key and default
 * attributes, association roles and their inverses, data sources, and the mapping of ids to field
 * names. A second case points an attribute at a handler class that cannot be loaded and expects
 * construction to fail with a DataException whose cause is ClassNotFoundException. A third builds
 * a local model over a loaded parent and checks that ids it defines resolve locally, while all
 * others resolve to the parent's own objects.
 */
package com.cyderex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DefaultDomainModel;
import com.cyderex.data.model.Duration;
import com.cyderex.data.model.LocalDomainModel;
import com.cyderex.data.model.PojoDataSourceModel;
import com.cyderex.data.model.Type;
import com.cyderex.example.ExampleDomain;
import com.cyderex.example.VipCustomer;

import java.util.Arrays;
import java.util.HashMap;

import org.dom4j.Element;
import org.junit.Test;

public class DomainModelTest {

	@Test
	public void descriptorResolvesClassesAttributesRolesAndDataSources() throws Exception {
		DefaultDomainModel domain = ExampleDomain.load("pojo-domain.xml");
		ClassModel customer = domain.getClassModel("customer");
		ClassModel vip = domain.getClassModel(VipCustomer.class);

		assertEquals("vipCustomer", vip.getId());
		assertSame(customer, vip.getSuperClassModel());
		// The ancestor list starts with the class itself and then goes up to its superclass.
		assertEquals(Arrays.asList(vip, customer), vip.getAncestorClassesAndSelf());
		// The subclass reports customerId as its key, and six attributes in all.
		assertEquals(Arrays.asList("customerId"), vip.getKeyAttributeIds());
		assertEquals(6, vip.getAttributes().size());
		assertEquals(Type.DATE, domain.getAttributeModel("customerBirthDate").getType());
		assertEquals(1, customer.getDefaultAttributes().size());

		// assertSame demands that the inverse of customerOrders is the very role object registered
		// as orderCustomer, not an equal copy.
		assertSame(domain.getAssociationRoleModel("orderCustomer"), domain.getAssociationRoleModel("customerOrders").getInverseRole());
		assertEquals(Arrays.asList("customerOrders"), vip.getOutgoingRoleIds());
		assertEquals("com.cyderex.example.Rel_Order_to_customer",
				domain.getAssociationRoleModel("orderCustomer").getLogicClassName());

		PojoDataSourceModel mem = (PojoDataSourceModel) domain.getDataSourceModel("mem");
		assertSame(mem, customer.getDataSourceModel());
		assertEquals(Duration.VOLATILE_APPLICATION, mem.getDuration());
		assertEquals("onDuplicateError", mem.getVolatileKeyPolicy());

		// Both attribute ids and role ids map to field names, and an id the model does not know
		// gives null rather than an exception.
		assertEquals("customer_name", domain.toFieldName("orderCustomer_customerName"));
		assertEquals("orders", domain.toFieldName("customerOrders"));
		assertNull(domain.toFieldName("nothing"));
	}

	@Test
	public void missingRepositoryHandlerClassIsTheReportedCause() throws Exception {
		// The descriptor element is edited in place before any model is built from it.
		Element badHandler = ExampleDomain.descriptor("pojo-domain.xml");
		((Element) badHandler.selectSingleNode("Class/Attribute[@id='documentContent']")).addAttribute("repoHandler", "com.cyderex.example.NoSuchHandler");
		try {
			new DefaultDomainModel(badHandler, ExampleDomain.configuration(new HashMap<String, String>()));
			fail();
		} catch (DataException e) {
			// Only the type of the cause is checked, so the message text can change without
			// breaking this case.
			assertTrue(e.getCause() instanceof ClassNotFoundException);
		}
	}

	@Test
	public void localModelResolvesItsOwnIdsAndHandsTheRestToItsParent() throws Exception {
		DefaultDomainModel parent = ExampleDomain.load("pojo-domain.xml");
		LocalDomainModel local = new LocalDomainModel(ExampleDomain.descriptor("local-domain.xml"),
				ExampleDomain.configuration(new HashMap<String, String>()), parent);

		assertEquals("productOrder", local.getAssociationRoleModel("productOrders").getTargetClassModel().getId());
		assertSame(local.getClassModel("product"), local.getAssociationRoleModel("orderProducts").getTargetClassModel());
		// An id the local descriptor does not define is answered by the parent, and the same
		// parent instance is expected where local roles end at customer.
		assertSame(parent.getClassModel("customer"), local.getClassModel("customer"));
		assertSame(parent.getClassModel("customer"), local.getAssociationRoleModel("productCustomers").getTargetClassModel());
		assertSame(parent.getClassModel("customer"), local.getAssociationRoleModel("customerProducts").getSourceClassModel());
		assertSame(parent.getDataSourceModel("mem"), local.getClassModel("product").getDataSourceModel());
		assertSame(parent.getDataSourceModel("mem"), local.getDataSourceModel("mem"));
		// Resolution goes one way only: the parent never sees the local product class.
		assertNull(parent.getClassModel("product"));
		assertEquals("com.cyderex.example", local.getBasePackageName());
		assertTrue(local.getClassModels().containsAll(parent.getClassModels()));
	}
}
