package com.cyderex.data.ds.persisters;

import com.cyderex.data.DataException;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.tx.TransactionHandler;

/**
 * Persister i/o support interface.
 */
public interface PersisterSupport {

	/**
	 * Invoked before the start of the creation phase for an object.
	 * @param classModel the class-model.
	 * @param classData the data to create.
	 * @param txHandler the transaction handler.
	 * @throws DataException
	 */
    public void aboutToCreate(ClassModel classModel, ClassData classData, TransactionHandler txHandler) throws DataException;

	/**
	 * Invoked after the creation of an object.
	 * @param classModel the class-model.
	 * @param classData the data to create.
	 * @param id the created object.
	 * @param txHandler the transaction handler.
	 * @throws DataException
	 */
    public void onCreated(ClassModel classModel, ClassData classData, Object id, TransactionHandler txHandler) throws DataException;

	/**
	 * Invoked before the start of the update phase for an object.
	 * @param classModel the class-model.
	 * @param classKey the identifier of the object.
	 * @param classData the data to update.
	 * @param txHandler the transaction handler.
	 * @throws DataException
	 */
    public void aboutToUpdate(ClassModel classModel, ClassKey classKey, ClassData classData, TransactionHandler txHandler) throws DataException;

	/**
	 * Invoked after the update of an object.
	 * @param classModel the class-model.
	 * @param classKey the identifier of the object.
	 * @param classData the data.
	 * @param txHandler the transaction handler.
	 * @throws DataException
	 */
    public void onUpdated(ClassModel classModel, ClassKey classKey, ClassData classData, TransactionHandler txHandler) throws DataException;

    /**
	 * Invoked before the start of the delete phase for an object.
	 * @param classModel the class-model.
	 * @param classKey the identifier of the object.
	 * @param txHandler the transaction handler.
	 * @throws DataException
	 */
    public void aboutToDelete(ClassModel classModel, ClassKey classKey, TransactionHandler txHandler) throws DataException;

	/**
	 * Invoked after the delete of an object.
	 * @param classModel the class-model.
	 * @param classKey the identifier of the object.
	 * @param txHandler the transaction handler.
	 * @throws DataException
	 */
    public void onDeleted(ClassModel classModel, ClassKey classKey, TransactionHandler txHandler) throws DataException;

    /**
     * Invoked before disconnecting a relation.
     * @param relationModel the relation-model.
     * @param leftClassKey the source class-key.
     * @param rightClassKey the target class-key.
     * @param txHandler the transaction handler.
     * @throws DataException if something goes wrong disconnecting the object.
     */
    public void aboutToDisconnect(AssociationRoleModel relationModel, ClassKey leftClassKey, ClassKey rightClassKey, TransactionHandler txHandler) throws DataException;
    
    /**
     * Invoked after connecting a relation.
     * @param relationModel the relation-model.
     * @param leftClassKey the source class-key.
     * @param rightClassKey the target class-key.
     * @param txHandler the transaction handler.
     * @throws DataException if something goes wrong connecting the object.
     */
    public void onConnected(AssociationRoleModel relationModel, ClassKey leftClassKey, ClassKey rightClassKey, TransactionHandler txHandler) throws DataException;

}
