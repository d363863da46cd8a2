package com.cyderex.example;

import com.cyderex.data.DomainConfiguration;
import com.cyderex.data.model.DefaultDomainModel;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Loads a descriptor of the example domain from the class path.
 */
public final class ExampleDomain {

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
}
