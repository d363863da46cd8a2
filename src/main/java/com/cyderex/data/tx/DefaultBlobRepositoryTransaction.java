package com.cyderex.data.tx;

import com.cyderex.data.DataException;
import com.cyderex.data.blob.BlobRepository;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Defers deletes until commit, and keeps backups of updated blobs plus a list of newly added ones
 * so rollback can undo them.
 */
public class DefaultBlobRepositoryTransaction extends AbstractTransaction
		implements BlobRepositoryTransaction {

	private final BlobRepository repository;
	private final Set<String> deletedResources = new HashSet<String>();
	private final Set<String> addedResources = new HashSet<String>();
	private final Map<String, String> updatedResources = new HashMap<String, String>();
	
	public DefaultBlobRepositoryTransaction(String id, BlobRepository repository) {
		super(id);
		this.repository = repository;
	}

	@Override
	public void aboutToDelete(String... ids) throws DataException {
		if (ids != null) {
			for (String id : ids) {
				deletedResources.add(id);
			}
		}
	}
	
	@Override
	public void aboutToUpdate(String... ids) throws DataException {
		if (ids != null) {
			for (String id : ids) {
				// An id already tracked keeps its first backup or stays added. A missing or empty
				// resource has nothing to restore, so rollback deletes it instead of copying a
				// backup back.
				if (addedResources.contains(id) || updatedResources.containsKey(id)) {
					continue;
				}
				BlobRepository.Resource resource = repository.getResource(id);
				if (resource != null && resource.getLength() > 0) {
					backupResource(id);
				} else {
					addedResources.add(id);
				}
			}
		}
	}
	
	@Override
	public void doCommit() throws DataException {
		// Deletes happen only at commit, so a rollback just forgets the pending ids.
		for (String deletedResource: deletedResources) {
			if (deletedResource != null) {
				repository.delete(deletedResource);
			}
		}
		deletedResources.clear();
		// Once committed, the backups are no longer needed.
		for (Map.Entry<String, String> entry: updatedResources.entrySet()) {
			if (entry.getValue() != null) {
				repository.delete(entry.getValue());
			} 
		}
		updatedResources.clear();
		addedResources.clear();
	}

	@Override
	public void doRollback() {
		// Each failure is logged and the loop goes on, so one bad resource does not block the
		// rest.
		for (String addedResource: addedResources) {
			if (addedResource != null) {
				try {
					repository.delete(addedResource);
				} catch (Exception e) {
					logError("Unable to delete resource " + addedResource, e);
				}
			}
		}
		addedResources.clear();
		for (Map.Entry<String, String> entry: updatedResources.entrySet()) {
			String id = entry.getKey();
			String backup = entry.getValue();
			try {
				// The current content is deleted before the backup is copied over it, and the
				// backup is removed after.
				repository.delete(id);
				repository.copy(backup, id);
				repository.delete(backup);
			} catch (Exception e) {
				logError("Unable to restore resource " + id, e);
			}
		}
		updatedResources.clear();
		deletedResources.clear();
	}

	private void backupResource(String id) throws DataException {
		if (id != null) {
			try {
				// For id "a.png" this gives "a.png.123.bak" when the clock reads 123 ms.
				String backup = id + "." + System.currentTimeMillis() + ".bak";
				repository.copy(id, backup);
				updatedResources.put(id, backup);
			} catch (Throwable exc) {
				throw new DataException("Unable to backup resource: '" + id + "'", exc );
			}
		}
	}	
}
