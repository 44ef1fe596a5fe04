// Example start (not part of the plug-in): does the host platform's part for one run: boots the stand-in, sets the request context and runs one job.
package kd.bos.example;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import com.fasterxml.jackson.databind.JsonNode;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.H2Host;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDException;
import kd.bos.msgjet.MsgSendFactory;
import kd.di.aiqia.business.chat.ChatManager;
import kd.di.aiqia.business.conversation.ConversationService;
import kd.di.aiqia.business.job.AvgPriceOfCustomerMaterialsTask;
import kd.di.aiqia.common.entity.chat.ChatContext;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.entity.json.JsonObject;
import kd.di.aiqia.common.utils.ConvertUtil;
import kd.di.aiqia.common.utils.DateUtil;
import kd.di.aiqia.common.utils.JsonUtils;
import org.h2.tools.RunScript;

/**
 * Usage: {@code chat <turns.json>} or {@code task <step>...}.
 * <p>
 * The turns file is {@code {"pageId": "...", "customerId": "...", "turns": [ ... ]}}. Each turn is a message as the
 * page sends it (MessageData JSON) with three shorthands: "text" (a text part), "file" (a picture file, sent as a data
 * URL) and "pick" (the value the user picked on the last card, written into that card's "value").
 * <p>
 * Task steps, in order: a file ending in .sql is run on the database (e.g. sales orders), "daily" runs the scheduled
 * average-price task as the platform does each day, any other step runs it with that "bizDate"; each run prints the
 * task log and the averages.
 */
public final class QuoteAssistantExample {

    private QuoteAssistantExample() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !"chat".equals(args[0]) && !"task".equals(args[0])) {
            System.out.println("usage: chat <turns.json> | task <orders.sql | daily | bizDate>...");
            return;
        }
        boolean task = "task".equals(args[0]);
        if (task) {
            // The platform's servers run in the business time zone, where the .sql files' dates and bizDate are read.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        }
        H2Host.boot();
        RequestContext.set(new RequestContext());
        if (task) {
            task(List.of(args).subList(1, args.length));
        } else {
            chat(JsonUtils.deserialize(Files.readString(Path.of(args[1]))), new File(args[1]).getParentFile());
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

    private static void chat(JsonNode script, File dir) throws Exception {
        String pageId = script.path("pageId").asText("page-1");
        String customerId = script.path("customerId").asText("");
        Map<String, Object> created = new ConversationService().createConversation(0L, ConvertUtil.toLong(customerId), pageId);
        long conversationId = ConvertUtil.toLong(created.get("conversationId"));
        System.out.println("conversation " + conversationId + " for page " + pageId);
        for (JsonNode turn : script.path("turns")) {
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
                byte[] picture = Files.readAllBytes(new File(dir, turn.get("file").asText()).toPath());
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
        int sent = MsgSendFactory.getSender().getSent(pageId).size();
        ChatManager.chat(context);
        List<String> pushed = MsgSendFactory.getSender().getSent(pageId);
        return pushed.subList(sent, pushed.size());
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
