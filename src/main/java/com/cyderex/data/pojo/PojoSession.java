/*
 * Answers queries and key lookups against the in-memory tables of a PojoDataSource and hands out
 * the persisters that change them. Each query builds a QueryEvaluator over the repository located
 * at call time, then wraps its result headers with either a full list or an iterator. Commit,
 * rollback, close and refresh do nothing: the session holds only its data source and handler, so
 * it has no pending work. The transaction handler is only stored and returned.
 */
package com.cyderex.data.pojo;

import com.cyderex.data.DataException;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.persisters.AssociationRolePersister;
import com.cyderex.data.ds.persisters.ClassPersister;
import com.cyderex.data.ds.persisters.DefaultPersisterHandler;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.pojo.persisters.PojoAssociationRolePersister;
import com.cyderex.data.pojo.persisters.PojoClassPersister;
import com.cyderex.data.pojo.query.QueryEvaluator;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.data.query.ResultList;
import com.cyderex.data.tx.TransactionHandler;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import java.util.Iterator;
import java.util.List;

/**
 * A {@link DataSourceSession} for POJOs.
 * 
 */
public class PojoSession implements DataSourceSession {

    private static final Log LOG = LogFactory.getLog(PojoSession.class);

    private final PojoDataSource dataSource;

    /**
     * Null when the session was opened through openSession() without a handler.
     */
    private final TransactionHandler transactionHandler;

    PojoSession(PojoDataSource dataSource, TransactionHandler transactionHandler) {
        this.dataSource = dataSource;
        this.transactionHandler = transactionHandler;
    }

    @Override
    public PojoDataSource getDataSource() {
        return dataSource;
    }

    /**
     * The session keeps no buffered changes, so there is nothing to flush.
     */
    @Override
    public void commit() throws DataException {
        // Do nothing!
    }

    @Override
    public void rollback() {
        // Do nothing!
    }

    @Override
    public void close() {
        // Do nothing!
    }

    @Override
    public <T> ResultList<T> list(Query query, QueryContext params) throws DataException {
        // Guarded so the query's string form is built only when tracing is on.
        if (LOG.isTraceEnabled()) {
            LOG.trace("Preparing POJO query for\n" + query);
        }

        // Located on every call rather than cached in the session.
        ClassBeanRepository repository = dataSource.getClassBeanRepository();
        QueryEvaluator<T> evaluator = new QueryEvaluator<T>(query, dataSource.getDomainModel(), repository);
        // Evaluates the whole query now; the headers are read from the evaluator afterwards.
        List<T> rows = evaluator.list(params);
        return new ResultList<T>(evaluator.getResultHeaders(), rows);
    }

    @Override
    public <T> ResultIterator<T> iterate(Query query, QueryContext params) throws DataException {

        if (LOG.isTraceEnabled()) {
            LOG.trace("Preparing POJO query for\n" + query);
        }

        ClassBeanRepository repository = dataSource.getClassBeanRepository();
        QueryEvaluator<T> evaluator = new QueryEvaluator<T>(query, dataSource.getDomainModel(), repository);
        // Unlike list, the rows are passed on as an Iterator rather than collected here.
        Iterator<T> iterator = evaluator.iterate(params);
        return new ResultIterator<T>(evaluator.getResultHeaders(), iterator);
    }

    @Override
    public <T> T get(ClassModel classModel, ClassKey key) throws DataException {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Retrieving class bean for " + classModel.getNameAndId() + " with key " + key);
        }
        // An invalid key returns null before the repository is touched, so no table is created for
        // the class.
        if (!ClassKey.isValid(key)) {
            return null;
        }

        // getTable creates an empty table for the class on first use; findByKey returns null when
        // no row has the key.
        Object row = dataSource.getClassBeanRepository().getTable(classModel).findByKey(key);
        if (LOG.isTraceEnabled()) {
            LOG.trace("Bean: " + row);
        }
        // Unchecked cast: the caller's T must match the bean class stored for this model, or a
        // ClassCastException arises at the caller.
        return (T) row;
    }

    @Override
    public ClassPersister createPersister(ClassModel classModel, PersisterHandler persisterHandler) throws DataException {
        // A null handler is replaced by a default one built from the model's domain.
        if (persisterHandler == null) {
            persisterHandler = new DefaultPersisterHandler(classModel.getDomainModel());
        }
        return new PojoClassPersister(classModel, persisterHandler, this);
    }

    @Override
    public AssociationRolePersister createPersister(AssociationRoleModel roleModel, PersisterHandler persisterHandler) throws DataException {
        if (persisterHandler == null) {
            persisterHandler = new DefaultPersisterHandler(roleModel.getDomainModel());
        }
        return new PojoAssociationRolePersister(roleModel, persisterHandler,  this);
    }

    @Override
    public void refresh(Object... objects) throws DataException {
        // Do nothing!
    }

    @Override
    public TransactionHandler getTransactionHandler() {
        return transactionHandler;
    }

}
