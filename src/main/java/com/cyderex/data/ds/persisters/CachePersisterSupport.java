/*
 * Clears cached data for each class model whose instances a persist operation touches, acting as a
 * PersisterSupport hook set. Create, update and delete clear the cache of the affected class once
 * the change is done. Connect clears the caches of both classes of the association role after the
 * link is made, and disconnect clears them before the link is removed. The aboutToCreate,
 * aboutToUpdate and aboutToDelete hooks do nothing.
 */
package com.cyderex.data.ds.persisters;

import com.cyderex.data.DataException;
import com.cyderex.data.cache.CacheProvider;
import com.cyderex.data.cache.DomainClassCache;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.tx.TransactionHandler;

/**
 * A persister support that triggers cache elements invalidations when data
 * instances change.
 *
 */
public class CachePersisterSupport implements PersisterSupport {

  /**
   * Used at each invalidation to look up the cache of the class model concerned.
   */
  private final CacheProvider cacheProvider;

  /**
   * Creates a new persister supporting caches invalidation
   */
  public CachePersisterSupport(DomainModel domainModel,
      CacheProvider cacheProvider, PersisterHandler persisterHandler) {
    this.cacheProvider = cacheProvider;
  }

  @Override
  public void aboutToCreate(ClassModel classModel, ClassData data,
      TransactionHandler transactionHandler) throws DataException {
  }

  @Override
  public void onCreated(ClassModel classModel, ClassData data, Object bean,
      TransactionHandler transactionHandler) throws DataException {
    // Invalidation covers the whole class model, so the created bean and its data are not needed
    // here.
    invalidate(classModel);
  }
  
  @Override
  public void aboutToUpdate(ClassModel classModel, ClassKey key,
      ClassData data,  TransactionHandler transactionHandler) throws DataException {
  }
  
  @Override
  public void onUpdated(ClassModel classModel, ClassKey key, 
      ClassData data, TransactionHandler transactionHandler) throws DataException {
    // The key is ignored: every cached entry of the class is dropped, not only the updated
    // instances.
    invalidate(classModel);
  }

  @Override
  public void aboutToDelete(ClassModel classModel, ClassKey key,
      TransactionHandler transactionHandler) throws DataException {
  }

  @Override
  public void onDeleted(ClassModel classModel, ClassKey key,
      TransactionHandler transactionHandler) throws DataException {
    invalidate(classModel);
  }

  @Override
  public void aboutToDisconnect(AssociationRoleModel roleModel,
      ClassKey sourceKey, ClassKey targetKey,
      TransactionHandler transactionHandler) throws DataException {
    // An association role links two classes, so both ends are invalidated, since cached data of
    // either side may reflect the link.
    invalidate(roleModel.getSourceClassModel());
    invalidate(roleModel.getTargetClassModel());
  }
  
  @Override
  public void onConnected(AssociationRoleModel roleModel, ClassKey sourceKey,
      ClassKey targetKey, TransactionHandler transactionHandler) throws DataException {
    invalidate(roleModel.getSourceClassModel());
    invalidate(roleModel.getTargetClassModel());
  }

  /**
   * Looks up the cache for the class model and drops its entries; a class with no cache gets null
   * from the provider and is skipped.
   */
  private void invalidate(ClassModel classModel) {
    DomainClassCache cache = cacheProvider.getCache(classModel);
    if (cache != null) {
      cache.invalidateFor(classModel);
    }
  }
  
}
