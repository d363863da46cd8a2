/*
 * Post-load listener that runs Hibernate's default handling, then looks up the loaded entity's
 * class in the domain model and, if the class is modelled, initialises its blob properties.
 * Entities whose class has no model pass through unchanged.
 */
package com.cyderex.data.hibernate;

import com.cyderex.data.Beans;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;

import org.hibernate.event.internal.DefaultPostLoadEventListener;
import org.hibernate.event.spi.PostLoadEvent;

public class PostLoadEventListener extends DefaultPostLoadEventListener {
  
  private static final long serialVersionUID = 1L;
  private final DomainModel domainModel;

  public PostLoadEventListener(DomainModel domainModel) {
    this.domainModel = domainModel;
  }

  @Override
  public void onPostLoad(PostLoadEvent event) {
    super.onPostLoad(event);
    if (event.getEntity() != null) {
      ClassModel classModel = domainModel.getClassModel(event.getEntity().getClass());
      if (classModel != null) {
        try {
          Beans.initBlobProperties(classModel, event.getEntity());
        } catch (Throwable t) {
          // Checked failures are wrapped so they fit the listener signature and abort the load.
          throw new RuntimeException(t);
        }
      }
    }
  }
  
}
