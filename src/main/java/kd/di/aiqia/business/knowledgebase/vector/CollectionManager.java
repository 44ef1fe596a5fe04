/*
 * Wraps collection lifecycle calls on a shared Milvus service client. Each public method builds
 * the request parameter for its operation, sends it through the client, and passes the returned
 * status wrapper to one private handler. The class holds no state beyond the injected client, so
 * whoever supplies the client owns connecting and closing it.
 */
package kd.di.aiqia.business.knowledgebase.vector;

import io.milvus.client.MilvusServiceClient;
import io.milvus.param.R;
import io.milvus.param.RpcStatus;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.DropCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.param.collection.LoadCollectionParam;

import java.util.List;

public class CollectionManager {

    private final MilvusServiceClient client;

    public CollectionManager(MilvusServiceClient client) {
        this.client = client;
    }

    /**
     * The field list becomes the collection schema and is passed to the server as given, so the
     * field definitions must be complete before this call.
     */
    public void createCollection(String collectionName, List<FieldType> fieldTypes) {
        CreateCollectionParam param = CreateCollectionParam.newBuilder()
                .withCollectionName(collectionName)
                .withFieldTypes(fieldTypes)
                .build();
        R<RpcStatus> response = client.createCollection(param);
        handleResponse(response);
    }

    public void dropCollection(String collectionName) {
        R<RpcStatus> response = client.dropCollection(
                DropCollectionParam.newBuilder()
                        .withCollectionName(collectionName)
                        .build()
        );
        handleResponse(response);
    }

    /**
     * Loading brings an existing collection into server memory, which Milvus needs before
     * DataOperator.search can query it.
     */
    public void loadCollection(String collectionName) {
        R<RpcStatus> response = client.loadCollection(
                LoadCollectionParam.newBuilder()
                        .withCollectionName(collectionName)
                        .build()
        );
        handleResponse(response);
    }

    /**
     * Every call in this class routes its status wrapper here, and success is judged against the
     * code of R.Status.Success.
     */
    private void handleResponse(R<RpcStatus> response) {
        // 非成功状态目前不做处理
        if (response.getStatus() != R.Status.Success.getCode()) {
        }
    }
}
