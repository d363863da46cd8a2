/*
 * Wraps a Hibernate SessionFactory in a JDK dynamic proxy that forwards every call to the real
 * factory and intercepts openSession. When the data source has a session reference, each opened
 * session gets the ownerFilter enabled with the current owner id, and every opened session is
 * wrapped in a second proxy. That session proxy writes the owner id into the WROWNERID property of
 * beans passed to save, saveOrUpdate and update, and into the ids of two-argument get and load,
 * before forwarding the call. It also compares proxies by their wrapped sessions in equals and
 * exposes the wrapped session through getDelegate.
 */
package com.cyderex.data.hibernate.vdb;

import com.cyderex.data.Beans;
import com.cyderex.data.DataException;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.Type;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.SharedSessionContract;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.engine.transaction.spi.TransactionContext;
import org.hibernate.event.spi.EventSource;

/**
 * 
 * The proxy capable of set the <code>WROWNERID</code> to each persisted object.
 */
class HibernateSessionFactoryProxyFactory {

	private static final String OWNER_ID_PROPERTY_NAME = "WROWNERID";

	private HibernateSessionFactoryProxyFactory() { }

	public static SessionFactory createFilterAwareSessionFactory(VolatileHibernateDataSource dataSource, SessionFactory delegate) throws DataException {
		try {
			SessionFactoryInvocationHandler handler = new SessionFactoryInvocationHandler(dataSource, delegate);
			// The proxy class is defined in the delegate's class loader and implements both
			// SessionFactory and SessionFactoryImplementor, so callers that cast to the
			// implementor keep working.
			Class<?> proxyClass = Proxy.getProxyClass(delegate.getClass().getClassLoader(), FilterAwareSessionFactory.class);
			Constructor<?> constructor = proxyClass.getConstructor(new Class[] { InvocationHandler.class });
			return (SessionFactory) constructor.newInstance(new Object[] { handler });
		} catch (Exception ex) {
			throw new DataException("Unable to create proxy for session factory", ex);
		}
	}

	private static Session createFilterAwareSession(VolatileDatabaseReference vdbRef, Session delegate) throws DataException {
		try {
			SessionInvocationHandler handler = new SessionInvocationHandler(vdbRef, delegate);
			// Built the same way for sessions; the proxy implements every interface listed in
			// FilterAwareSession, so casts to SessionImplementor, EventSource and the rest
			// succeed.
			Class<?> proxyClass = Proxy.getProxyClass(delegate.getClass().getClassLoader(), FilterAwareSession.class);
			Constructor<?> constructor = proxyClass.getConstructor(new Class[] { InvocationHandler.class });
			return (Session) constructor.newInstance(new Object[] { handler });
		} catch (Exception ex) {
			throw new DataException("Unable to create proxy for session", ex);
		}
	}

	/**
	 * getDelegate is added so that one session proxy can reach another proxy's wrapped session in
	 * equals.
	 */
	private interface FilterAwareSession extends EventSource, Serializable, SharedSessionContract, SessionImplementor, TransactionContext {
		
		// Providing the contract to the delegate
		
		Session getDelegate();
	}

	private interface FilterAwareSessionFactory extends SessionFactory, SessionFactoryImplementor {  }
	
	@SuppressWarnings("unused")
	private static class SessionFactoryInvocationHandler implements InvocationHandler {

		private final VolatileHibernateDataSource dataSource;
		private final SessionFactory delegate;

		public SessionFactoryInvocationHandler(VolatileHibernateDataSource dataSource, SessionFactory delegate) {
			this.dataSource = dataSource;
			this.delegate = delegate;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Object result;
			try {
				result = method.invoke(delegate, args);
			} catch (InvocationTargetException t) {
				// Rethrows the delegate's own exception rather than the reflection wrapper.
				throw t.getTargetException();
			}
			// Only openSession results are altered; every other call returns the delegate's result
			// as is.
			if ("openSession".equals(method.getName()) && result instanceof Session) {
				Session session = (Session) result;
				VolatileDatabaseReference vdbRef = dataSource.getSessionDatabaseReference();
				if (vdbRef != null) {
					session.enableFilter("ownerFilter").setParameter("ownerId", vdbRef.getOwnerId());
				}
				// The session is wrapped even without a reference. Its vdbRef is then null, and
				// the owner-id helpers, which swallow all exceptions, leave beans unchanged.
				result = createFilterAwareSession(vdbRef, session);
			}
			return result;
		}
	}

	@SuppressWarnings("unused")
	private static class SessionInvocationHandler implements InvocationHandler {

		private final VolatileDatabaseReference vdbRef;
		private final Session delegate;

		public SessionInvocationHandler(VolatileDatabaseReference vdbRef, Session delegate) {
			this.vdbRef = vdbRef;
			this.delegate = delegate;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			
			// Insert in the object the owner id.
			if ("save".equals(method.getName()) || "saveOrUpdate".equals(method.getName()) || "update".equals(method.getName())) {
				 // The one-argument form takes the entity; in the two-argument overloads the
				 // entity is the second argument.
				 if (args.length == 1) { // save(object)
					setOwnerId(args[0], vdbRef); // Set the owner id
				} else {
					setOwnerId(args[1], vdbRef); // save(id, object)
				}
			} else if ("get".equals(method.getName()) || "load".equals(method.getName())) {
				// Only two-argument forms are handled. If the first argument is not a Class, the
				// cast in setOwnerIdForFetch fails and the failure is ignored.
				if (args.length == 2) { // get(Class, id)
					// May replace args[1] in place; the same array is passed to the delegate
					// below, so the delegate sees the replaced id.
					setOwnerIdForFetch(args, vdbRef);
				} 
			} else if ("equals".equals(method.getName())) {
				Object param = args[0];
				// Two proxies of the same session compare equal because their wrapped sessions are
				// compared; any other argument falls through to the delegate's own equals.
				if (param instanceof FilterAwareSession) {
					return method.invoke(delegate, ((FilterAwareSession) param).getDelegate());
				}
			} else if ("getDelegate".equals(method.getName())) {
				return delegate;
			}
			try {
				return method.invoke(delegate, args);
			} catch (InvocationTargetException t) {
				throw t.getTargetException();
			}
		}
	}

	/**
	 * Writes the owner id only when the bean has a writable WROWNERID property; any error,
	 * including a null bean or reference, is swallowed.
	 */
	private static void setOwnerId(Object bean, VolatileDatabaseReference vdbRef) {
		try {
			if (PropertyUtils.isWriteable(bean, OWNER_ID_PROPERTY_NAME)) {
				PropertyUtils.setProperty(bean, OWNER_ID_PROPERTY_NAME, vdbRef.getOwnerId());
			}
		} catch (Exception e) {
		}
	}
	
 	/**
 	 * Rewrites the id argument of get or load so that the lookup carries the owner id. Errors of
 	 * any kind are swallowed, and the arguments stay as they were at that point.
 	 */
 	private static void setOwnerIdForFetch(Object[] args, VolatileDatabaseReference vdbRef) {
		try {
			Class<?> clazz = (Class<?>) args[0];  
			ClassModel classModel = vdbRef.getDataSource().getDomainModel().getClassModel(clazz);  
			Object bean = args[1]; 
			List<AttributeModel> keyAttributes = classModel.getKeyAttributes();
			// A composite key arrives as a key bean, and the owner id is written into it.
			if (keyAttributes.size() > 1) { // Composite key. It set the ownerId (must be always present) 
				if (bean != null &&  PropertyUtils.isWriteable(bean, OWNER_ID_PROPERTY_NAME)) { 
					PropertyUtils.setProperty(bean, OWNER_ID_PROPERTY_NAME, vdbRef.getOwnerId());
				}
			} else if (keyAttributes.size() == 1 && Type.STRING == keyAttributes.get(0).getType()) {
				// A plain id, e.g. get(Customer.class, "C7"), becomes a new instance of the class
				// whose key property is "C7". That bean replaces the id and then receives
				// WROWNERID.
				if (!clazz.isInstance(bean)) { // keyAttribute on a String attribute(probably)
					Object keyBean = Beans.newInstance(clazz);
					// Convert the id into the class 
					String propertyName = keyAttributes.get(0).getPropertyName();
					Beans.setProperty(keyBean, propertyName, args[1]);
					args[1] = keyBean;
				}
				bean = args[1]; 
				if (bean != null &&  PropertyUtils.isWriteable(bean, OWNER_ID_PROPERTY_NAME)) { 
					PropertyUtils.setProperty(bean, OWNER_ID_PROPERTY_NAME, vdbRef.getOwnerId());
				}
			}
		} catch (Throwable e) { }
	}
}
