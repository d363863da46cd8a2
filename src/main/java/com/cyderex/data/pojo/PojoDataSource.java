/*
 * Exposes an in-memory bean store as a DataSource. The constructor copies the id, domain and
 * duration from the model and registers the instance in DataSourceRegistry, so creating one has a
 * global side effect. Each session it opens reaches the beans through getClassBeanRepository,
 * which asks the locator again with this source's id on every call.
 */
package com.cyderex.data.pojo;

import com.cyderex.data.DataException;
import com.cyderex.data.ds.DataSource;
import com.cyderex.data.ds.DataSourceRegistry;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.DataSourceModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.Duration;
import com.cyderex.data.model.PojoDataSourceModel;
import com.cyderex.data.tx.TransactionHandler;

/**
 * A {@link DataSource} for {@link PojoDataSourceModel}s.
 * 
 */
public class PojoDataSource implements DataSource {

    public static final String APP_ID = "application_beans";

    public static final String SESSION_ID = "session_beans";

    private final String id;

    private final PojoDataSourceModel dataSourceModel;

    private final Duration duration;

    private final DomainModel domain;

    private final ClassBeanRepositoryLocator locator;

    /**
     * Every field is assigned before registration passes this to the registry, so the getters
     * already work for anything the registry calls.
     */
    public PojoDataSource(PojoDataSourceModel dataSourceModel, ClassBeanRepositoryLocator locator) {
        this.id = dataSourceModel.getId();
        this.dataSourceModel = dataSourceModel;
        this.domain = dataSourceModel.getDomainModel();
        this.duration = dataSourceModel.getDuration();
        this.locator = locator;
        DataSourceRegistry.registerDataSource(dataSourceModel, this);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public DataSourceModel getDataSourceModel() {
        return dataSourceModel;
    }

    public Duration getDuration() {
        return duration;
    }

    @Override
    public DomainModel getDomainModel() {
        return domain;
    }

    @Override
    public void dispose() throws DataException {
        // Do nothing
    }

    /**
     * No transaction handler is attached to a session opened this way.
     */
    @Override
    public DataSourceSession openSession() throws DataException {
        return new PojoSession(this, null);
    }

    /**
     * No context-bound session exists for this source, so callers get null.
     */
    @Override
    public DataSourceSession getContextSession() throws DataException {
        return null;
    }

    @Override
    public DataSourceSession openSession(TransactionHandler transactionHandler) throws DataException {
        return new PojoSession(this, transactionHandler);
    }

    /**
     * Returns whatever the locator maps this id to, which may be null if it has none.
     */
    public ClassBeanRepository getClassBeanRepository() {
        return locator.locate(getId());
    }

}
