/*
 * Updates the instances that match a ClassKey. It first fills defaults into attributes that are
 * present but null. Simple values are then split into attribute values, written with one HQL bulk
 * update, and role values whose value is a ClassKey. Those role values and the association values
 * are then applied through a RolePersister, and the session is flushed. Any failure is wrapped in
 * a DataException that carries the class, key and data.
 */
package com.cyderex.data.hibernate.persisters;

import com.cyderex.data.DataException;
import com.cyderex.data.ds.persisters.ClassData;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.hibernate.HibernateSession;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.ClassModelPart;
import com.cyderex.data.query.ClassKey;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.hibernate.Query;

class HqlPersister extends AbstractPersister {
	private static final Log LOG = LogFactory.getLog(HqlPersister.class);
	private static final boolean DEBUG_ENABLED = LOG.isDebugEnabled();
	protected HqlPersister(PersisterHandler handler, HibernateSession session) {
		super(handler, session);
	}

	public int update(ClassModel classModel, ClassKey key,
			ClassData data) throws DataException {
		// Defaults are applied before the key check, so data is changed even when the call returns
		// 0.
		updateDefaultValues(classModel, data);
		if (DEBUG_ENABLED) {
			LOG.debug("Updating instance of " + classModel.getNameAndId()
					+ " with key " + key + " using values" + "\n" + data);
		}
		if (key == null || key.size() == 0) {
			return 0;
		}
		try {
			Map<AttributeModel, Object> attrValues = new HashMap<AttributeModel, Object>();
			Map<AssociationRoleModel, ClassKey> roleValues = new HashMap<AssociationRoleModel, ClassKey>();
			for (Map.Entry<ClassModelPart, Object> entry : data
					.getSimpleValues().entrySet()) {
				ClassModelPart part = entry.getKey();
				Object value = entry.getValue();
				// Role entries whose value is not a ClassKey, and parts of any other kind, are
				// dropped from the update.
				if (part instanceof AttributeModel) {
					attrValues.put((AttributeModel) part, value);
				}
				else if (part instanceof AssociationRoleModel
						&& value instanceof ClassKey) {
					roleValues.put(
							(AssociationRoleModel) part,
							(ClassKey) value);
				}
			}
			// Only this attribute update adds to the returned count; role and association updates
			// do not.
			int count = update(classModel, key, attrValues);
			RolePersister rolePersister = new RolePersister(handler, session);
			for (Map.Entry<AssociationRoleModel, ClassKey> entry : roleValues
					.entrySet()) {
				rolePersister.update(entry.getKey(), key, entry.getValue());
			}
			for (Map.Entry<AssociationRoleModel, ClassKey> entry : data
					.getAssociationValues().entrySet()) {
				rolePersister.update(entry.getKey(), key, entry.getValue());
			}
			// Flushing inside the try means flush failures are wrapped in the same DataException.
			session.flush();
			if (DEBUG_ENABLED) {
				LOG.debug("Updated " + count + " rows");
			}
			return count;
		}
		catch (Throwable t) {
			throw new DataException("Cannot update object(s) "
					+ classModel.getNameAndId() + " having key=" + key
					+ " with data\n" + data, t);
		}
	}

	/**
	 * Only attributes present in data with a null value get their default; an attribute absent
	 * from data stays absent.
	 */
	private void updateDefaultValues(ClassModel classModel, ClassData data) {
		for (AttributeModel attribute : classModel.getDefaultAttributes())
			if (data.containsPart(attribute) && data.get(attribute) == null)
				data.set(attribute, attribute.getDefaultValue());
	}

	private int update(ClassModel classModel, ClassKey key,
			Map<AttributeModel, Object> attrValues) {
		// With no attribute values no statement is issued, so an update of roles only reports 0.
		if (attrValues.isEmpty()) {
			return 0;
		}
		String alias = "_c";
		Map<AttributeModel, String> paramNames = new HashMap<AttributeModel, String>();
		StringBuilder hql = new StringBuilder();
		hql.append("update ");
		hql.append(classModel.getLogicClassName()).append(' ').append(alias)
				.append(" set ");
		int pos = 0;
		for (Iterator<AttributeModel> iterator = attrValues.keySet().iterator(); iterator
				.hasNext();) {
			AttributeModel attribute = iterator.next();
			// Parameters are named p0, p1 and so on, for example "update <class> _c set
			// _c.a=:p0,_c.b=:p1 where ...". paramNames ties each name to its attribute, so the
			// second loop's iteration order does not matter.
			String param = "p" + (pos++);
			paramNames.put(attribute, param);
			hql.append(alias).append('.').append(attribute.getPropertyName())
					.append("=:").append(param);
			if (iterator.hasNext()) {
				hql.append(',');
			}
		}

		hql.append(" where ");
		appendKeyCondition(hql, classModel, alias, null, key);
		Query query = session.getWrappedSession().createQuery(hql.toString());
		for (Map.Entry<AttributeModel, Object> entry : attrValues.entrySet()) {
			query.setParameter(paramNames.get(entry.getKey()), entry.getValue());
		}
		setKeyConditionParameters(query, key);
		return query.executeUpdate();
	}
}
