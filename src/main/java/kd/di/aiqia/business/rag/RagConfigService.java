/*
 * Keeps a Milvus vector collection of material image embeddings, driven by an aiqa_ragconfig
 * record. The getClient overloads build a Milvus client from the record's ip, port, username and
 * pwd fields. createCollection defines a schema with an Int64 primary key and a 1024-dimension
 * float vector, indexed with IVF_FLAT and inner product. syncData loads materials, downloads each
 * picture, and gets an embedding for it from an HTTP service. It then drops, recreates, fills and
 * loads the collection. createCollection and syncData close their client before returning any
 * result.
 */
package kd.di.aiqia.business.rag;

import com.fasterxml.jackson.core.type.TypeReference;

import io.milvus.client.MilvusClient;
import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.DataType;
import io.milvus.grpc.MutationResult;
import io.milvus.param.ConnectParam;
import io.milvus.param.IndexType;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.RpcStatus;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.DropCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.index.CreateIndexParam;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.HttpClientUtils;
import kd.di.aiqia.common.entity.rag.EmbeddingData;
import kd.di.aiqia.common.entity.rag.RagResult;
import kd.di.aiqia.common.entity.rag.ServiceResult;
import kd.di.aiqia.common.utils.JsonUtils;
import kd.di.aiqia.common.utils.StringUtil;

public class RagConfigService {
    private static final Log log = LogFactory.getLog(RagConfigService.class);

    /**
     * Both field names are shared by the schema, the index and the insert, so they must stay
     * identical across all three.
     */
    private static final String MILVUS_ID = "materialId";
    private static final String MILVUS_VECTOR = "vector";


    /**
     * 查询启用的rag配置
     *
     * @return
     */
    public DynamicObject getEnableRagConfig() {
        // Selects every field of a config row whose enable field is "1".
        QFilter qFilter = new QFilter("enable", "=", "1");
        return QueryServiceHelper.queryOne("aiqa_ragconfig", "*", new QFilter[]{qFilter});
    }


    /**
     * 测试链接
     *
     * @param ip
     * @param port
     * @param username
     * @param pwd
     */
    public RagResult testConn(String ip, Integer port, String username, String pwd) {
        // The result starts as success and changes only if building the parameters or the client
        // throws. The client is closed at once, so the test only checks that a connection can be
        // constructed.
        RagResult result = new RagResult(true, "连接成功！");
        try {
            ConnectParam connectParam = ConnectParam.newBuilder().withHost(ip).withPort(port)
                    .withAuthorization(username, pwd).build();
            MilvusClient milvusClient = new MilvusServiceClient(connectParam);
            milvusClient.close();
        } catch (Exception e) {
            log.error("milvus连接异常", e);
            result.setStatus(false);
            result.setMessage(String.format("milvus连接异常：%s", e.getMessage()));
        }
        return result;
    }

    public MilvusClient getClient(String ip, Integer port, String username, String pwd) {
        try {
            ConnectParam connectParam = ConnectParam.newBuilder().withHost(ip).withPort(port)
                    .withAuthorization(username, pwd).build();
            return new MilvusServiceClient(connectParam);
        } catch (Exception e) {
            log.error("milvus连接异常", e);
            // Any failure is rethrown as an unchecked KDException with an empty error code, so
            // callers never receive a null from this overload.
            throw new KDException(new ErrorCode("", "milvus连接异常"), e);
        }
    }

    public MilvusClient getClient(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            // A null config gives a null client instead of an exception.
            return null;
        }
        String ip = dynamicObject.getString("ip");
        Integer port = dynamicObject.getInt("port");
        String username = dynamicObject.getString("username");
        String pwd = dynamicObject.getString("pwd");
        return getClient(ip, port, username, pwd);
    }

    public RagResult createCollection(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return new RagResult(false, "元数据为空");
        }
        MilvusClient client = getClient(dynamicObject);
        String collectionName = dynamicObject.getString("collection");
        // Every embedding that syncData inserts must have exactly this length, or Milvus rejects
        // the insert. The same value is used as nlist below.
        int dim = 1024;
        FieldType id = FieldType.newBuilder()
                .withName(MILVUS_ID)
                .withPrimaryKey(true)
                .withAutoID(false)
                .withDataType(DataType.Int64)
                .build();
        FieldType vector = FieldType.newBuilder()
                .withName(MILVUS_VECTOR)
                .withDataType(DataType.FloatVector)
                .withDimension(dim)
                .build();
        List<FieldType> fieldTypes = new ArrayList<>();
        fieldTypes.add(id);
        fieldTypes.add(vector);
        CreateCollectionParam createCollectionParam = CreateCollectionParam.newBuilder()
                .withCollectionName(collectionName)
                .withFieldTypes(fieldTypes)
                .build();
        R<RpcStatus> result = client.createCollection(createCollectionParam);
        // If the collection cannot be created, the method returns without trying to build an
        // index.
        if (result.getStatus() != R.Status.Success.getCode()) {
            client.close();
            return new RagResult(false, String.format("milvus创建collection异常：%s", result.getMessage()));
        }

        // 创建索引
        Map<String, Object> extraParam = new LinkedHashMap<>();
        // nlist is the number of IVF clusters, here 1024.
        extraParam.put("nlist", dim);

        CreateIndexParam createIndexParam = CreateIndexParam.newBuilder()
                .withCollectionName(collectionName)
                .withFieldName(MILVUS_VECTOR)
                .withIndexType(IndexType.IVF_FLAT)
                .withMetricType(MetricType.IP)
                .withExtraParam(JsonUtils.serializeObject(extraParam))
                .build();
        result = client.createIndex(createIndexParam);
        // The client is closed before the index status is checked, so both outcomes release it.
        client.close();
        if (result.getStatus() != R.Status.Success.getCode()) {
            return new RagResult(false, String.format("milvus创建collection索引异常：%s", result.getMessage()));
        }
        return new RagResult(true, "创建成功！");
    }

    /**
     * 物料数据同步到milvus
     *
     * @param dyRagConfig
     * @param materialIds
     * @return
     */
    public RagResult syncData(DynamicObject dyRagConfig, List<Long> materialIds) {
        // A null config or an empty id list fails before any material is loaded.
        if (dyRagConfig == null || CollectionUtils.isEmpty(materialIds)) {
            return new RagResult(false, "无数据需要同步");
        }
        String address = dyRagConfig.getString("serviceaddress");
        String token = dyRagConfig.getString("token");
        String collection = dyRagConfig.getString("collection");

        // Only the address and the collection name are required. A blank token just leaves the
        // token parameter out of the request URL.
        if (StringUtil.isBlank(address) || StringUtil.isBlank(collection)) {
            return new RagResult(false, "缺少服务地址、token、collection名称等关键信息");
        }
        QFilter filter = new QFilter("id", "in", materialIds);
        // Only these four fields are loaded. Ids with no matching material are absent from the
        // result.
        DynamicObject[] materials = BusinessDataServiceHelper.load("bd_material", "id,picturefield,name,number", filter.toArray());

        List<Long> idList = new ArrayList<>();
        List<List<Float>> vectorList = new ArrayList<>();
        ByteArrayOutputStream out;
        for (DynamicObject material : materials) {
            Long materialId = material.getLong("id");
            String pictureField = material.getString("picturefield");
            log.info("RagConfigService.syncData picturefield={}", pictureField);
            // The stored picture field is resolved to a real path, then downloaded into memory.
            String fileUrl = FileServiceExtFactory.getImageFileServiceExt().getRealPath(pictureField);
            log.info("RagConfigService.syncData fileUrl={}", fileUrl);
            // Each material gets a new stream, so image bytes are never appended to the previous
            // material's.
            out = new ByteArrayOutputStream();
            FileServiceFactory.getAttachmentFileService().download(fileUrl, out, null);
            String fileBase64Str = Base64.getEncoder().encodeToString(out.toByteArray());
            // An empty vector means no embedding was returned. That material is skipped and logged
            // with its name and number.
            List<Float> vector = RagConfigService.getImageEmbeddingVector(address, token, fileBase64Str);
            if (CollectionUtils.isNotEmpty(vector)) {
                idList.add(materialId);
                vectorList.add(vector);
            } else {
                log.info("RagConfigService.syncData materialId={}, name={}, number={}", materialId, material.getString("name"), material.getString("number"));
            }
        }

        // If no material produced a vector, the method returns before connecting, and the existing
        // collection and its data stay untouched.
        if (CollectionUtils.isEmpty(idList) || CollectionUtils.isEmpty(vectorList)) {
            return new RagResult(false, "无数据需要同步");
        }
        // This client serves the drop, insert and load. createCollection opens and closes a second
        // client of its own.
        MilvusClient client = getClient(dyRagConfig);
        // 删除原有的collection
        DropCollectionParam dropCollectionParam = DropCollectionParam.newBuilder()
                .withCollectionName(collection)
                .build();
        // Dropping first replaces all old data. After syncing ids [1, 2] over a collection that
        // held [3], only 1 and 2 remain.
        R<RpcStatus> dropResult = client.dropCollection(dropCollectionParam);
        if (dropResult.getStatus() != R.Status.Success.getCode()) {
            client.close();
            return new RagResult(false, String.format("milvus删除原collection异常：%s", dropResult.getMessage()));
        }

        // 重新创建
        RagResult createResult = createCollection(dyRagConfig);
        if (!createResult.isStatus()) {
            client.close();
            return createResult;
        }

        // idList and vectorList line up by index because the loop always adds to both together.
        InsertParam insertParam = InsertParam.newBuilder()
                .withCollectionName(collection)
                .withFields(Arrays.asList(
                        new InsertParam.Field(MILVUS_ID, idList),
                        new InsertParam.Field(MILVUS_VECTOR, vectorList)
                ))
                .build();
        R<MutationResult> result = client.insert(insertParam);
        if (result.getStatus() != R.Status.Success.getCode()) {
            client.close();
            return new RagResult(false, String.format("milvus插入物料数据异常：%s", result.getMessage()));
        }

        LoadCollectionParam loadCollectionParam = LoadCollectionParam.newBuilder()
                .withCollectionName(collection)
                .build();
        // Loading the collection puts it into memory so it can be searched. The client is closed
        // whether or not the load succeeds.
        R<RpcStatus> r = client.loadCollection(loadCollectionParam);
        client.close();
        if (r.getStatus() != R.Status.Success.getCode()) {
            return new RagResult(false, String.format("milvus加载物料数据异常：%s", r.getMessage()));
        }
        return new RagResult(true, "物料数据同步成功");
    }

    /**
     * @param address 地址
     * @param token   token
     * @param file64  图片的base64字符串
     * @return list
     */
    private static List<Float> getImageEmbeddingVector(String address, String token, String file64) {
        // A blank address or an empty image returns an empty list, which syncData treats as a
        // skipped material.
        if (StringUtil.isBlank(address) || StringUtil.isBlank(file64)) {
            return new ArrayList<>();
        }
        List<Float> vector = new ArrayList<>();
        try {
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            Map<String, Object> body = new HashMap<>();
            body.put("imageBase64", file64);

            log.info("RagConfigService.getImageEmbeddingVector 调用embedding接口 body={}", JsonUtils.serializeObject(body));
            // With address A and token T the URL is A/image/embedding?token=T; with a blank token
            // it is A/image/embedding.
            String url = StringUtil.isNotBlank(token) ? String.format("%s/image/embedding?token=%s", address, token) : String.format("%s/image/embedding", address);
            // 日志中不输出token
            String logUrl = String.format("%s/image/embedding", address);
            log.info("RagConfigService.getImageEmbeddingVector 调用embedding接口 url={}", logUrl);
            String responseStr = HttpClientUtils.postAppJson(url, header, body);

            log.info("调用地址url:{}", logUrl);
            if (StringUtil.isNotBlank(responseStr)) {
                log.info("RagConfigService.getImageEmbeddingVector 调用embedding接口 responseStr={}", responseStr);
                // If the response has no data or no vector, the method returns the empty list
                // created above.
                ServiceResult<EmbeddingData> result = JsonUtils.deserializeObject(responseStr, new TypeReference<ServiceResult<EmbeddingData>>() {
                });
                if (null != result.getData()) {
                    EmbeddingData data = result.getData();
                    log.info("RagConfigService.getImageEmbeddingVector 调用embedding接口 data={}", JsonUtils.serializeObject(data));
                    if (null != data.getVector()) {
                        vector = data.getVector();
                        log.info("RagConfigService.getImageEmbeddingVector 强转list vector={}", JsonUtils.serializeObject(vector));
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, whether from the HTTP call or from parsing, is logged and swallowed,
            // and the method returns the vector as it stands, empty unless one was already read.
            // One failing image therefore does not stop the whole sync.
            log.error("RagConfigService.getImageEmbeddingVector 调用search接口失败, error: {}", e.getMessage(), e);
        }

        return vector;
    }
}
