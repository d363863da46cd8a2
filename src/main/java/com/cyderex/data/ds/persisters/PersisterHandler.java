package com.cyderex.data.ds.persisters;

import com.cyderex.data.DataException;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.VolatileResource;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.tx.TransactionHandler;

import java.util.Set;

/**
 * Persister handler, allows to write/remove blobs and to manage cascade operations on relations.
 */
public interface PersisterHandler extends PersisterSupport {

	/**
	 * As cascade delete.
	 * @param relationModelRole the relation role.
	 * @return true if the relation role is cascade.
	 */
	public boolean isCascadeDeleteRole(AssociationRoleModel relationModelRole);
	
	/**
	 * Allows and denies to disconnect attributes without having delete them.
	 * @param relationModelRole the relation role.
	 * @return true if the attribute can be disconnected.
	 */
	public boolean canDisconnect(AssociationRoleModel relationModelRole);
	
    /**
     * Writes the file referenced by the LOB and returns the updated identifier.
	 * @param lobModel the LOB Model.
     * @param readableResource the readable resource.
     * @param transactionHandler the transaction handler.
     * @return the id of the write resource.
     * @throws DataException if the error during the write.
     */
    public String writeResource(BlobAttributeModel lobModel, Blob readableResource, TransactionHandler transactionHandler) throws DataException;    
    
    /**
     * Delete the resource referenced by 'resourceId'.
     * @param lobModel the LOB Model.
     * @param resourceId the old resource id.
     * @param transactionHandler the transaction handler.
     * @throws DataException if the error during the delete.
     */
    public void deleteResource(BlobAttributeModel lobModel, String resourceId, TransactionHandler transactionHandler) throws DataException;
    
    /**
     * Returns the set of volatile resources managed.
     * @return the set of volatile resources managed.
     */
    public Set<VolatileResource> getVolatileResources();    
}
