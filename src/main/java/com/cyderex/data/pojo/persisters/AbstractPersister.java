/*
 * Base for this package's persisters, holding the event handler and the session whose data source
 * they change.
 */
package com.cyderex.data.pojo.persisters;

import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.pojo.PojoSession;

abstract class AbstractPersister {
	protected final PersisterHandler handler;
	protected final PojoSession session;
	
	protected AbstractPersister(PersisterHandler handler, PojoSession session) {
		this.handler = handler;
		this.session = session;
	}
	

}
