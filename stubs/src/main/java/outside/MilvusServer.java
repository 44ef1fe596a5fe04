// Replacement for a Milvus vector database server (not the real server): answers the gRPC calls that milvus-sdk-java 2.4.8
// makes for connect, create/drop/describe/show/load collection, create/describe index, insert, search (inner product, top K)
// and delete by "<field> in [...]"; collections are kept in memory.
package outside;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.milvus.grpc.CollectionSchema;
import io.milvus.grpc.ConnectRequest;
import io.milvus.grpc.ConnectResponse;
import io.milvus.grpc.CreateCollectionRequest;
import io.milvus.grpc.CreateIndexRequest;
import io.milvus.grpc.DataType;
import io.milvus.grpc.DeleteRequest;
import io.milvus.grpc.DescribeCollectionRequest;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.DescribeIndexRequest;
import io.milvus.grpc.DescribeIndexResponse;
import io.milvus.grpc.DropCollectionRequest;
import io.milvus.grpc.ErrorCode;
import io.milvus.grpc.FieldData;
import io.milvus.grpc.FieldSchema;
import io.milvus.grpc.IDs;
import io.milvus.grpc.IndexDescription;
import io.milvus.grpc.IndexState;
import io.milvus.grpc.InsertRequest;
import io.milvus.grpc.KeyValuePair;
import io.milvus.grpc.LoadCollectionRequest;
import io.milvus.grpc.LongArray;
import io.milvus.grpc.MilvusServiceGrpc;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.PlaceholderGroup;
import io.milvus.grpc.SearchRequest;
import io.milvus.grpc.SearchResultData;
import io.milvus.grpc.SearchResults;
import io.milvus.grpc.ServerInfo;
import io.milvus.grpc.ShowCollectionsRequest;
import io.milvus.grpc.ShowCollectionsResponse;
import io.milvus.grpc.Status;

/** Start with {@link #start(int)} (0 for a free port), stop with {@link #stop()}. */
public final class MilvusServer extends MilvusServiceGrpc.MilvusServiceImplBase {

    private static final Pattern IN_EXPRESSION = Pattern.compile("\\s*(\\w+)\\s+in\\s+\\[([^\\]]*)]\\s*");
    private static final Status OK = Status.newBuilder().setErrorCode(ErrorCode.Success).build();

    private final Map<String, Collection> collections = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private Server server;

    private MilvusServer() {
    }

    public static MilvusServer start(int port) throws IOException {
        MilvusServer milvus = new MilvusServer();
        milvus.server = NettyServerBuilder.forPort(port).addService(milvus).build().start();
        return milvus;
    }

    public int port() {
        return server.getPort();
    }

    public void stop() throws InterruptedException {
        server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
    }

    @Override
    public void connect(ConnectRequest request, StreamObserver<ConnectResponse> answer) {
        reply(answer, ConnectResponse.newBuilder().setStatus(OK).setIdentifier(ids.incrementAndGet())
                .setServerInfo(ServerInfo.newBuilder().setBuildTags("in-memory replacement")).build());
    }

    @Override
    public synchronized void createCollection(CreateCollectionRequest request, StreamObserver<Status> answer) {
        CollectionSchema schema;
        try {
            schema = CollectionSchema.parseFrom(request.getSchema());
        } catch (InvalidProtocolBufferException e) {
            reply(answer, error(ErrorCode.IllegalArgument, 1100, "invalid schema: " + e.getMessage()));
            return;
        }
        Collection existing = collections.get(request.getCollectionName());
        if (existing != null) {
            // as the server does: creating it again with the same schema is accepted, with another schema refused
            reply(answer, existing.schema.getFieldsList().equals(schema.getFieldsList()) ? OK
                    : error(ErrorCode.IllegalArgument, 1100, "create duplicate collection with different parameters, collection: " + request.getCollectionName()));
            return;
        }
        collections.put(request.getCollectionName(), new Collection(ids.incrementAndGet(), request.getCollectionName(), schema));
        reply(answer, OK);
    }

    /** Dropping a collection that does not exist succeeds, as on the server (dropping is idempotent). */
    @Override
    public void dropCollection(DropCollectionRequest request, StreamObserver<Status> answer) {
        collections.remove(request.getCollectionName());
        reply(answer, OK);
    }

    @Override
    public void describeCollection(DescribeCollectionRequest request, StreamObserver<DescribeCollectionResponse> answer) {
        Collection collection = collections.get(request.getCollectionName());
        // Unlike the real server, which reports the collection's own shard count, partitions and
        // database, this answer always gives one shard, one partition and the database "default".
        reply(answer, collection == null ? DescribeCollectionResponse.newBuilder().setStatus(notFound(request.getCollectionName())).build()
                : DescribeCollectionResponse.newBuilder().setStatus(OK).setSchema(collection.schema).setCollectionID(collection.id)
                .setCollectionName(collection.name).setShardsNum(1).setNumPartitions(1).setDbName("default").build());
    }

    /** The SDK polls this after a load until the collection is 100 % in memory. */
    @Override
    public void showCollections(ShowCollectionsRequest request, StreamObserver<ShowCollectionsResponse> answer) {
        ShowCollectionsResponse.Builder response = ShowCollectionsResponse.newBuilder().setStatus(OK);
        List<String> names = request.getCollectionNamesCount() > 0 ? request.getCollectionNamesList() : new ArrayList<>(collections.keySet());
        for (String name : names) {
            Collection collection = collections.get(name);
            if (collection == null) {
                reply(answer, ShowCollectionsResponse.newBuilder().setStatus(notFound(name)).build());
                return;
            }
            response.addCollectionNames(name).addCollectionIds(collection.id).addInMemoryPercentages(collection.loaded ? 100 : 0);
        }
        reply(answer, response.build());
    }

    @Override
    public void loadCollection(LoadCollectionRequest request, StreamObserver<Status> answer) {
        Collection collection = collections.get(request.getCollectionName());
        if (collection == null || collection.indexField == null) {
            reply(answer, collection == null ? notFound(request.getCollectionName())
                    : error(ErrorCode.IndexNotExist, 700, "index not found[collection=" + collection.name + "]"));
            return;
        }
        collection.loaded = true;
        reply(answer, OK);
    }

    @Override
    public void createIndex(CreateIndexRequest request, StreamObserver<Status> answer) {
        Collection collection = collections.get(request.getCollectionName());
        if (collection == null) {
            reply(answer, notFound(request.getCollectionName()));
            return;
        }
        FieldSchema field = collection.field(request.getFieldName());
        if (field == null || field.getDataType() != DataType.FloatVector) {
            reply(answer, error(ErrorCode.IllegalArgument, 1100, "no float vector field named " + request.getFieldName()));
            return;
        }
        collection.indexField = field.getName();
        collection.indexName = request.getIndexName().isEmpty() ? field.getName() : request.getIndexName();
        // The index parameters are only stored and echoed by describeIndex. They are not checked
        // and no index is built, whereas the real server validates the index type and parameters
        // and builds the index from them.
        collection.indexParams = request.getExtraParamsList();
        reply(answer, OK);
    }

    /** The SDK polls this after creating an index until its state is Finished (indexes are built at once here). */
    @Override
    public void describeIndex(DescribeIndexRequest request, StreamObserver<DescribeIndexResponse> answer) {
        Collection collection = collections.get(request.getCollectionName());
        if (collection == null || collection.indexField == null) {
            reply(answer, DescribeIndexResponse.newBuilder().setStatus(collection == null ? notFound(request.getCollectionName())
                    : error(ErrorCode.IndexNotExist, 700, "index not found[collection=" + collection.name + "]")).build());
            return;
        }
        reply(answer, DescribeIndexResponse.newBuilder().setStatus(OK).addIndexDescriptions(IndexDescription.newBuilder()
                .setIndexName(collection.indexName).setFieldName(collection.indexField).addAllParams(collection.indexParams)
                .setState(IndexState.Finished).setIndexedRows(collection.rows.size()).setTotalRows(collection.rows.size())).build());
    }

    /** Rows are kept by primary key (an Int64 field); the float vector field holds the vectors. */
    @Override
    public void insert(InsertRequest request, StreamObserver<MutationResult> answer) {
        Collection collection = collections.get(request.getCollectionName());
        if (collection == null) {
            reply(answer, MutationResult.newBuilder().setStatus(notFound(request.getCollectionName())).build());
            return;
        }
        List<Long> keys = null;
        List<Float> values = null;
        int dim = 0;
        for (FieldData data : request.getFieldsDataList()) {
            FieldSchema field = collection.field(data.getFieldName());
            if (field != null && field.getIsPrimaryKey()) {
                keys = data.getScalars().getLongData().getDataList();
            } else if (field != null && field.getDataType() == DataType.FloatVector) {
                values = data.getVectors().getFloatVector().getDataList();
                dim = (int) data.getVectors().getDim();
            }
        }
        // The primary keys must always be sent, even for an auto-id collection, for which the real
        // server generates them. Only the primary key field and the float vector field are read,
        // so any other field data in the request is dropped without being stored.
        if (keys == null || values == null || dim == 0 || values.size() != keys.size() * dim) {
            reply(answer, MutationResult.newBuilder().setStatus(error(ErrorCode.IllegalArgument, 1100, "the primary key and the vectors must be given, one vector per key")).build());
            return;
        }
        synchronized (collection) {
            for (int row = 0; row < keys.size(); row++) {
                float[] vector = new float[dim];
                for (int i = 0; i < dim; i++) {
                    vector[i] = values.get(row * dim + i);
                }
                // A key already present has its row replaced here. The real server does not
                // enforce primary key uniqueness on insert and keeps both entities.
                collection.rows.put(keys.get(row), vector);
            }
        }
        reply(answer, MutationResult.newBuilder().setStatus(OK).setIDs(IDs.newBuilder().setIntId(LongArray.newBuilder().addAllData(keys)))
                .setInsertCnt(keys.size()).setTimestamp(System.currentTimeMillis() << 18).build());
    }

    /** Each query vector is scored by inner product against every row; the best "topk" come back, best first. */
    @Override
    public void search(SearchRequest request, StreamObserver<SearchResults> answer) {
        Collection collection = collections.get(request.getCollectionName());
        if (collection == null || !collection.loaded) {
            reply(answer, SearchResults.newBuilder().setStatus(collection == null ? notFound(request.getCollectionName())
                    : error(ErrorCode.UnexpectedError, 101, "collection not loaded[collection=" + collection.name + "]")).build());
            return;
        }
        // Only "topk" is read from the search parameters. The metric type, "nprobe" and any filter
        // expression are ignored, so every search is an exact inner-product scan over all rows.
        // The real server uses the requested metric, index and filter instead.
        int topK = 10;
        for (KeyValuePair pair : request.getSearchParamsList()) {
            if ("topk".equals(pair.getKey())) {
                topK = Integer.parseInt(pair.getValue());
            }
        }
        PlaceholderGroup group;
        try {
            group = PlaceholderGroup.parseFrom(request.getPlaceholderGroup());
        } catch (InvalidProtocolBufferException e) {
            reply(answer, SearchResults.newBuilder().setStatus(error(ErrorCode.IllegalArgument, 1100, "invalid vectors: " + e.getMessage())).build());
            return;
        }
        List<ByteString> queries = group.getPlaceholdersCount() == 0 ? List.of() : group.getPlaceholders(0).getValuesList();
        SearchResultData.Builder result = SearchResultData.newBuilder().setNumQueries(queries.size()).setTopK(topK);
        LongArray.Builder found = LongArray.newBuilder();
        synchronized (collection) {
            for (ByteString query : queries) {
                float[] vector = new float[query.size() / Float.BYTES];
                query.asReadOnlyByteBuffer().order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(vector);
                List<Map.Entry<Long, Float>> scored = new ArrayList<>();
                collection.rows.forEach((key, row) -> scored.add(Map.entry(key, innerProduct(vector, row))));
                scored.sort(Map.Entry.<Long, Float>comparingByValue().reversed());
                List<Map.Entry<Long, Float>> best = scored.subList(0, Math.min(topK, scored.size()));
                best.forEach(hit -> {
                    found.addData(hit.getKey());
                    result.addScores(hit.getValue());
                });
                result.addTopks(best.size());
            }
        }
        reply(answer, SearchResults.newBuilder().setStatus(OK).setCollectionName(collection.name)
                .setResults(result.setIds(IDs.newBuilder().setIntId(found))).build());
    }

    @Override
    public void delete(DeleteRequest request, StreamObserver<MutationResult> answer) {
        Collection collection = collections.get(request.getCollectionName());
        Matcher expression = IN_EXPRESSION.matcher(request.getExpr());
        if (collection == null || !expression.matches() || collection.field(expression.group(1)) == null
                || !collection.field(expression.group(1)).getIsPrimaryKey()) {
            reply(answer, MutationResult.newBuilder().setStatus(collection == null ? notFound(request.getCollectionName())
                    : error(ErrorCode.IllegalArgument, 1100, "only '<primary key> in [...]' is supported: " + request.getExpr())).build());
            return;
        }
        LongArray.Builder deleted = LongArray.newBuilder();
        synchronized (collection) {
            for (String key : expression.group(2).split(",")) {
                // The reported delete count includes only keys that were present and removed. Keys
                // that are blank or unknown are skipped, and a key that is not a number makes
                // Long.parseLong throw.
                if (!key.isBlank() && collection.rows.remove(Long.parseLong(key.trim())) != null) {
                    deleted.addData(Long.parseLong(key.trim()));
                }
            }
        }
        reply(answer, MutationResult.newBuilder().setStatus(OK).setIDs(IDs.newBuilder().setIntId(deleted))
                .setDeleteCnt(deleted.getDataCount()).setTimestamp(System.currentTimeMillis() << 18).build());
    }

    private static float innerProduct(float[] a, float[] b) {
        float sum = 0;
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            sum += a[i] * b[i];
        }
        return sum;
    }

    private static Status notFound(String name) {
        return error(ErrorCode.CollectionNotExists, 100, "can't find collection[database=default][collection=" + name + "]");
    }

    private static Status error(ErrorCode legacyCode, int code, String reason) {
        return Status.newBuilder().setErrorCode(legacyCode).setCode(code).setReason(reason).build();
    }

    private static <T> void reply(StreamObserver<T> answer, T value) {
        answer.onNext(value);
        answer.onCompleted();
    }

    private static final class Collection {
        final long id;
        final String name;
        final CollectionSchema schema;
        final Map<Long, float[]> rows = new LinkedHashMap<>();
        volatile String indexField;
        volatile String indexName;
        volatile List<KeyValuePair> indexParams;
        volatile boolean loaded;

        Collection(long id, String name, CollectionSchema schema) {
            this.id = id;
            this.name = name;
            this.schema = schema;
        }

        FieldSchema field(String fieldName) {
            return schema.getFieldsList().stream().filter(f -> f.getName().equals(fieldName)).findFirst().orElse(null);
        }
    }
}
