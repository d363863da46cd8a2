/*
 * Describes one output column of a query, built from an identifier expression that names an
 * attribute by dotted or underscored path, optionally wrapped in an aggregate call. createNew
 * parses that expression against the domain model and resolves imported attributes, complex
 * derived attributes and blob reference properties. It then picks the property name, join path and
 * class alias, the alias coming from the AliasProvider. getPropertyType gives the column's result
 * type, and getId and getName derive header labels from the raw id and cache them. Equality and
 * hashing use only the raw id, so nodes parsed from the same expression act as the same key in
 * QueryOutputs.
 */
package com.cyderex.data.hibernate.query;

import java.util.List;

import com.cyderex.commons.base.Strings2;
import com.cyderex.data.DataException;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.Cardinality;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.StorageType;
import com.cyderex.data.model.Type;
import com.cyderex.data.model.query.AggregateOperator;
import com.cyderex.data.model.query.Order;
import com.cyderex.data.query.ResultHeader;

class QueryNode implements ResultHeader {
	/**
	 * The raw expression given to createNew, such as "sum(a.b)", before underscores are turned
	 * into dots.
	 */
	public final String id;
	public String name;
	public Path path;
	public AttributeModel attribute;
	public String classAlias;
	public AggregateOperator aggregateOp;
	public Type type;
	/**
	 * Set only when the attribute has an output transformer: the ids of the parent class's key
	 * attributes, prefixed with the node's path, which the transformer reads from the same row.
	 */
	public String [] requiredNodes;
	public OutputTransformer outputTransformer;
	public Order order;
	/**
	 * Both header fields are computed on first use and then kept, so later changes to aggregateOp
	 * or attribute do not change them.
	 */
	private String headerId;
	private String headerName;
	
	private QueryNode(final String id) {
		this.id = id;
	}
	public String getId() {
		if(headerId == null) {
			// Dots and the opening parenthesis become '$' and a trailing ')' is dropped, so
			// "sum(a.b)" becomes "sum$a$b".
			headerId = id.replace('.', '$').replace('(', '$');
			if(headerId.charAt(headerId.length() - 1) == ')') {
				headerId = headerId.substring(0, headerId.length() - 1);
			}
		}
		return headerId;
	}
	public String getName() {
		if(headerName == null) {
			final StringBuilder sb = new StringBuilder();
			String idExpr = id.replace('.', '_');
			if(aggregateOp != null) {
				sb.append(aggregateOp.getValue()).append('_');
				// With an aggregate, only the text between the first '(' and the last ')' goes to
				// toFieldName, after the operator value and an underscore.
				idExpr = idExpr.substring(idExpr.indexOf('(') + 1, idExpr.lastIndexOf(')'));
			}
			sb.append(attribute.getDomainModel().toFieldName(idExpr, "_"));
			headerName = sb.toString();
		}
		return headerName;
	}
	public Type getType() {
		return type;
	}
	@Override
	public boolean equals(final Object obj) {
		if(obj == this) {
			return true;
		}

		if(obj instanceof QueryNode) {
			return id.equals(((QueryNode) obj).id);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	public static QueryNode createNew(String idExpr, final DomainModel domain, final ClassModel mainClass, final AliasProvider aliasProvider) throws DataException {
		QueryNode node = new QueryNode(idExpr);
		
		Path path = null;
		// A '(' marks an aggregate: the text before it names the operator and the text up to the
		// last ')' becomes the attribute expression.
		int i=idExpr.indexOf('(');
		if(i!=-1) {
			node.aggregateOp = AggregateOperator.get(idExpr.substring(0, i));
			idExpr = idExpr.substring(i+1, idExpr.lastIndexOf(')'));
		}
		// Underscores are read as path separators, so "customer_name" parses like "customer.name":
		// path "customer", attribute id "name". With no dot, startDot is -1 and the whole string
		// is the attribute id.
		idExpr = idExpr.replace('_', '.');
		int startDot = idExpr.lastIndexOf(".");
		if(startDot>0) {
			String pathStr = idExpr.substring(0, startDot);
			path = Path.append(path, pathStr, '.');
		}
		ClassModel contextClass = mainClass;
		AttributeModel att = domain.getAttributeModel(idExpr.substring(startDot+1));
		if(att==null) {
			throw new IllegalArgumentException("Could not find attribute model for '"+idExpr+"'");
		}
		// An imported attribute is replaced by its source attribute: the import path's prefix is
		// added to the path, and the context class becomes the source's parent class.
		if(att.getImportPath()!=null) {
			startDot = att.getImportPath().lastIndexOf(".");
			path = Path.append(path, att.getImportPath().substring(0, startDot), '.');
			att = domain.getAttributeModel(att.getImportPath().substring(startDot+1));
			contextClass = att.getParentClass();
		} else if(path!=null) {
			contextClass = att.getParentClass();
		}
		String name = att.getPropertyName();
		// A complex derived attribute is reached through one more path step named by its id and
		// read from its "value" property.
		if(att.isComplexDerived()) {
			path = Path.append(path, att.getId());
			name = "value";
		}
		// Blobs are read through their reference property, the descriptor's refFieldName (a complex
		// derived blob keeps it in "valueRef"). A data-source blob without a reference column gets
		// a null name.
		if(att instanceof BlobAttributeModel) {
			String refName = att.isComplexDerived() ? name + "Ref" : ((BlobAttributeModel) att).getBlobRefPropertyName();
			if(((BlobAttributeModel) att).getBlobStorageType()==StorageType.DATA_SOURCE) {
				if(((BlobAttributeModel) att).useBlobReferenceColumn()) {
					name = refName;
				} else {
					name = null;
				}
			} else {
				name = refName;
			}
		}
		
		// When a prefix applies, the key is read from the main class's own association property,
		// for example "role.id", without a join: the path is cleared and the main class alias is
		// used.
		final String foreignKeyNamePrefix = getForeignKeyNamePrefix(path, att, domain);
		final String classAlias;
		if(foreignKeyNamePrefix != null) {
			name = foreignKeyNamePrefix + '.' + name;
			path = null;
			classAlias = aliasProvider.getAlias(mainClass.getId());
		}else if(path==null) {
			classAlias = aliasProvider.getAlias(contextClass.getId());
		} else {
			classAlias = aliasProvider.getAlias(path);
		}
		node.classAlias = classAlias;
		node.name = name;
		node.attribute = att;
		// Aggregates change the reported type, so it is taken from getPropertyType and not from
		// the attribute alone.
		node.type = getPropertyType(att.getType(), node.aggregateOp);
		node.path = path;
		
		if(att.getOutputTransformer()!=null) {
			node.outputTransformer = att.getOutputTransformer();
			final ClassModel classModel = att.getParentClass();
			final List<String> keyAttributeIds = classModel.getKeyAttributeIds();
			node.requiredNodes = new String[keyAttributeIds.size()];
			// A non-blank path value gets a trailing dot: path "customer" with key "id" gives
			// "customer.id"; with no path it gives just "id".
			String pathValue = path==null? "" : path.getValue(); 
			if(!Strings2.isBlank(pathValue)) {
				pathValue += ".";
			}
			for (int j=0; j<node.requiredNodes.length; j++) {
				node.requiredNodes[j] = pathValue + keyAttributeIds.get(j);
			}
		}
		return node;
	}

	/**
	 * Returns the association role's property name only for a key attribute reached through
	 * exactly one path token. That token must name a role which, like its inverse, is not derived
	 * and whose max cardinality is SINGLE. In every other case it returns null.
	 */
	private static String getForeignKeyNamePrefix(final Path path, final AttributeModel attribute, final DomainModel domain) throws DataException {
		String fkName = null;
		if(attribute.isKey() && path != null && path.getTokens().size() == 1) {
			final AssociationRoleModel associationRole = domain.getAssociationRoleModel(path.getTokens().get(0));
			if(associationRole != null && !associationRole.isDerived() && !associationRole.getInverseRole().isDerived()) {
				if(Cardinality.SINGLE == associationRole.getMaxCard()) {
					fkName = associationRole.getPropertyName();
				}
			}
		}
		return fkName;
	}

	/**
	 * COUNT and COUNT_DISTINCT always give LONG, and AVG of INTEGER gives FLOAT. PASSWORD, TEXT
	 * and URL then become STRING, so max of a TEXT attribute reports STRING. A null type stays
	 * null unless the operator is a count.
	 */
	public static Type getPropertyType(Type type, AggregateOperator aggregateOp) {
		if(aggregateOp!=null) {
			if(AggregateOperator.COUNT == aggregateOp || AggregateOperator.COUNT_DISTINCT == aggregateOp) {
				type = Type.LONG;
			} else if(AggregateOperator.AVG == aggregateOp && Type.INTEGER == type) {
				type = Type.FLOAT;
			}
		}
		if(type != null && (Type.PASSWORD == type || Type.TEXT == type || Type.URL == type)) {
			type = Type.STRING;
		}
		return type;
	}
	
	@Override
	public String toString() {
		// Debug form, for example "a.b{  name:b  path:null  type:STRING}".
		StringBuilder sb = new StringBuilder(id).append('{');
		sb.append("  name:").append(name);
		sb.append("  path:").append(path==null?null:path.getValue());
		sb.append("  type:").append(type);
		sb.append('}');
		return sb.toString();
	}
}
