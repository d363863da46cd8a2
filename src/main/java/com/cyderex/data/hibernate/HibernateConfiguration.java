/*
 * Extends Hibernate's Configuration to preprocess the XML configuration and mapping documents
 * before Hibernate reads them. During doConfigure, ${...} placeholders in every attribute and
 * element text are replaced, override values are written into matching property elements, the
 * dialect class is instantiated, and CLOB support is decided. When CLOBs are off, mapping
 * documents passed to add have their CLOB properties removed and their text properties turned into
 * strings. Overrides must be set before configuration is read, and the CLOB decision only affects
 * mappings added afterwards.
 */
package com.cyderex.data.hibernate;

import com.cyderex.commons.base.StringReplacer;
import com.cyderex.commons.base.Strings2;

import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.internal.util.xml.XmlDocument;

public class HibernateConfiguration extends Configuration {
	private static final long serialVersionUID = 1L;
	private final HibernateDataSource dataSource;
	private final StringReplacer varReplacer;
	private Dialect dialect;
	/**
	 * Starts true, so mappings added before doConfigure keep their clob and text properties.
	 */
	private boolean useCLOBs = true;
	private Map<String,String> overrideProperties = new HashMap<String,String>();
	

	public HibernateConfiguration(StringReplacer varReplacer, HibernateDataSource dataSource) {
		this.varReplacer = varReplacer;
		this.dataSource = dataSource;
	}

	public HibernateDataSource getDataSource() {
		return dataSource;
	}

	public Dialect getDialect() {
		return dialect;
	}

	public boolean useClobs() {
		return useCLOBs;
	}
	
	
	/**
	 * Placeholders are replaced before overrides are applied, so an override value containing
	 * ${...} is written literally. Both steps come before the dialect lookup, so the dialect name
	 * itself may come from a variable or an override.
	 */
	protected Configuration doConfigure(Document doc) throws HibernateException {
		replaceVariableProperties(doc.getRootElement());
		replaceOverrideProperties(doc.getRootElement());
		Element prop = (Element) doc.selectSingleNode("hibernate-configuration/session-factory/property[@name='dialect']");
		if (prop==null) {
			throw new HibernateException("Missing 'dialect' configuration property");
		}
		try {
			// Any failure, whether the class is missing, cannot be instantiated, or is not a
			// Dialect, produces the same HibernateException.
			dialect = (Dialect) Class.forName(prop.getText()).newInstance();
		} catch (Throwable e) {
			throw new HibernateException("Unable to obtain Hibernate dialect '" + prop.getText() + "'");
		}
		prop = (Element) doc.selectSingleNode("hibernate-configuration/session-factory/property[@name='cyderex.use.clobs']");
		// Without an explicit setting, CLOBs stay on only when the dialect names the CLOB type
		// "clob" or "clob(...)", ignoring case. A type name such as "longtext", an empty name, or
		// any error from the dialect turns them off.
		if (prop==null) {
			try {
				String clobColumnType = Strings2.defaultIfEmpty(dialect.getTypeName(Types.CLOB), "").toLowerCase();
				if (!clobColumnType.equals("clob") && !clobColumnType.startsWith("clob(")) {
					useCLOBs = false;
				}
			} catch (Throwable e) {
				useCLOBs = false;
			}
		} else {
			// An explicit setting counts as on only for the exact text "true"; "TRUE" or " true"
			// turns CLOBs off.
			useCLOBs = "true".equals(prop.getText());
		}
		return super.doConfigure(doc);
	}

	private void replaceOverrideProperties(Element rootElement) {
		for (Map.Entry<String, String> entry : overrideProperties.entrySet()) {
			// Matches property elements at any depth by local name, so elements in a namespace
			// also match. Keys with no matching element are ignored.
			Element element = (Element)	rootElement.selectSingleNode(".//*[local-name() ='property'][@name='" + entry.getKey()+ "']");
			if (element != null) {
				element.setText(entry.getValue());
			}
		}
	}

	@Override
	public void add(XmlDocument metadataXml) throws MappingException {
		Document doc = metadataXml.getDocumentTree();
		if(!useCLOBs) {
			// Only properties of type "text" or "clob" are touched. A "clob" property is removed
			// from the mapping entirely, while a "text" property becomes type "string" with insert
			// and update set to "true".
			List<?> properties = doc.selectNodes("//property[@type = 'text' or @type = 'clob']");
			Iterator<?> iterator = properties.iterator();
			while(iterator.hasNext()) {
				Element property = (Element) iterator.next();
				if( "clob".equals(property.attributeValue("type"))) {
					property.detach();
				} else 	if( "text".equals(property.attributeValue("type"))) {
						property.addAttribute("type", "string");
						property.addAttribute("insert", "true");
						property.addAttribute("update", "true");
				}
			}
		}
		super.add(metadataXml);
	}

	private void replaceVariableProperties(Element elem) {
		if (elem==null) {
			return;
		}
		// Attributes are processed first, then the element's own text, then its children, depth
		// first.
		Iterator<?> attributes = elem.attributeIterator();
		while (attributes.hasNext()) {
			Object obj = attributes.next();
			if (obj instanceof Attribute) {
				replaceVariableProperties((Attribute) obj);
			}
		}
		String text = elem.getText();
		// Only text containing "${" goes through the replacer, and the element is rewritten only
		// when the result differs.
		if (text!=null && text.indexOf("${")>=0) {
			String replacedText = varReplacer.replace(text);
			if (!text.equals(replacedText)) {
				elem.setText(replacedText);
			}
		}
		Iterator<?> elements = elem.elementIterator();
		while (elements.hasNext()) {
			Object obj = elements.next();
			if (obj instanceof Element) {
				replaceVariableProperties((Element)obj);
			}
		}
	}

	private void replaceVariableProperties(Attribute attr) {
		String value = attr.getValue();
		if (value!=null && value.indexOf("${")>=0) {
			String replacedValue = varReplacer.replace(value);
			if (!value.equals(replacedValue)) {
				attr.setValue(replacedValue);
			}
		}
	}
	/**
	 * Must be called before the configuration is read, because doConfigure applies overrides at
	 * that point. A later call with the same key replaces the earlier value.
	 */
	public void setOverrideProperty(String key, String value) {
		overrideProperties.put(key, value);
	}
}
