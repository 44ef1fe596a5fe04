/*
 * Creates an index on one field of a Milvus collection through the injected service client, then
 * passes the returned status to a private handler. Vector searches from DataOperator run against
 * such an index once the collection is loaded.
 */
package kd.di.aiqia.business.knowledgebase.vector;

import io.milvus.client.MilvusServiceClient;
import io.milvus.param.IndexType;
import io.milvus.param.R;
import io.milvus.param.RpcStatus;
import io.milvus.param.index.CreateIndexParam;

public class IndexManager {

    private final MilvusServiceClient client;

    public IndexManager(MilvusServiceClient client) {
        this.client = client;
    }

    /**
     * extraParams is a JSON string of build options for the chosen index type, forwarded unchanged
     * to the server.
     */
    public void createIndex(String collectionName,
                            String fieldName,
                            IndexType indexType,
                            String extraParams) {
        CreateIndexParam param = CreateIndexParam.newBuilder()
                .withCollectionName(collectionName)
                .withFieldName(fieldName)
                .withIndexType(indexType)
                .withExtraParam(extraParams)
                .build();
        R<RpcStatus> response = client.createIndex(param);
        handleResponse(response);
    }

    private void handleResponse(R<RpcStatus> response) {
    }
}
