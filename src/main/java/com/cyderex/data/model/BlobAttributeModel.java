/*
 * Extends attribute settings with blob storage options read from the same XML element: property
 * names, a default name, an upload path, storage type and update and delete policies. For
 * REPOSITORY storage it also resolves a blob repository from the domain and a repository handler,
 * either a class named in the element or the default handler. It replaces the parent's null
 * default output transformer with a blob-specific one.
 */
package com.cyderex.data.model;

import com.cyderex.commons.base.Strings2;
import com.cyderex.data.DataException;
import com.cyderex.data.blob.BlobRepository;
import com.cyderex.data.blob.BlobRepositoryHandler;
import com.cyderex.data.blob.DefaultBlobRepositoryHandler;
import com.cyderex.data.hibernate.query.BlobAttributeOutputTransformer;
import com.cyderex.data.hibernate.query.OutputTransformer;

import org.dom4j.Element;

public class BlobAttributeModel extends AttributeModel {

  private final String blobDefName;
  private final String blobRepositoryPath;
  private final String blobRefPropertyName;
  private final String blobBinaryPropertyName;
  private final boolean useBlobRefColumn;
  private final StorageType blobStorageType;
  private final UpdatePolicy blobUpdatePolicy;
  private final DeletePolicy blobDeletePolicy;

  private final BlobRepository blobRepository;
  private final BlobRepositoryHandler blobRepositoryHandler;

  BlobAttributeModel(Element descr, DefaultDomainModel domainModel)
      throws DataException {
    super(descr, domainModel);

    this.blobRefPropertyName = descr.attributeValue("refFieldName", null);
    this.blobBinaryPropertyName = descr.attributeValue("binaryFieldName", null);
    this.blobDefName = descr.attributeValue("defBlobName", null);
    // Without an uploadPath the inherited classId is used as the repository path.
    this.blobRepositoryPath = descr.attributeValue("uploadPath", classId);
    this.useBlobRefColumn = "true".equals(descr.attributeValue("useRefColumn"));
    this.blobStorageType = StorageType.get(descr.attributeValue("storageType"));
    this.blobUpdatePolicy = UpdatePolicy.get(
        descr.attributeValue("uploadPolicy"));
    this.blobDeletePolicy = DeletePolicy.get(
        descr.attributeValue("deletePolicy"));

    // The handler and repository are set only for REPOSITORY storage; for any other storage type
    // both stay null.
    if (StorageType.REPOSITORY == getBlobStorageType()) {
      String repoHandler = descr.attributeValue("repoHandler", null);
      if (repoHandler != null) {
        try {
          // The handler is created through its no-argument constructor; a class that is not a
          // BlobRepositoryHandler fails at the cast, and that failure is wrapped in DataException
          // like the load errors.
          this.blobRepositoryHandler = (BlobRepositoryHandler) domainModel
              .getConfiguration().getClassLoader().loadClass(repoHandler)
              .newInstance();
        } catch (Exception e) {
          throw new DataException(
              new StringBuilder().append("Unable to create the ")
                  .append("repository handler from class ")
                  .append(repoHandler)
                  .toString(), e);
        }
      } else {
        this.blobRepositoryHandler = DefaultBlobRepositoryHandler.INSTANCE;
      }
      // Without a blobRepository attribute the domain's default repository id is used.
      this.blobRepository = domain.getBlobRepository(
          descr.attributeValue("blobRepository", DomainModel.DEFAULT_BLOB_REPOSITORY_ID));
    } else {
      this.blobRepositoryHandler = null;
      this.blobRepository = null;
    }
  }

  /**
   * Runs from the superclass constructor, before this constructor assigns the blob fields, so the
   * transformer receives this while those fields are still unset.
   */
  protected OutputTransformer createOutputTransformer(String className,
      ClassLoader classLoader) throws DataException {
    // A blank class name gives the blob transformer instead of null, so blob attributes always
    // have a transformer unless a named class fails.
    if (Strings2.isBlank(className)) {
      return new BlobAttributeOutputTransformer(this);
    } else {
      return super.createOutputTransformer(className, classLoader);
    }
  }

  public String getBlobDefaultName() {
    return blobDefName;
  }

  public String getBlobRepositoryPath() {
    return blobRepositoryPath;
  }

  public String getBlobRefPropertyName() {
    return blobRefPropertyName;
  }

  public String getBlobBinaryPropertyName() {
    return blobBinaryPropertyName;
  }

  public boolean useBlobReferenceColumn() {
    return useBlobRefColumn;
  }

  public StorageType getBlobStorageType() {
    return blobStorageType;
  }

  public UpdatePolicy getBlobUpdatePolicy() {
    return blobUpdatePolicy;
  }

  public DeletePolicy getBlobDeletePolicy() {
    return blobDeletePolicy;
  }

  public BlobRepository getBlobRepository() {
    return blobRepository;
  }

  public BlobRepositoryHandler getBlobRepositoryHandler() {
    return blobRepositoryHandler;
  }
}
