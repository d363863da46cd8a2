package com.cyderex.data.ds.persisters;

import com.cyderex.data.DataException;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.BlobRepository;
import com.cyderex.data.blob.EmptyBlob;
import com.cyderex.data.blob.VolatileResource;
import com.cyderex.data.cache.CacheProvider;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.Duration;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.tx.BlobRepositoryTransaction;
import com.cyderex.data.tx.TransactionHandler;
import com.cyderex.data.validation.DomainModelValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Default persister handler.
 */
public class DefaultPersisterHandler implements PersisterHandler {
	
	private final DomainModel domainModel;
	private final Set<VolatileResource> volatileResources = new HashSet<VolatileResource>();
	/**
	 * Supports are kept in registration order, and every lifecycle callback below visits them in
	 * that order.
	 */
	private final List<PersisterSupport> persisterSupports = new ArrayList<PersisterSupport>();
	
	/**
	 * Builds a default persister handler.
	 * @param domainModel the domain model
	 * @throws DataException if exception occurs registering internal support
	 */
	public DefaultPersisterHandler(DomainModel domainModel) throws DataException {
		this.domainModel = domainModel;
		// Runs from the constructor, so an overriding createStatePersisterSupport sees subclass
		// fields not yet initialized. Registered here, the state support always comes before any
		// validator or cache support.
		registerSupport(createStatePersisterSupport());
	}
	
	/**
	 * Creates the state persister support.
	 * @return the state persister support
	 * @throws DataException if the state persister support cannot be built
	 */
	protected PersisterSupport createStatePersisterSupport() throws DataException {
		return new StatePersisterSupport(this);
	}
	
	/**
	 * Registers domain data validator.
	 * @param domainValidator the domain data validator
	 * @throws DataException is the domain data validator cannot be registered.
	 */
	protected void registerDomainDataValidator(DomainModelValidator domainValidator) throws DataException {
		if (domainValidator != null) {
			registerSupport(new ClassValidationSupport(domainModel, domainValidator, this));
		}
	}

	/**
	 * Registers single data cache.
	 * @param cacheProvider the cache provider
	 * @throws DataException if the data cache cannot be registered
	 */
	protected void registerCacheProvider(CacheProvider cacheProvider) throws DataException {
		if (cacheProvider != null) {
			registerSupport(new CachePersisterSupport(domainModel, cacheProvider, this));
		}
	}
	
	/**
	 * Registers persister support
	 * @param persisterSupport the persister support
	 */
	public void registerSupport(PersisterSupport persisterSupport) {
		// A null support is ignored without error.
		if (persisterSupport != null) {
			persisterSupports.add(persisterSupport);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isCascadeDeleteRole(AssociationRoleModel relationRole) {
		return relationRole.isCascadeDelete();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean canDisconnect(AssociationRoleModel relationRole) {
		// No role is ever refused disconnection by this handler.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public String writeResource(BlobAttributeModel attributeModel, Blob resource, TransactionHandler txHandler) throws DataException {
		// An empty blob writes nothing, touches no transaction and yields a null id.
		if (resource instanceof EmptyBlob) {
			return null;
		}
		BlobRepository blobRepository = attributeModel.getBlobRepository();
		String resourceId = attributeModel.getBlobRepositoryHandler().createResourceForUpdate(attributeModel, resource, blobRepository);
		if (txHandler != null) {
			// The repository transaction is told about the id before the write, so it already
			// tracks the resource when bytes reach the repository. With a null txHandler the write
			// goes straight to the repository.
			locateBlobRepositoryTransaction(txHandler, blobRepository).aboutToUpdate(resourceId);
		}
		blobRepository.write(resourceId, resource);
		Duration duration = attributeModel.getParentClass().getDuration();
		// A resource is tracked as volatile only after the write has returned without throwing.
		if (duration.isVolatile()) {
			registerVolatileResource(new VolatileResource(resourceId, blobRepository, duration));
		}
		return resourceId;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void deleteResource(BlobAttributeModel attributeModel, String resourceId, TransactionHandler txHandler) throws DataException {
		// A null id means there is no stored resource, so nothing is deleted or recorded.
		if (resourceId == null) {
			return;
		}
		BlobRepository blobRepository = attributeModel.getBlobRepository();
		// Under a transaction the delete is deferred to its commit, so a rollback keeps the file.
		if (txHandler != null) {
			locateBlobRepositoryTransaction(txHandler, blobRepository).aboutToDelete(resourceId);
		} else {
			blobRepository.delete(resourceId);
		}
	}
	
	/**
	 * Lookups for a repository transaction, creating and registering one if none is found.
	 * @param txHandler the transaction handler
	 * @param repository the repository
	 * @return the repository transaction
	 * @throws DataException if no repository transaction can be located
	 */
	protected BlobRepositoryTransaction locateBlobRepositoryTransaction(TransactionHandler txHandler, BlobRepository repository) throws DataException {
		// Transactions are looked up by repository id, so all writes and deletes on one repository
		// within a handler share one transaction. Whatever is registered under that id must be a
		// BlobRepositoryTransaction, or the cast throws.
		BlobRepositoryTransaction transaction = (BlobRepositoryTransaction) txHandler.getTransaction(repository.getId());
		if (transaction == null) {
			transaction = repository.createTransaction(repository.getId());
			txHandler.registerTransaction(transaction);
		}
		return transaction;
	}

	/**
	 * Registers a volatile resource.
	 * @param volatileResource the volatile resource to register
	 */
	protected void registerVolatileResource(VolatileResource volatileResource) {
		// Held in a set, so registering an equal resource twice keeps one entry.
		volatileResources.add(volatileResource);
	}

	/**
	 * {@inheritDoc}
	 */
	public Set<VolatileResource> getVolatileResources() {
		// A read-only view: callers cannot change it, but it reflects resources registered later.
		return Collections.unmodifiableSet(volatileResources);
	}
	
    /**
     * {@inheritDoc}
     */
    public void aboutToCreate(ClassModel classModel, ClassData classData, TransactionHandler txHandler) throws DataException {
    	// The first support that throws stops the loop; later supports are not called for that
    	// event.
    	for (PersisterSupport persisterSupport : persisterSupports) {
    		persisterSupport.aboutToCreate(classModel, classData, txHandler);
    	}
    }

    /**
     * {@inheritDoc}
     */
	public void onCreated(ClassModel classModel, ClassData classData, Object bean, TransactionHandler txHandler) throws DataException {
    	for (PersisterSupport persisterSupport : persisterSupports) {
    		persisterSupport.onCreated(classModel, classData, bean, txHandler);
    	}
	}

	/**
     * {@inheritDoc}
     */
    public void aboutToUpdate(ClassModel classModel, ClassKey classKey, ClassData classData, TransactionHandler txHandler) throws DataException {
    	for (PersisterSupport persisterSupport : persisterSupports) {
    		persisterSupport.aboutToUpdate(classModel, classKey, classData, txHandler);
    	}
    }

    /**
     * {@inheritDoc}
     */
	public void onUpdated(ClassModel classModel, ClassKey classKey, ClassData classData, TransactionHandler txHandler) throws DataException {
    	for (PersisterSupport persisterSupport : persisterSupports) {
    		persisterSupport.onUpdated(classModel, classKey, classData, txHandler);
    	}
	}

	/**
     * {@inheritDoc}
     */
    public void aboutToDelete(ClassModel classModel, ClassKey classKey, TransactionHandler txHandler) throws DataException {
    	for (PersisterSupport persisterSupport : persisterSupports) {
    		persisterSupport.aboutToDelete(classModel, classKey, txHandler);
    	}
    }

    /**
     * {@inheritDoc}
     */
	public void onDeleted(ClassModel classModel, ClassKey classKey, TransactionHandler txHandler) throws DataException {
    	for (PersisterSupport persisterSupport : persisterSupports) {
    		persisterSupport.onDeleted(classModel, classKey, txHandler);
    	}
	}
	
	/**
     * {@inheritDoc}
     */
    public void aboutToDisconnect(AssociationRoleModel relationModel, ClassKey leftClassKey, ClassKey rightClassKey, TransactionHandler txHandler) throws DataException {
    	for (PersisterSupport persisterSupport : persisterSupports) {
    		persisterSupport.aboutToDisconnect(relationModel, leftClassKey, rightClassKey, txHandler);
    	}
    }
	
	/**
     * {@inheritDoc}
     */
    public void onConnected(AssociationRoleModel relationModel, ClassKey leftClassKey, ClassKey rightClassKey, TransactionHandler txHandler) throws DataException {
    	for (PersisterSupport persisterSupport : persisterSupports) {
    		persisterSupport.onConnected(relationModel, leftClassKey, rightClassKey, txHandler);
    	}
    }

}
