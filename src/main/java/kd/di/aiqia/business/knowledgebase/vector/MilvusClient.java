/*
 * Opens one authenticated Milvus connection from host, port and credentials and exposes it so the
 * manager and operator classes can share it. close releases it, so it belongs after all work
 * through that shared client.
 */
package kd.di.aiqia.business.knowledgebase.vector;

import io.milvus.client.MilvusServiceClient;
import io.milvus.param.ConnectParam;

public class MilvusClient {

    private final MilvusServiceClient client;

    public MilvusClient(String host, int port, String username, String pwd) {
        ConnectParam connectParam = ConnectParam.newBuilder()
                .withHost(host)
                .withPort(port)
                .withAuthorization(username,pwd)
                .build();
        this.client = new MilvusServiceClient(connectParam);
    }

    public MilvusServiceClient getClient() {
        return client;
    }

    public void close() {
        client.close();
    }

}
