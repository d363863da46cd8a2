package com.cyderex.data.pojo;

/**
 * A strategy for locating a {@link ClassBeanRepository}.
 * 
 */
public interface ClassBeanRepositoryLocator {

    /**
     * PojoDataSource asks the locator on every repository access, so locate runs for each query
     * and lookup, not once.
     */
    public static final String REPOSITORY_KEY_PREFIX = "com.cyderex.data.ds.";

    /**
     * Locate the {@link ClassBeanRepository}.
     * 
     * @param dataSourceId The id of the {@link PojoDataSourceModel}. 
     * @return The {@link ClassBeanRepository} if any.
     */
    ClassBeanRepository locate(String dataSourceId);
}
