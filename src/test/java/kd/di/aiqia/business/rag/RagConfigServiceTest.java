/*
 * Tests RagConfigService against the replacement image search and Milvus server that
 * QuoteAssistantExample.startImageSearch starts before each test and closes after it. setUp also
 * reads the enabled RAG config, whose host, port and collection every call uses. syncData is
 * checked on which materials end up stored, on keeping the old collection when nothing can be
 * synced, and on closing each client it opens. testConn is checked against the server and against
 * a port nobody listens on. storedMaterials reads back every stored id for comparison.
 */
package kd.di.aiqia.business.rag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import io.milvus.client.MilvusClient;
import io.milvus.client.MilvusServiceClient;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Host;
import kd.bos.example.QuoteAssistantExample;
import kd.di.aiqia.business.knowledgebase.vector.DataOperator;
import kd.di.aiqia.common.entity.rag.RagResult;

class RagConfigServiceTest {

    private final RagConfigService service = new RagConfigService();
    /**
     * Closes the replacement services in tearDown, so each test starts its own.
     */
    private AutoCloseable replacements;
    private DynamicObject config;

    @BeforeEach
    void setUp() throws Exception {
        H2Host.boot();
        replacements = QuoteAssistantExample.startImageSearch();
        config = service.getEnableRagConfig();
    }

    @AfterEach
    void tearDown() throws Exception {
        replacements.close();
    }

    @Test
    void syncDataStoresTheMaterialsWithPicturesInANewCollection() {
        // 3004 has no picture, so only 3001 to 3003 are stored.
        RagResult result = service.syncData(config, List.of(3001L, 3002L, 3003L, 3004L));

        assertTrue(result.isStatus());
        assertEquals("物料数据同步成功", result.getMessage());
        assertEquals(Set.of(3001L, 3002L, 3003L), storedMaterials());
    }

    @Test
    void syncDataWithNoVectorsKeepsTheOldCollection() {
        service.syncData(config, List.of(3001L, 3002L));

        // 3004 and 3005 give no vectors, so the sync reports failure and the collection from the
        // first sync stays in place.
        RagResult result = service.syncData(config, List.of(3004L, 3005L));

        assertFalse(result.isStatus());
        assertEquals("无数据需要同步", result.getMessage());
        assertEquals(Set.of(3001L, 3002L), storedMaterials());
        // An empty id list gives the same message.
        assertEquals("无数据需要同步", service.syncData(config, List.of()).getMessage());
    }

    @Test
    void syncDataClosesEveryMilvusClientItOpens() {
        List<MilvusServiceClient> clients = new ArrayList<>();
        // Records every client the service opens, so the test can check afterwards that each was
        // closed.
        RagConfigService counting = new RagConfigService() {
            @Override
            public MilvusClient getClient(String ip, Integer port, String username, String pwd) {
                clients.add((MilvusServiceClient) super.getClient(ip, port, username, pwd));
                return clients.get(clients.size() - 1);
            }
        };

        assertTrue(counting.syncData(config, List.of(3001L)).isStatus());

        // One sync opens two clients, and neither is ready afterwards.
        assertEquals(2, clients.size());
        assertTrue(clients.stream().noneMatch(MilvusServiceClient::clientIsReady));
    }

    @Test
    void testConnSucceedsOnTheServerAndFailsOnAClosedPort() throws Exception {
        assertEquals("连接成功！", service.testConn("localhost", config.getInt("port"), "root", "Milvus").getMessage());
        int closedPort;
        // Port 0 makes the system pick a free port; closing the socket leaves nothing listening
        // there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        RagResult failed = service.testConn("localhost", closedPort, "root", "Milvus");

        assertFalse(failed.isStatus());
        assertTrue(failed.getMessage().startsWith("milvus连接异常：Failed to initialize connection."), failed.getMessage());
    }

    /** Every material id in the configured collection (a zero vector scores all rows alike). */
    private Set<Long> storedMaterials() {
        MilvusServiceClient client = (MilvusServiceClient) service.getClient(config);
        try {
            // 1024 zeros so the query vector has the collection's dimension; at most 10 hits are
            // returned, and the client is closed even if the search fails.
            List<Float> zero = Collections.nCopies(1024, 0f);
            return new HashSet<>(new DataOperator(client).search(config.getString("collection"), List.of(zero), "vector", 10, "{}")
                    .getResults().getIds().getIntId().getDataList());
        } finally {
            client.close();
        }
    }
}
