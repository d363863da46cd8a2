/*
 * Refresh listener that runs Hibernate's default refresh and then reinitialises blob properties of
 * entities whose class the domain model knows, so refreshed state and blob properties stay in
 * step.
 */
package com.cyderex.data.hibernate;

import com.cyderex.data.Beans;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;

import java.util.Map;

import org.hibernate.event.internal.DefaultRefreshEventListener;
import org.hibernate.event.spi.RefreshEvent;

public class RefreshEventListener extends DefaultRefreshEventListener {
  
  private static final long serialVersionUID = 1L;
  private final DomainModel domainModel;

  public RefreshEventListener(DomainModel domainModel) {
    this.domainModel = domainModel;
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public void onRefresh(RefreshEvent event, Map refreshedAlready) {
    // Objects already present in refreshedAlready are skipped entirely, so cascading refreshes do
    // not re-run the default handling or blob initialisation for the same object.
    if (!refreshedAlready.containsKey(event.getObject())) {
      super.onRefresh(event, refreshedAlready);
      ClassModel classModel = domainModel.getClassModel(event.getObject().getClass());
      if (classModel != null) {
        try {
          Beans.initBlobProperties(classModel, event.getObject());
        } catch (Throwable t) {
          throw new RuntimeException(t);
        }
      }
    }
  }
  
}
