/*
 * Exposes one association role model as an AssociationRolePersister over a POJO session. Each call
 * logs at debug level, then hands the role with its source and target keys to a fresh
 * RolePersister. No state is kept between calls beyond the role, handler and session fixed at
 * construction.
 */
package com.cyderex.data.pojo.persisters;

import com.cyderex.data.DataException;
import com.cyderex.data.ds.persisters.AssociationRolePersister;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.pojo.PojoSession;
import com.cyderex.data.query.ClassKey;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

public class PojoAssociationRolePersister implements AssociationRolePersister {
	private static final Log LOG = LogFactory.getLog(PojoAssociationRolePersister.class);
	private final AssociationRoleModel roleModel;
	private final PersisterHandler handler;
	private final PojoSession session;
	
	public PojoAssociationRolePersister(AssociationRoleModel roleModel, PersisterHandler handler, PojoSession session) {
		this.roleModel = roleModel;
		this.handler = handler;
		this.session = session;
	}

	/**
	 * Returns the count reported by RolePersister.connect; the keys are passed on as given.
	 */
	@Override
	public int connect(ClassKey sourceKey, ClassKey targetKey)
			throws DataException {
	    if(LOG.isDebugEnabled()) {        
	        LOG.debug(new StringBuilder("Connecting role ")
	                .append(roleModel.getNameAndId())
	                .append(" with source-key ")
	                .append(sourceKey)
	                .append(" and target-key ")
	                .append(targetKey)
	                .toString());
	    }
		RolePersister rolePersister = new RolePersister(handler, session);
		return rolePersister.connect(roleModel, sourceKey, targetKey);
	}

	/**
	 * Mirror of connect, returning the count from RolePersister.disconnect.
	 */
	@Override
	public int disconnect(ClassKey sourceKey, ClassKey targetKey)
			throws DataException {
	    if(LOG.isDebugEnabled()) {        
            LOG.debug(new StringBuilder("Disconnecting role ")
                    .append(roleModel.getNameAndId())
                    .append(" with source-key ")
                    .append(sourceKey)
                    .append(" and target-key ")
                    .append(targetKey)
                    .toString());	        
	    }
		RolePersister rolePersister = new RolePersister(handler, session);
		return rolePersister.disconnect(roleModel, sourceKey, targetKey);
	}

}
