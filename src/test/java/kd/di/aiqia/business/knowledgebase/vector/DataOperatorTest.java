package kd.di.aiqia.business.knowledgebase.vector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import io.milvus.grpc.DataType;
import io.milvus.grpc.SearchResultData;
import io.milvus.param.IndexType;
import io.milvus.param.collection.FieldType;
import io.milvus.param.dml.InsertParam;
import outside.MilvusServer;

class DataOperatorTest {

    private MilvusServer milvus;
    private MilvusClient client;
    private CollectionManager collections;
    private DataOperator data;

    @BeforeEach
    void setUp() throws Exception {
        milvus = MilvusServer.start(0);
        client = new MilvusClient("localhost", milvus.port(), "root", "Milvus");
        collections = new CollectionManager(client.getClient());
        data = new DataOperator(client.getClient());
        collections.createCollection("parts", List.of(
                FieldType.newBuilder().withName("id").withPrimaryKey(true).withDataType(DataType.Int64).build(),
                FieldType.newBuilder().withName("vector").withDataType(DataType.FloatVector).withDimension(2).build()));
        new IndexManager(client.getClient()).createIndex("parts", "vector", IndexType.IVF_FLAT, "{\"nlist\":16}");
        collections.loadCollection("parts");
    }

    @AfterEach
    void tearDown() throws Exception {
        client.close();
        milvus.stop();
    }

    @Test
    void insertedVectorsAreFoundByInnerProductAndDeletedById() {
        assertEquals(3, data.insert("parts", List.of(new InsertParam.Field("id", List.of(1L, 2L, 3L)),
                new InsertParam.Field("vector", List.of(List.of(1f, 0f), List.of(0.6f, 0.8f), List.of(0f, 1f))))).getInsertCnt());

        SearchResultData found = data.search("parts", List.of(List.of(1f, 0f)), "vector", 2, "{\"nprobe\":8}").getResults();
        assertEquals(List.of(1L, 2L), found.getIds().getIntId().getDataList());
        assertEquals(List.of(1f, 0.6f), found.getScoresList());

        assertEquals(2, data.delete("parts", "id in [1, 3]").getDeleteCnt());
        assertEquals(List.of(2L), data.search("parts", List.of(List.of(1f, 0f)), "vector", 2, "{}").getResults().getIds().getIntId().getDataList());
    }

    @Test
    void aFailedCallGivesNoData() {
        collections.dropCollection("parts");

        assertNull(data.search("parts", List.of(List.of(1f, 0f)), "vector", 2, "{}"));
        assertNull(data.delete("parts", "id in [1]"));
    }
}
