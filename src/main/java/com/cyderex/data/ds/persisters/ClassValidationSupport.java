/*
 * Runs the domain validator on class instances right after they are created or updated and reports
 * any failure as a DataException. After a create, it validates the new bean passed in with the
 * data's raw values. After an update, it reloads and refreshes every instance the key denotes
 * inside a DataSourceWork and validates each one in turn. The validator only runs for class models
 * it reports as validable. All other persister hooks do nothing.
 */
package com.cyderex.data.ds.persisters;

import com.cyderex.data.DataException;
import com.cyderex.data.ds.DataSource;
import com.cyderex.data.ds.DataSourceRegistry;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.DataSourceWork;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.tx.TransactionHandler;
import com.cyderex.data.validation.DomainModelValidator;
import com.cyderex.data.validation.ValidationException;

/**
 * A persister support that validates data instances after they are created or
 * updated.
 *
 */
public class ClassValidationSupport implements PersisterSupport {

  /**
   * Decides which class models are validated and performs the validation.
   */
  private final DomainModelValidator domainValidator;
  /**
   * Passed on unchanged to every validate call.
   */
  private final PersisterHandler persisterHandler;

  /**
   * Creates a new persister support validating class instances
   * 
   * @param domainModelValidator the validator applied to the class instances
   */
  public ClassValidationSupport(DomainModel domainModel,
      DomainModelValidator domainModelValidator, PersisterHandler persisterHandler) {
    this.domainValidator = domainModelValidator;
    this.persisterHandler = persisterHandler;
  }

  @Override
  public void aboutToCreate(ClassModel classModel, ClassData data,
      TransactionHandler transactionHandler) throws DataException {
  }

  @Override
  public void onCreated(ClassModel classModel, ClassData data,
      Object bean, TransactionHandler transactionHandler)
      throws DataException {
    if (domainValidator.isValidable(classModel)) {
      try {
        // Raw values hold the password values as given, before encryption, so the validator sees
        // clear input alongside the bean.
        domainValidator.validate(classModel, data.getRawValues(), bean,
            transactionHandler, persisterHandler);
      } catch (DataException e) {
        // Both failure kinds are wrapped with the class name; the message tells an error during
        // validation apart from a failed validation.
        throw new DataException("An error occurred validating class " + classModel.getNameAndId(), e);
      } catch (ValidationException e) {
        throw new DataException("Validation failed on-create for class " + 
          classModel.getNameAndId(), e);
      }
    }
  }
  
  @Override
  public void aboutToUpdate(final ClassModel classModel, ClassKey key, ClassData data, 
      TransactionHandler transactionHandler) throws DataException {
  }

  @Override
  public void onUpdated(final ClassModel classModel, final ClassKey key, final ClassData data,
      TransactionHandler transactionHandler) throws DataException {
    if (domainValidator.isValidable(classModel)) {
      // The data source is resolved from the class's data-source model through the registry.
      DataSource dataSource = DataSourceRegistry.getDataSource(classModel.getDataSourceModel());
      // The work reuses the context session or opens one with this transaction handler, commits if
      // the loop ends, and rolls back on any exception.
      new DataSourceWork<Void>(dataSource, transactionHandler) {
        @Override
        protected Void doWork(DataSourceSession session)
            throws DataException {
          // A key may denote several instances; a size-3 key validates three beans in order, and
          // the first failure ends the loop and rolls back the work.
          for (int i = 0; i < key.size(); i++) {
            ClassKey ikey = key.getKeyAt(i);
            try {
              Object bean = session.get(classModel, ikey);
              // Refreshing makes the bean hold the latest stored contents after the update.
              session.refresh(bean);
              domainValidator.validate(classModel, data.getRawValues(), 
                  bean, session.getTransactionHandler(), persisterHandler);
            } catch (DataException e) {
              throw new DataException(
                  "An error occurred validating class " + 
                      classModel.getNameAndId() + " with key " + ikey, e);
            } catch (ValidationException e) {
              throw new DataException(
                  "Validation failed on-update for class " + 
                      classModel.getNameAndId() + " with key " + ikey, e);
            }
          }
          // The work yields no result; it exists only for its session and transaction handling.
          return null;
        }
      }.execute();
    }

  }

  @Override
  public void aboutToDelete(ClassModel classModel, ClassKey key,
      TransactionHandler transactionHandler) throws DataException {
  }

  @Override
  public void onDeleted(ClassModel classModel, ClassKey key,
      TransactionHandler transactionHandler) throws DataException {
  }

  @Override
  public void aboutToDisconnect(AssociationRoleModel roleModel,
      ClassKey sourceKey, ClassKey targetKey,
      TransactionHandler transactionHandler) throws DataException {
  }
  
  @Override
  public void onConnected(AssociationRoleModel roleModel, ClassKey sourceKey,
      ClassKey targetKey, TransactionHandler transactionHandler) throws DataException {
  }

}
