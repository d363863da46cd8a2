/*
 * Association-role persister bound to one role model that renews the session's transaction and
 * then hands connecting or disconnecting to a new RolePersister built on the same handler and
 * session.
 */
package com.cyderex.data.hibernate.persisters;

import com.cyderex.data.DataException;
import com.cyderex.data.ds.persisters.AssociationRolePersister;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.hibernate.HibernateSession;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.query.ClassKey;

public class HibernateAssociationRolePersister implements AssociationRolePersister {
  private final AssociationRoleModel roleModel;
  private final PersisterHandler handler;
  private final HibernateSession session;
  
  public HibernateAssociationRolePersister(AssociationRoleModel roleModel, PersisterHandler handler, HibernateSession session) {
    this.roleModel = roleModel;
    this.handler = handler;
    this.session = session;
  }
  
  @Override
  public int connect(ClassKey sourceKey, ClassKey targetKey) throws DataException {
    // The transaction is renewed before each call so the role change runs in a fresh transaction
    // of this session.
    session.renewTransaction();
    RolePersister rolePersister = new RolePersister(handler, session);
    return rolePersister.connect(roleModel, sourceKey, targetKey);
  }
  
  @Override
  public int disconnect(ClassKey sourceKey, ClassKey targetKey) throws DataException {
    session.renewTransaction();
    RolePersister rolePersister = new RolePersister(handler, session);
    return rolePersister.disconnect(roleModel, sourceKey, targetKey);
  }
  
}
