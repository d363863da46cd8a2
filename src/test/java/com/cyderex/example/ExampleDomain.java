package com.cyderex.example;

import com.cyderex.data.DomainConfiguration;
import com.cyderex.data.hibernate.HibernateDataSource;
import com.cyderex.data.model.DefaultDomainModel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Loads a descriptor of the example domain from the class path.
 */
public final class ExampleDomain {

	private static final Map<String, HibernateDataSource> DATABASES = new HashMap<String, HibernateDataSource>();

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
	 * The example domain on an H2 database of its own name, opened once and shared; the pairs
	 * given are further domain configuration properties.
	 */
	public static synchronized HibernateDataSource database(String dbName, String... properties) throws Exception {
		if (!DATABASES.containsKey(dbName)) {
			Map<String, String> values = new HashMap<String, String>();
			values.put("dbName", dbName);
			values.put("useClobs", "true");
			for (int i = 0; i < properties.length; i += 2) {
				values.put(properties[i], properties[i + 1]);
			}
			DefaultDomainModel domain = new DefaultDomainModel(descriptor("domain.xml"), configuration(values));
			DATABASES.put(dbName, new HibernateDataSource(domain.getDataSourceModel("db")));
		}
		return DATABASES.get(dbName);
	}

	/**
	 * The in-memory example domain, its "files" repository and its default repository (resource
	 * path "res") in folders below the one given.
	 */
	public static DefaultDomainModel withFiles(File folder) throws Exception {
		Element root = descriptor("pojo-domain.xml");
		root.element("BlobRepository").addAttribute("location", new File(folder, "files").getPath());
		DomainConfiguration conf = configuration(new HashMap<String, String>()).setDefaultBlobRepository(new File(folder, "default"), "/res");
		return new DefaultDomainModel(root, conf);
	}
}
