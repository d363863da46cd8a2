/*
 * Base for Hibernate persisters that builds HQL key conditions and binds their parameters.
 * appendKeyCondition and setKeyConditionParameters must be called with the same key and parameter
 * name, since they apply the same three-way split: one composite key, several composite keys, or
 * simple keys.
 */
package com.cyderex.data.hibernate.persisters;

import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.hibernate.HibernateSession;
import com.cyderex.data.hibernate.query.KeyConcatFunction;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.query.ClassKey;

import java.util.List;

import org.hibernate.Query;

abstract class AbstractPersister {
	protected final PersisterHandler handler;
	protected final HibernateSession session;

	protected AbstractPersister(PersisterHandler handler, HibernateSession session) {
		this.handler = handler;
		this.session = session;
	}

	protected void appendKeyCondition(StringBuilder hql, ClassModel classModel, String classAlias, String qualifier,
			ClassKey key) {
		appendKeyCondition(hql, classModel, classAlias, qualifier, key, "k");
	}

	protected void appendKeyCondition(StringBuilder hql, ClassModel classModel, String classAlias, String qualifier,
			ClassKey key, String paramName) {
		// Three cases: one composite key gives "(a.x=:k0 and a.y=:k1)"; several composite keys
		// compare a concatenated expression with a list; simple keys compare the single key
		// property with a list.
		if (key.isComposite()) {
			if (key.size() == 1) {
				hql.append('(');
				List<AttributeModel> keyAttributes = key.getKeyAttributes();
				for (int i = 0; i < keyAttributes.size(); i++) {
					hql.append(classAlias).append('.');
					// The qualifier is appended with no separator, so it must carry its own
					// trailing dot, e.g. "id." gives "a.id.x".
					if (qualifier != null) {
						hql.append(qualifier);
					}
					hql.append(keyAttributes.get(i).getPropertyName()).append("=:").append(paramName).append(i);
					if (i < keyAttributes.size() - 1) {
						hql.append(" and ");
					}
				}
				hql.append(')');
			} else {
				new KeyConcatFunction(key.getClassModel(), key.getClassModel().getConcatSeparator()).render(hql,
						classAlias, qualifier);
				hql.append(" in(:").append(paramName).append(')');
			}
		} else {
			hql.append(classAlias).append('.');
			if (qualifier != null) {
				hql.append(qualifier);
			}
			hql.append(key.getKeyAttribute().getPropertyName()).append(" in(:").append(paramName).append(')');
		}
	}

	protected void setKeyConditionParameters(Query query, ClassKey key) {
		setKeyConditionParameters(query, key, "k");
	}

	protected void setKeyConditionParameters(Query query, ClassKey key, String paramName) {
		if (key.isComposite()) {
			if (key.size() == 1) {
				for (int i = 0; i < key.getKeyAttributes().size(); i++) {
					// A composite key entry is an Object[] of attribute values, in the order of
					// getKeyAttributes, matching the k0, k1… names written above.
					query.setParameter(paramName + i, ((Object[]) key.get(0))[i]);
				}
			} else {
				// The values must be concatenated by the same function and separator that rendered
				// the HQL expression, or no row would match.
				Object[] values = new KeyConcatFunction(key.getClassModel(), key.getClassModel().getConcatSeparator())
						.computeValue(key);
				query.setParameterList(paramName, values);
			}
		} else {
			// A single simple value is bound with setParameter; HQL accepts one value inside
			// in(:k).
			if (key.size() > 1) {
				Object[] values = new Object[key.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = key.get(i);
				}
				query.setParameterList(paramName, values);
			} else {
				query.setParameter(paramName, key.get());
			}
		}
	}

	protected static final String WR_OWNER_ID_PROP_NAME = "WROWNERID";
}
