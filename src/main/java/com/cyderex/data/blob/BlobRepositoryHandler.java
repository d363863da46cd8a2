/*
 * Contract for creating a repository resource ready for an update, either from a blob attribute
 * and its blob or from an explicit prefix, retention period and update policy. Both return a
 * String.
 */
package com.cyderex.data.blob;

import com.cyderex.data.DataException;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.Duration;
import com.cyderex.data.model.UpdatePolicy;

public interface BlobRepositoryHandler {

	String createResourceForUpdate(BlobAttributeModel attribute, Blob blob, 
			BlobRepository repository) throws DataException;

	String createResourceForUpdate(String localBlobRepositoryPrefix, 
			Duration retentionPeriod, UpdatePolicy updatePolicy,
			BlobRepository repository) throws DataException;

}
