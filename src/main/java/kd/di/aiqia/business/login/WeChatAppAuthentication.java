/*
 * Authenticates requests tagged quote_wechat by exchanging a uuid parameter for the user's mobile
 * number. Connection settings come from the aiqa_config record matched by bill number, read when
 * the class loads and kept in static fields, and getAccessToken reloads them while the token URL
 * is still missing. Each login makes two HTTP calls in order: getAccessToken posts the account id
 * and secret to the token URL, then getPhoneNumber posts the uuid with that access token to the
 * phone URL. A missing setting or an empty reply yields an empty number, and the result is then
 * marked failed.
 */
package kd.di.aiqia.business.login;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import kd.bos.armor.core.util.StringUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.di.aiqia.common.entity.json.JsonObject;
import kd.di.aiqia.common.utils.JsonUtils;
import kd.di.aiqia.common.utils.RequestUtils;

public class WeChatAppAuthentication extends ThirdAppAuthtication {
    private static final Log logger = LogFactory.getLog(WeChatAppAuthentication.class);

    public static final String APP_TYPE = "apptype";
    public static final String MOBILE_HTML = "/mobile.html";
    /**
     * quote_wechat selects this handler, while QuotationAstAuthentication claims quote_ast on the
     * same /mobile.html path, so the two never claim the same request.
     */
    public static final String QUOTE_AST = "quote_wechat";
    /**
     * Names the request parameter whose value getPhoneNumber sends as the uuid in the phone lookup
     * body.
     */
    public static final String UUID_KEY = "uuid";


    /**
     * 配置单据编号
     */
    private static final String GCP_CONFIG = "SECRET-20250425-000001";
    /**
     * 获取token的URL地址
     */
    private static String TOKEN_URL = null;
    /**
     * 获取用户手机号的url
     */
    private static String PHONE_URL = null;
    /**
     * 全局的获取access_token的密钥
     */
    private static String SECRET = null;
    /**
     * PASSWORD and ACCOUNTID come from the same record, and getAccessToken sends no request while
     * either of them, SECRET or TOKEN_URL is empty.
     */
    private static String PASSWORD = null;
    private static String ACCOUNTID = null;

    static {
        // Settings are read once when the class initializes, and a record added later is picked up
        // only through the reload in getAccessToken while TOKEN_URL is still empty.
        loadConfig();
    }

    /**
     * 读取配置表的数据；读取失败或没有配置时，下次登录再读
     */
    private static void loadConfig() {
        // Catching every exception stops a failed read from breaking the static initializer, and
        // leaves the fields as they were so a later reload can try again.
        try {
            DynamicObject gcpConfig = getGcpConfig();
            logger.info("WeChatAppAuthentication init");
            // When no record matches, the fields keep their previous values, which are null at
            // startup.
            if (gcpConfig != null){
                TOKEN_URL = gcpConfig.getString("tokenurl");
                PHONE_URL = gcpConfig.getString("phoneurl");
                SECRET = gcpConfig.getString("secret");
                PASSWORD = gcpConfig.getString("password");
                ACCOUNTID = gcpConfig.getString("accountid");
            }
        } catch (Exception e) {
            logger.error("WeChatAppAuthentication init failed , error :{}",e.toString());
        }
    }


    @Override
    public boolean isNeedHandle(HttpServletRequest httpServletRequest, Account account) {
        boolean isNeed = false;
        // 获取app_type
        String appType = httpServletRequest.getParameter(APP_TYPE);
        logger.info("WeChatAppAuthentication isNeedHandle appType:{}", appType);
        String path = httpServletRequest.getRequestURI();
        // 认证地址
        if (StringUtil.isNotEmpty(path) && path.toLowerCase(Locale.ENGLISH).contains(MOBILE_HTML) && QUOTE_AST.equals(appType)) {
            isNeed = true;
        }
        logger.info("WeChatAppAuthentication isNeedHandle check isNeed:{},path:{}", isNeed, path);
        return isNeed;
    }

    /**
     * 流程：
     * 1、获取appType
     * 2、通过token获取用户手机号作为登录标识
     */
    @Override
    public AppAuthResult appAuthtication(HttpServletRequest httpServletRequest, Account account) {
        // The result starts as succeeded and is switched to failed on a missing uuid or an empty
        // phone number. Once a uuid is present, userFlag holds whatever number the lookup
        // returned, whatever the outcome.
        AppAuthResult result = new AppAuthResult();
        result.setUserType(UserType.MOBILE_PHONE);
        String appType = httpServletRequest.getParameter(APP_TYPE);
        result.setAppType(appType);
        result.setSucceed(Boolean.TRUE);
        // 获取token
        String token = httpServletRequest.getParameter(UUID_KEY);
        // An absent or empty uuid fails at once with an empty user flag, before any HTTP call is
        // made.
        if (StringUtil.isEmpty(token)){
            // 没有token，直接不让登录
            logger.info("WeChatAppAuthentication.appAuthtication token is empty,login failed");
            result.setSucceed(Boolean.FALSE);
            result.setUserFlag("");
            return result;
        }
        // 获取用户的手机号
        String phoneNumber = getPhoneByToken(token);
        // getPhoneByToken returns an empty string when no access token or phone URL is available,
        // and returns null if the phone request throws an IOException.
        if (StringUtil.isEmpty(phoneNumber)){
            logger.error("WeChatAppAuthentication.appAuthtication 获取用户手机号为空");
            result.setSucceed(Boolean.FALSE);
        }
        result.setUserFlag(phoneNumber);
        logger.info("WeChatAppAuthentication appAuthtication success,appType :{} , Succeed :{}", appType,result.isSucceed());
        return result;
    }

    /**
     * 获取用户手机号
     */
    private String getPhoneByToken(String token){
        // An empty access token ends the lookup before the phone URL is called, so the token
        // request always runs first.
        String accessToken = getAccessToken();
        if (StringUtil.isEmpty(accessToken)){
            return "";
        }
        return getPhoneNumber(accessToken, token);
    }

    /**
     * 获取当前用户的手机号
     */
    private String getPhoneNumber(String accessToken, String token){
        logger.info("获取用户手机号");
        // PHONE_URL is checked only after a token has been fetched, so a missing phone URL still
        // costs one token request.
        if (StringUtil.isEmpty(PHONE_URL)){
            logger.info("WeChatAppAuthentication.getPhoneNumber获取手机号的URL不存在,无法登陆");
            return "";
        }
        String phoneNumber = null;
        // The uuid goes in the JSON body, and the access token goes in an access_token header next
        // to the JSON content type.
        Map<String, Object> body = new HashMap<>(16);
        body.put("uuid", token);
        Map<String, String> header = new HashMap<>(16);
        header.put("access_token", accessToken);
        header.put("Content-Type", "application/json");
        try {
            String result = HttpClientUtils.postjson(PHONE_URL, header, JsonUtils.serializeObject(body));
            if (StringUtil.isEmpty(result)){
                return "";
            }
            // The reply is parsed as a map and its data entry is taken as the number. For example,
            // {"data":"123"} gives "123", while a missing or null data entry gives an empty
            // string.
            Map<String,Object> responseMap = JsonUtils.deserializeObject(result, new TypeReference<Map<String,Object>>(){});
            // 获取手机号
            Object data = responseMap.getOrDefault("data", "");
            phoneNumber = (data == null ? "" : data.toString());
        }catch (IOException e){
            // Only IOException is caught here, and in that case phoneNumber stays null.
            logger.error("获取用户手机号失败 :{}",e.toString());
        }
        return phoneNumber;
    }

    /**
     * 获取access_token
     */
    public String getAccessToken(){
        // 1. 校验请求所需的配置参数
        if (StringUtil.isEmpty(TOKEN_URL)) {
            // Retries the configuration read when the startup read left TOKEN_URL empty, for
            // example because the record did not exist yet. The retry runs on every call until the
            // record appears.
            loadConfig();
        }
        // All four settings must be non-empty after the reload. Otherwise no request is sent, and
        // the empty string tells getPhoneByToken to stop.
        if (StringUtil.isEmpty(SECRET) || StringUtil.isEmpty(PASSWORD)
                || StringUtil.isEmpty(ACCOUNTID) || StringUtil.isEmpty(TOKEN_URL)){
            logger.info("WeChatAppAuthenticatiBaseInfoon.getAccessToken需要的配置参数不存在,无法登陆");
            return "";
        }
        try {
            // The body combines the secret and account id from configuration with a fresh UUID
            // nonce and a local timestamp on every call.
            JsonObject request = new JsonObject();
            request.put("client_id", "YOUR_CLIENT_ID");
            request.put("client_secret", SECRET);
            request.put("username", "demo_user");
            request.put("accountId", ACCOUNTID);
            // 自动生成随机参数
            request.put("nonce", generateRandomNumber());
            //格式化为 yyyy-MM-dd HH:mm:ss
            request.put("timestamp", getCurrentTime());
            request.put("language", "zh_CN");
            String responseStr = RequestUtils.postByJson(TOKEN_URL, JsonUtils.serializeObject(request));
            Map<String, Object> map = JsonUtils.deserializeObject(responseStr, new TypeReference<Map<String,Object>>(){});
            // A reply counts as success only when errorCode is the string "0" and data is present.
            // A numeric 0 in the JSON parses to an Integer and fails this equals check.
            if (map == null || !"0".equals(map.get("errorCode")) || map.get("data") == null) {
                return "";
            }

            Object data = map.get("data");
            // data must be a JSON object, which parses to a Map. Its access_token entry is
            // returned as a string, or as empty when absent.
            if (!(data instanceof Map)) {
                return "";
            }

            Map<String, Object> dataMap = (Map<String, Object>) data;
            Object accessToken = dataMap.get("access_token");
            return accessToken != null ? accessToken.toString() : "";
        }catch (Exception e){
            // Any exception from the HTTP call or the JSON parsing is logged and ends in an empty
            // token, the same signal as a missing setting.
            logger.error("getAccessToken get error:{}",e.getMessage());
        }
        return "";
    }

    /**
     * Formats the current moment in the JVM's default time zone as yyyy-MM-dd HH:mm:ss, so the
     * same instant gives different strings on servers set to different zones.
     */
    public static String getCurrentTime() {
        // 获取当前时间戳（毫秒）
        long timestamp = System.currentTimeMillis();
        // 将时间戳转换为 LocalDateTime 对象
        Instant instant = Instant.ofEpochMilli(timestamp);
        LocalDateTime localDateTime = instant.atZone(ZoneId.systemDefault()).toLocalDateTime();
        // 定义目标格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // 格式化时间
        String formattedTime = localDateTime.format(formatter);
        return formattedTime;
    }

    /**
     * Returns a random version-4 UUID string of 36 characters with hyphens, used as the nonce of
     * each token request.
     */
    public static String generateRandomNumber() {
        return UUID.randomUUID().toString();
    }

    /**
     * Loads, through the platform's cached single-object load, the aiqa_config record whose billno
     * equals GCP_CONFIG. loadConfig treats a null return as no record.
     */
    private static DynamicObject getGcpConfig(){
        // 按单据编号构建过滤条件
        QFilter filter = new QFilter("billno", "=", GCP_CONFIG);
        // 使用 BusinessDataServiceHelper 加载动态对象
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("aiqa_config", new QFilter[] {filter});
        return config;
    }
}
