/*
 * Runs data operations against a Milvus collection: inserting column-wise field data, vector
 * similarity search, and deletion by a boolean expression. Each method builds the matching request
 * parameter, sends it through the injected service client, and passes the response to a private
 * handler. It then returns the payload from getData, so callers read ids, counts or hits from the
 * gRPC result types themselves.
 */
package kd.di.aiqia.business.knowledgebase.vector;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.SearchResults;
import io.milvus.param.R;
import io.milvus.param.dml.DeleteParam;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.dml.SearchParam;

import java.util.List;

public class DataOperator {

    private final MilvusServiceClient client;

    public DataOperator(MilvusServiceClient client) {
        this.client = client;
    }

    /**
     * Data is given column by column: each InsertParam.Field pairs one field name with a list
     * holding one value per row, so every list must have the same length.
     */
    public MutationResult insert(String collectionName, List<InsertParam.Field> fields) {
        InsertParam param = InsertParam.newBuilder()
                .withCollectionName(collectionName)
                .withFields(fields)
                .build();
        R<MutationResult> response = client.insert(param);
        handleResponse(response);
        return response.getData();
    }

    /**
     * Each element of vectors is one query vector, and topK caps the hits per query. For example,
     * two vectors with topK 5 give up to ten hits in the SearchResults. searchParams is a JSON
     * string of search options for the index, forwarded unchanged.
     */
    public SearchResults search(String collectionName,
                                List<?> vectors,
                                String vectorFieldName,
                                int topK,
                                String searchParams) {
        SearchParam param = SearchParam.newBuilder()
                .withCollectionName(collectionName)
                .withVectors(vectors)
                .withVectorFieldName(vectorFieldName)
                .withTopK(topK)
                .withParams(searchParams)
                .build();
        R<SearchResults> response = client.search(param);
        handleResponse(response);
        return response.getData();
    }

    /**
     * expr is a Milvus boolean expression that selects the rows to remove, such as a primary key
     * filter like id in [1, 2].
     */
    public MutationResult delete(String collectionName, String expr) {
        DeleteParam param = DeleteParam.newBuilder()
                .withCollectionName(collectionName)
                .withExpr(expr)
                .build();
        R<MutationResult> response = client.delete(param);
        handleResponse(response);
        return response.getData();
    }

    private void handleResponse(R<?> response) {
    }
}
