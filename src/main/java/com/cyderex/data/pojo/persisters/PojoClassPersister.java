/*
 * Implements ClassPersister for one class model in a POJO session by wrapping BeanPersister and
 * BeanDeleter, each created anew per call. Create and update are bracketed here by the handler's
 * before and after callbacks, while delete leaves those callbacks to BeanDeleter.
 */
package com.cyderex.data.pojo.persisters;

import com.cyderex.data.DataException;
import com.cyderex.data.ds.persisters.ClassData;
import com.cyderex.data.ds.persisters.ClassPersister;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.pojo.PojoSession;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.Queries;

import java.util.Iterator;

public class PojoClassPersister implements ClassPersister {
	private final ClassModel classModel;
	private final PersisterHandler handler;
	private final PojoSession session;
	
	public PojoClassPersister(ClassModel classModel, PersisterHandler handler, PojoSession session) {
		this.classModel = classModel;
		this.handler = handler;
		this.session = session;
	}
	
	/**
	 * Any failure, including one from either handler callback, is rethrown as a DataException
	 * naming the class and data; onCreated fires only once the bean has been created and saved.
	 */
	@Override
	public <T> T create(ClassData data) throws DataException {
		try {
			handler.aboutToCreate(classModel, data, session.getTransactionHandler());
			BeanPersister delegate = new BeanPersister(handler, session);
			Object createdObject = delegate.create(classModel, data);
			handler.onCreated(classModel, data, createdObject, session.getTransactionHandler());
			return (T) createdObject;
		} catch(Throwable t) {
			throw new DataException("An error occurred creating instance for class "+
					classModel.getNameAndId()+
					" with data\n"+
					data, t);
		}
	}
	
	@Override
	public int update(ClassKey key, ClassData data) throws DataException {
		// An invalid key returns 0 without calling either handler callback.
		if(!ClassKey.isValid(key)) return 0;
		handler.aboutToUpdate(classModel, key, data, session.getTransactionHandler());
		BeanPersister delegate = new BeanPersister(handler, session);
		int updateCount = delegate.update(classModel, key, data);
		handler.onUpdated(classModel, key, data, session.getTransactionHandler());
		return updateCount;
	}

	@Override
	public int delete(ClassKey key) throws DataException {		
		// Handler notification for deletes happens inside BeanDeleter.
		if(!ClassKey.isValid(key)) return 0;
		BeanDeleter deleter = new BeanDeleter(handler, session);
		return deleter.delete(classModel, key);
	}
	
	/**
	 * Queries the key attributes of every instance, adds each result to one ClassKey and deletes
	 * them all in one pass; when the query yields nothing, BeanDeleter returns 0 without notifying
	 * the handler.
	 */
	@Override
	public int deleteAll() throws DataException {
		BeanDeleter deleter = new BeanDeleter(handler, session);
		ClassKey key = ClassKey.of(classModel);
		Query query = QueryBuilder.from(classModel.getId()).select(classModel.getKeyAttributeIds()).build();
		for(Iterator<Object> iterator = session.iterate(query, Queries.EMPTY_QUERY_CONTEXT); iterator.hasNext();) {
			key.add(iterator.next());
		}
		return deleter.delete(classModel, key);
	}

}
