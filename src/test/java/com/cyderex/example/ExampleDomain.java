package com.cyderex.example;

import com.cyderex.data.DomainConfiguration;
import com.cyderex.data.hibernate.HibernateDataSource;
import com.cyderex.data.model.DefaultDomainModel;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Loads a descriptor of the example domain from the class path.
 */
public final class ExampleDomain {

	private static HibernateDataSource database;

	private ExampleDomain() {
	}

	public static Element descriptor(String resource) throws Exception {
		return new SAXReader().read(ExampleDomain.class.getResource("/" + resource)).getRootElement();
	}

	public static DomainConfiguration configuration(Map<String, String> properties) {
		return new DomainConfiguration(properties, ExampleDomain.class.getClassLoader());
	}

	public static DefaultDomainModel load(String resource) throws Exception {
		return new DefaultDomainModel(descriptor(resource), configuration(new HashMap<String, String>()));
	}

	/**
	 * The example domain on its H2 database, opened once and shared.
	 */
	public static synchronized HibernateDataSource database() throws Exception {
		if (database == null) {
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("dbName", "example");
			DefaultDomainModel domain = new DefaultDomainModel(descriptor("domain.xml"), configuration(properties));
			database = new HibernateDataSource(domain.getDataSourceModel("db"));
		}
		return database;
	}
}
