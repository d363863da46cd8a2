package com.cyderex.data.pojo.query;

import com.google.common.base.Splitter;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.Type;
import com.cyderex.data.model.query.AggregateOperator;
import com.cyderex.data.model.query.Order;
import com.cyderex.data.query.ResultHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * this class represents
 * the Attribute and its placement in the query.
 * The id is the expression as written in the query (like target.name or COUNT(film.title)),
 * the name is the property name of the attribute,
 * the path contains the property names of the roles leading to the attribute
 * and is null when the attribute belongs to the queried class.
 */
class QueryNode implements ResultHeader {
	// the id is unique in the query
	public final String id;
	public String name;
	// the real attribute
	public AttributeModel attribute;
	
	// the path of the output node
	public List<String> path;
	
	// the role chain
	public String roleChain;
	
	// the aggregate operator
	public AggregateOperator aggregateOp;
	
	public Type type;
	
	// the key attributes that must also be part of the output
	public String[] requiredNodes;

	// the name of the output name node
	public String outputName;
	
	public Order order;
	public boolean ignoreCaseOrder;
	private String headerId;
	private String headerName;

	private QueryNode(String id) {
		this.id = id;
	}
	
	public String getId() {
		if (headerId == null) {
			// For example, "COUNT(film.title)" becomes "COUNT$film$title". The id must not be
			// empty.
			headerId = id.replace('.', '$').replace('(', '$');
			if (headerId.charAt(headerId.length() - 1) == ')') {
				headerId = headerId.substring(0, headerId.length() - 1);
			}
		}
		return headerId;
	}

	public String getName() {
		if (headerName == null) {
			StringBuilder sb = new StringBuilder();
			String idExpr = id.replace('.', '_');
			if (aggregateOp != null) {
				sb.append(aggregateOp.getValue()).append('_');
				// The operator wrapper is dropped, so only the inner expression goes to
				// toFieldName, behind the operator value and '_'.
				idExpr = idExpr.substring(idExpr.indexOf('(') + 1, idExpr.lastIndexOf(')'));
			}
			sb.append(this.attribute.getDomainModel().toFieldName(idExpr, "_"));
			headerName = sb.toString();
		}
		return headerName;
	}

	public Type getType() {
		return type;
	}
	
	/**
	 * Equality and hash use only the id, so nodes built from the same expression collapse into one
	 * in the Tuplizer's sets.
	 */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof QueryNode) {
			return id.equals(((QueryNode) obj).id);
		} else {
			return false;
		}
	}
	
	public int hashCode() {
		return id.hashCode();
	}
	
	public static QueryNode createNew(String idExpr, DomainModel domain) {
		QueryNode node = new QueryNode(idExpr);
		
		String roles = null;

		int bracketIndex = idExpr.indexOf('(');
		if (bracketIndex != -1) {
			node.aggregateOp = AggregateOperator.get(idExpr.substring(0, bracketIndex));
			idExpr = idExpr.substring(bracketIndex + 1, idExpr.lastIndexOf(')'));
		}
		
		// Underscores are read as dots, so "a_b" and "a.b" name the same attribute. Everything
		// before the last dot is the role chain. A dot at position 0 gives no role chain.
		idExpr = idExpr.replace('_', '.');
		int lastDotIndex = idExpr.lastIndexOf(".");
		if (lastDotIndex > 0) {
			roles = idExpr.substring(0, lastDotIndex);
		} 
		
		AttributeModel attribute = domain.getAttributeModel(idExpr.substring(lastDotIndex + 1));
		
		String outputName = attribute.getPropertyName();
		// For an imported attribute, the value is read from the attribute the import path points
		// to, through the path's role prefix added after the query's own roles. outputName keeps
		// the property name as written in the query.
		if (attribute.getImportPath() != null) {
			lastDotIndex = attribute.getImportPath().lastIndexOf(".");
			roles = (roles != null ? roles + '.' : "") + attribute.getImportPath().substring(0, lastDotIndex);
			attribute = domain.getAttributeModel(attribute.getImportPath().substring(lastDotIndex + 1));
		}
		
		if (roles != null) {
			node.roleChain = roles;
			List<String> path = new ArrayList<String>();
			for (String roleId: Splitter.on('.').split(roles)) {
				path.add(domain.getAssociationRoleModel(roleId).getPropertyName());
			}
			node.path = path;
		}
		
		node.name = attribute.getPropertyName();
		node.attribute = attribute;
		node.outputName = outputName;
		node.type = QueryNode.getPropertyType(attribute.getType(), node.aggregateOp);
		// A BLOB reached through roles also needs the key attributes of its owning class on the
		// same role chain, e.g. roles "r1" and key "k1" give "r1.k1".
		if (Type.BLOB == node.type && node.path != null) {
			ClassModel classModel = attribute.getParentClass();
			node.requiredNodes = new String[classModel.getKeyAttributeIds().size()];
			for (int i = 0; i < node.requiredNodes.length; i++) {
				node.requiredNodes[i] = roles + '.' + classModel.getKeyAttributeIds().get(i);
			}
		}
		
		return node;
	}
	
	/**
	 * COUNT and COUNT_DISTINCT always give LONG, and AVG over INTEGER gives FLOAT. PASSWORD, TEXT
	 * and URL are reported as STRING, also under other aggregates.
	 */
	public static Type getPropertyType(Type type, AggregateOperator aggregateOp) {
		if (aggregateOp != null) {
			if (AggregateOperator.COUNT == aggregateOp || AggregateOperator.COUNT_DISTINCT == aggregateOp) {
				return Type.LONG;
			} else if (AggregateOperator.AVG == aggregateOp && Type.INTEGER == type) {
				return Type.FLOAT;
			}
		}
		
		if (type != null && (Type.PASSWORD == type || Type.TEXT == type || Type.URL == type)) {
			return Type.STRING;
		}
		
		return type;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder(id).append('{');
		sb.append("  name:").append(name);
		sb.append("  path:").append(path);
		sb.append("  type:").append(type);
		sb.append('}');
		return sb.toString();
	}
}
