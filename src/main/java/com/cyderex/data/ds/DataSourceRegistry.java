package com.cyderex.data.ds;

import com.cyderex.data.DataException;
import com.cyderex.data.model.DataSourceModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the current data source references to be used for querying and persisting beans.  
 *
 */
public final class DataSourceRegistry {
  
  /**
   * One data source per model. ConcurrentHashMap rejects null keys and values, so a null model or
   * data source throws NullPointerException here instead of being stored or looked up.
   */
  private static final Map<DataSourceModel, DataSource> DATA_SOURCES = 
      new ConcurrentHashMap<DataSourceModel, DataSource>();

  /**
   * Default Constructor 
   */
  private DataSourceRegistry() {
  }
  
  /**
   * Registers a new data-source associated to the model specified. Calling this 
   * method will override the last data-source registered for the model
   * @param dataSourceModel the data source model to associate
   * @param dataSource the data-source that will be used to store and retrieve data
   */
  public static void registerDataSource(DataSourceModel dataSourceModel, 
      DataSource dataSource) {
    DATA_SOURCES.put(dataSourceModel, dataSource);
  }
  
  /**
   * Returns the data-source registered for a given data source model
   * @param dataSourceModel the data-source model to lookup for
   * @return returns the data-source instance registered for the data-source model, or null
   *         if no data source is found for the given model.
   * @throws DataException if any error occurs
   */
  public static <T extends DataSource> T getDataSource(DataSourceModel dataSourceModel) 
      throws DataException {
    // The cast is unchecked: asking for the wrong DataSource subtype fails with ClassCastException
    // at the caller's assignment, not here.
    return (T) DATA_SOURCES.get(dataSourceModel);
  }
  
}
