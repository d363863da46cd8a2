/*
 * Contract for something that exposes session context values and can be disposed.
 */
package com.cyderex.data;

import java.util.Map;

public interface Disposer {

	Map<String, Object> getSessionContextValues();
	
	void dispose() throws DataException;

}
