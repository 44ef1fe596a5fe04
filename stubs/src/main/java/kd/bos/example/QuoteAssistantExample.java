// Example start (not part of the plug-in): does the host platform's part for one run: boots the stand-in, sets the request context and runs one job.
package kd.bos.example;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.H2Host;
import kd.bos.db.SqlBuilder;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.di.aiqia.business.chat.ChatManager;
import kd.di.aiqia.business.conversation.ConversationService;
import kd.di.aiqia.business.job.AvgPriceOfCustomerMaterialsTask;
import kd.di.aiqia.business.login.QuotationAstAuthentication;
import kd.di.aiqia.business.login.WeChatAppAuthentication;
import kd.di.aiqia.business.message.MessageManager;
import kd.di.aiqia.business.rag.RagConfigService;
import kd.di.aiqia.business.service.OnlineQueryService;
import kd.di.aiqia.common.entity.chat.ChatContext;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.entity.json.JsonObject;
import kd.di.aiqia.common.utils.ConvertUtil;
import kd.di.aiqia.common.utils.DateUtil;
import kd.di.aiqia.common.utils.JsonUtils;
import org.h2.tools.RunScript;
import outside.ImageService;
import outside.MilvusServer;
import outside.SignInServer;
import outside.WebSearchServer;

/**
 * Usage: {@code chat <turns.json>}, {@code task <step>...}, {@code login <ast|wechat> <path> [apptype] [uuid]} or
 * {@code search <pages.json> <query words>}.
 * <p>
 * The turns file is {@code {"pageId": "...", "customerId": "...", "turns": [ ... ]}}. Each turn is a message as the
 * page sends it (MessageData JSON) with three shorthands: "text" (a text part), "file" (a picture file, sent as a data
 * URL; a path the file service holds, e.g. "/material/p1.png", is read from there) and "pick" (the value the user
 * picked on the last card, written into that card's "value"). With {@code "imageSearch": [materialIds]} the picture
 * search is set up first ({@link #startImageSearch()}) and those materials synced through RagConfigService.syncData.
 * A turn {"robot": {...}} is instead a message the material workflow pushes to the page (e.g. a clarify question).
 * A turn {"matches": [{"materialId", "score"}], "qty": n} is no message of the user: it pushes the product card that a
 * picture search with these matches gives (see {@link #showMatches}).
 * <p>
 * Task steps, in order: a file ending in .sql is run on the database (e.g. sales orders), "daily" runs the scheduled
 * average-price task as the platform does each day, any other step runs it with that "bizDate"; each run prints the
 * task log and the averages.
 */
public final class QuoteAssistantExample {

    private QuoteAssistantExample() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !List.of("chat", "task", "login", "search").contains(args[0]) || "login".equals(args[0]) && args.length < 3) {
            System.out.println("usage: chat <turns.json> | task <orders.sql | daily | bizDate>... | login <ast|wechat> <path> [apptype] [uuid] | search <pages.json> <query words>");
            return;
        }
        if ("task".equals(args[0])) {
            // The platform's servers run in the business time zone, where the .sql files' dates and bizDate are read.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        }
        H2Host.boot();
        RequestContext.set(new RequestContext());
        switch (args[0]) {
            case "chat" -> chat(args[1]);
            case "task" -> task(List.of(args).subList(1, args.length));
            case "login" -> login(args);
            default -> search(args);
        }
    }

    private static void task(List<String> steps) throws Exception {
        for (String step : steps) {
            if (step.endsWith(".sql")) {
                try (Reader reader = Files.newBufferedReader(Path.of(step))) {
                    RunScript.execute(H2Host.connection(), reader);
                }
                System.out.println("loaded " + step);
                continue;
            }
            Map<String, Object> params = new HashMap<>();
            if (!"daily".equals(step)) {
                params.put("bizDate", step);
            }
            System.out.println("> task " + params);
            try {
                new AvgPriceOfCustomerMaterialsTask().execute(RequestContext.get(), params);
            } catch (KDException e) {
                System.out.println("refused: " + e.getMessage());
            }
            printTaskLogAndAverages();
        }
    }

    /** The task log as counts by status (tasks not SUCCESS listed), then the saved averages. */
    private static void printTaskLogAndAverages() {
        Map<String, Integer> counts = new TreeMap<>();
        List<String> others = new ArrayList<>();
        for (Row row : rows("select fbizdate, fexecution_status, fis_history_data from t_aiqa_his_price_task_log order by fbizdate")) {
            String status = row.getString("fexecution_status");
            counts.merge(status + " (history " + row.getString("fis_history_data") + ")", 1, Integer::sum);
            if (!"SUCCESS".equals(status)) {
                others.add(DateUtil.convert(row.getDate("fbizdate")) + " " + status);
            }
        }
        System.out.println("task log: " + counts + (others.isEmpty() ? "" : ", not SUCCESS: " + others));
        DataSet averages = rows("select fbiz_date, fcustomer_id, fmaterial_id, fprice_and_tax_avg from t_aiqa_avgprice_cusmats"
                + " order by fbiz_date, fcustomer_id, fmaterial_id");
        int shown = 0;
        for (Row row : averages) {
            if (shown++ < 30) {
                System.out.println("  " + DateUtil.convert(row.getDate("fbiz_date")) + " customer " + row.getLong("fcustomer_id")
                        + " material " + row.getLong("fmaterial_id") + " average " + row.getBigDecimal("fprice_and_tax_avg").stripTrailingZeros().toPlainString());
            }
        }
        System.out.println("averages: " + shown + " rows" + (shown > 30 ? " (first 30 shown)" : ""));
    }

    private static DataSet rows(String sql) {
        return DB.queryDataSet(QuoteAssistantExample.class.getName(), DBRoute.of("bdai"), new SqlBuilder().append(sql));
    }

    /**
     * The platform's login check: whether the plug-in handles the request and, if so, its result. With
     * -Dsignin=<settings.json> ({"secret", "password", "accountid", "phones": {uuid: phone}}) the sign-in service
     * runs and the aiqa_config row names it; without, there is no row.
     */
    private static void login(String[] args) throws Exception {
        String settings = System.getProperty("signin");
        try (SignInServer server = settings == null ? null : signIn(JsonUtils.deserialize(Files.readString(Path.of(settings))))) {
            ThirdAppAuthtication plugin = "wechat".equals(args[1]) ? new WeChatAppAuthentication() : new QuotationAstAuthentication();
            HttpServletRequest request = request(args[2], args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : null);
            boolean handled = plugin.isNeedHandle(request, new Account());
            System.out.println("handled: " + handled);
            if (handled) {
                AppAuthResult result = plugin.appAuthtication(request, new Account());
                System.out.println("succeeded: " + result.isSucceed() + ", user flag: \"" + result.getUserFlag()
                        + "\", user type: " + result.getUserType() + ", app type: " + result.getAppType());
            }
        }
    }

    /** Starts the sign-in service with the settings and writes the aiqa_config row the WeChat login plug-in reads. */
    public static SignInServer signIn(JsonNode settings) throws Exception {
        Map<String, String> phones = JsonUtils.deserializeObject(settings.path("phones").toString(), new TypeReference<Map<String, String>>() { });
        SignInServer server = new SignInServer(settings.path("secret").asText(), settings.path("accountid").asText(), phones);
        try (PreparedStatement insert = H2Host.connection().prepareStatement("insert into t_aiqa_config "
                + "(fid, fbillno, ftokenurl, fphoneurl, fsecret, fpassword, faccountid) values (1, ?, ?, ?, ?, ?, ?)")) {
            insert.setString(1, "SECRET-20250425-000001");
            insert.setString(2, server.url("/token"));
            insert.setString(3, server.url("/phone"));
            insert.setString(4, settings.path("secret").asText());
            insert.setString(5, settings.path("password").asText());
            insert.setString(6, settings.path("accountid").asText());
            insert.executeUpdate();
        }
        return server;
    }

    /** The login request the platform hands to the plug-ins: its path and the apptype and uuid parameters (null: absent). */
    public static HttpServletRequest request(String path, String appType, String uuid) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("apptype", appType);
        parameters.put("uuid", uuid);
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, arguments) -> switch (method.getName()) {
                    case "getRequestURI" -> path;
                    case "getParameter" -> parameters.get(arguments[0]);
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    /** OnlineQueryService.searchOnline against the web search stand-in serving the documents of the file. */
    private static void search(String[] args) throws Exception {
        try (WebSearchServer server = new WebSearchServer(JsonUtils.deserialize(Files.readString(Path.of(args[1]))))) {
            System.out.println(OnlineQueryService.searchOnline(String.join(" ", List.of(args).subList(2, args.length))));
        }
    }

    /**
* Starts the Milvus and image service replacements on free ports, adds the enabled aiqa_ragconfig row that points at
     * them (collection "material_pictures", score 0.65) and stores the pictures of materials 3001, 3002, 3003 and 3008
     * under their picture paths (3004 has none). Closing it stops both replacements.
     */
    public static AutoCloseable startImageSearch() throws Exception {
        MilvusServer milvus = MilvusServer.start(0);
        ImageService images = ImageService.start(0, "example-token", "localhost", milvus.port(), "root", "Milvus");
        try (PreparedStatement insert = H2Host.connection().prepareStatement("INSERT INTO t_aiqa_ragconfig (fid, fenable, fip, fport,"
                + " fusername, fpwd, fcollection, fserviceaddress, ftoken, fscore) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            Object[] values = {1L, "1", "localhost", milvus.port(), "root", "Milvus", "material_pictures", images.address(), "example-token", 0.65};
            for (int i = 0; i < values.length; i++) {
                insert.setObject(i + 1, values[i]);
            }
            insert.executeUpdate();
        }
        for (long materialId : new long[]{3001, 3002, 3003, 3008}) {
            FileServiceFactory.getAttachmentFileService().put("/material/p" + (materialId - 3000) + ".png", picture(materialId));
        }
        return () -> {
            images.stop();
            milvus.stop();
        };
    }

    /** The example's 64x64 PNG of a material: 3001 a disc, 3002 the disc smaller and moved, 3003 a block on the left, else stripes. */
    public static byte[] picture(long materialId) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 64, 64);
        graphics.setColor(Color.DARK_GRAY);
        if (materialId == 3001) {
            graphics.fillOval(12, 12, 40, 40);
        } else if (materialId == 3002) {
            graphics.fillOval(18, 16, 36, 36);
        } else if (materialId == 3003) {
            graphics.fillRect(0, 0, 32, 64);
        } else {
            for (int y = 0; y < 64; y += 16) {
                graphics.fillRect(0, y, 64, 8);
            }
        }
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** The chat turns of the file; with "imageSearch", the picture search is set up and those materials synced first. */
    private static void chat(String path) throws Exception {
        JsonNode script = JsonUtils.deserialize(Files.readString(Path.of(path)));
        if (!script.has("imageSearch")) {
            chat(script, new File(path).getParentFile());
            return;
        }
        try (AutoCloseable replacements = startImageSearch()) {
            List<Long> materialIds = new ArrayList<>();
            script.get("imageSearch").forEach(id -> materialIds.add(id.asLong()));
            RagConfigService ragConfigService = new RagConfigService();
            System.out.println("syncData " + materialIds + ": " + ragConfigService.syncData(ragConfigService.getEnableRagConfig(), materialIds).getMessage());
            chat(script, new File(path).getParentFile());
        }
    }

    private static void chat(JsonNode script, File dir) throws Exception {
        String pageId = script.path("pageId").asText("page-1");
        String customerId = script.path("customerId").asText("");
        Map<String, Object> created = new ConversationService().createConversation(0L, ConvertUtil.toLong(customerId), pageId);
        long conversationId = ConvertUtil.toLong(created.get("conversationId"));
        System.out.println("conversation " + conversationId + " for page " + pageId);
        for (JsonNode turn : script.path("turns")) {
            if (turn.has("robot") || turn.has("matches")) {
                System.out.println("> " + turn);
                List<String> pushed = turn.has("robot")
                        ? robot(conversationId, pageId, JsonUtils.deserializeObject(turn.get("robot").toString(), MessageData.class))
                        : showMatches(conversationId, pageId, JsonUtils.deserializeObject(turn.get("matches").toString(), List.class), turn.path("qty").asInt(1));
                for (String message : pushed) {
                    System.out.println("< " + message);
                }
                continue;
            }
            MessageData cur = JsonUtils.deserializeObject(turn.toString(), MessageData.class);
            if (turn.has("text")) {
                Msg text = new Msg();
                text.setType("text");
                text.setContent(turn.get("text").asText());
                List<Msg> msgs = new ArrayList<>();
                msgs.add(text);
                cur.setMsg(msgs);
            }
            if (cur.getCustomerId() == null) {
                cur.setCustomerId(customerId);
            }
            JsonObject file = null;
            if (turn.has("file")) {
                File path = new File(dir, turn.get("file").asText());
                ByteArrayOutputStream stored = new ByteArrayOutputStream();
                if (!path.isFile()) {
                    FileServiceFactory.getAttachmentFileService().download(turn.get("file").asText(), stored, null);
                }
                byte[] picture = path.isFile() ? Files.readAllBytes(path.toPath()) : stored.toByteArray();
                file = new JsonObject();
                file.put("src", "data:image/png;base64," + Base64.getEncoder().encodeToString(picture));
            }
            Object pick = turn.has("pick") ? JsonUtils.deserializeObject(turn.get("pick").toString(), Object.class) : null;
            System.out.println("> " + turn);
            for (String message : turn(conversationId, pageId, cur, pick, file)) {
                System.out.println("< " + message);
            }
            customerId = cur.getCustomerId();
        }
    }

    /**
     * Publishes a robot message of the conversation as the material workflow does (e.g. a clarify question), in the
     * conversation's current session when it names none. Returns what the page received.
     */
    public static List<String> robot(long conversationId, String pageId, MessageData message) {
        if (message.getSessionId() == null) {
            message.setSessionId(BusinessDataServiceHelper.loadSingle(conversationId, "aiqa_conversation").getString("cursessionid"));
        }
        MessageManager.subscribe(conversationId, pageId);
        return pushedDuring(pageId, () -> MessageManager.publish(conversationId, Collections.singletonList(message)));
    }

    /**
     * One chat turn as the page sends it: the last message of the conversation (with the picked value, if any) and the
     * current one go through ConversationService.checkParams and ChatManager.chat. Returns what the page received.
     */
    public static List<String> turn(long conversationId, String pageId, MessageData cur, Object pick, JsonObject file) {
        ConversationService conversationService = new ConversationService();
        cur.setConversationId(String.valueOf(conversationId));
        List<MessageData> history = conversationService.getMessageList(conversationId, 1, 1000);
        MessageData last = history.isEmpty() ? new MessageData() : history.get(history.size() - 1);
        if (pick != null) {
            pick(last, pick);
        }
        conversationService.checkParams(last, cur);
        ChatContext context = new ChatContext();
        context.setCur(cur);
        context.setLast(last);
        context.setCurConversationId(conversationId);
        context.setPageId(pageId);
        context.setFile(file);
        return pushedDuring(pageId, () -> ChatManager.chat(context));
    }

    /** The messages pushed to the page while the action runs. */
    private static List<String> pushedDuring(String pageId, Runnable action) {
        int sent = MsgSendFactory.getSender().getSent(pageId).size();
        action.run();
        List<String> pushed = MsgSendFactory.getSender().getSent(pageId);
        return pushed.subList(sent, pushed.size());
    }

    /**
     * Pushes to the page, as the robot's message of the conversation, the product card that the chat builds from a picture
     * search's matches ({"materialId", "score"}) and the quantity read from the text (ConversationService.dealReturnList
     * with the default score 0.65, then setHttpImageMessageData). Returns what the page received.
     */
    public static List<String> showMatches(long conversationId, String pageId, List<Map<String, Object>> matches, int qty) {
        ConversationService conversationService = new ConversationService();
        MessageData card = MessageData.txtRobotMessage("").get(0);
        conversationService.setHttpImageMessageData(conversationService.dealReturnList(matches, qty, new BigDecimal("0.65")), card, new Msg());
        return robot(conversationId, pageId, card);
    }

    /** Writes the picked value into the first card (a part that is not text) of the last message. */
    @SuppressWarnings("unchecked")
    private static void pick(MessageData last, Object value) {
        for (Msg msg : last.getMsg()) {
            if (!"text".equals(msg.getType())) {
                Map<String, Object> content = msg.getContent() instanceof Map
                        ? (Map<String, Object>) msg.getContent() : new HashMap<>();
                content.put("value", value);
                msg.setContent(content);
                return;
            }
        }
    }
}
