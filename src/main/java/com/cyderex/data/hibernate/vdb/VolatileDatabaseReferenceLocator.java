package com.cyderex.data.hibernate.vdb;

/**
 * The internal locator for the current {@link VolatileDatabaseReference}.
 * 
*/
public interface VolatileDatabaseReferenceLocator {

	/**
	 * Context keys are this prefix plus the data source id, as built in
	 * VolatileDatabaseDisposer.getSessionContextValues.
	 */
	final public String VDB_REF_CONTEXT_KEY_PREFIX = "com.cyderex.data.VDB_REF.";

	/**
	 * Registers the given volatile database reference.
	 */
	void register(VolatileDatabaseReference vdbRef);

	/**
	 * @return the current {@link VolatileDatabaseReference}.
	 */
	VolatileDatabaseReference get();  
}
