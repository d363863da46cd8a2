/*
 * Turns the raw tuple value of a blob attribute into a blob object. For data-source storage, the
 * blob is named by the value or the attribute's default name, and is identified by a ClassKey of
 * the parent class plus the tuple values of the node's required nodes, found through queryOutputs.
 * Any other storage wraps a non-null value as a repository blob.
 */
package com.cyderex.data.hibernate.query;

import com.cyderex.data.blob.BlobFactory;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.StorageType;
import com.cyderex.data.query.ClassKey;

public class BlobAttributeOutputTransformer implements OutputTransformer {

  private final BlobAttributeModel attribute;

  public BlobAttributeOutputTransformer(BlobAttributeModel attribute) {
    this.attribute = attribute;
  }

  @Override
  public Object transform(QueryNode node, int index, Object[] tuple,
    QueryOutputs queryOutputs) {
    if (StorageType.DATA_SOURCE == attribute.getBlobStorageType()) {
      // A null value is no blob only when a reference column is used; otherwise the default name
      // stands in.
      if (tuple[index] == null && attribute.useBlobReferenceColumn()) {
        return null;
      }
      String blobName = tuple[index] != null ? tuple[index].toString()
        : attribute.getBlobDefaultName();
      Object[] values = new Object[node.requiredNodes.length];
      for (int j = 0; j < values.length; j++) {
        String requiredNodeId = node.requiredNodes[j];
        values[j] = tuple[queryOutputs.getIndex(requiredNodeId)];
      }
      ClassKey objectId = ClassKey.of(attribute.getParentClass()).add(
        values);
      return BlobFactory.newDataSourceBlob(attribute, blobName, objectId);
    } else {
      if (tuple[index] == null) {
        return null;
      }
      return BlobFactory.newRepositoryBlob(attribute, tuple[index].toString());
    }
  }
}
