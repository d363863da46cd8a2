/*
 * Hooks into Hibernate's integrator mechanism for session factories built from a
 * HibernateConfiguration. In that case, post-load and refresh listeners backed by the data
 * source's domain model are registered ahead of Hibernate's own. Any other Configuration, the
 * metamodel-based integrate, and disintegrate leave the listeners unchanged.
 */
package com.cyderex.data.hibernate;

import com.cyderex.data.model.DomainModel;

import org.hibernate.cfg.Configuration;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.metamodel.source.MetadataImplementor;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;

public class DefaultSpiIntegrator implements Integrator {
	public void integrate(
			Configuration configuration,
			SessionFactoryImplementor sessionFactory,
			SessionFactoryServiceRegistry serviceRegistry) {
		// Only HibernateConfiguration carries the data source and its domain model, so other
		// Configuration types get no listeners.
		if (configuration instanceof HibernateConfiguration) {
			EventListenerRegistry eventRegistry = serviceRegistry.getService(EventListenerRegistry.class);
			DomainModel domainModel = ((HibernateConfiguration) configuration).getDataSource().getDomainModel();
			// prependListeners places each listener before those already registered for its event
			// type.
			eventRegistry.prependListeners(EventType.POST_LOAD, new PostLoadEventListener(domainModel));
			eventRegistry.prependListeners(EventType.REFRESH, new RefreshEventListener(domainModel));
		} 
	}

	public void integrate(
			MetadataImplementor metadata,
			SessionFactoryImplementor sessionFactory,
			SessionFactoryServiceRegistry serviceRegistry) {
	}

	public void disintegrate(SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
	}
}
