// Example start (not part of the plug-in): does the host platform's part for one run: boots the stand-in, sets the request context and runs one job.
package kd.bos.example;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import kd.bos.context.RequestContext;
import kd.bos.db.H2Host;
import kd.bos.msgjet.MsgSendFactory;
import kd.di.aiqia.business.chat.ChatManager;
import kd.di.aiqia.business.conversation.ConversationService;
import kd.di.aiqia.business.message.MessageManager;
import kd.di.aiqia.common.entity.chat.ChatContext;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.entity.json.JsonObject;
import kd.di.aiqia.common.utils.ConvertUtil;
import kd.di.aiqia.common.utils.JsonUtils;

/**
 * Usage: {@code chat <turns.json>}.
 * <p>
 * The turns file is {@code {"pageId": "...", "customerId": "...", "turns": [ ... ]}}. Each turn is a message as the
 * page sends it (MessageData JSON) with three shorthands: "text" (a text part), "file" (a picture file, sent as a data
 * URL) and "pick" (the value the user picked on the last card, written into that card's "value"). A turn
 * {"matches": [{"materialId", "score"}], "qty": n} is no message of the user: it pushes the product card that a picture
 * search with these matches gives (see {@link #showMatches}).
 */
public final class QuoteAssistantExample {

    private QuoteAssistantExample() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !"chat".equals(args[0])) {
            System.out.println("usage: chat <turns.json>");
            return;
        }
        H2Host.boot();
        RequestContext.set(new RequestContext());
        chat(JsonUtils.deserialize(Files.readString(Path.of(args[1]))), new File(args[1]).getParentFile());
    }

    private static void chat(JsonNode script, File dir) throws Exception {
        String pageId = script.path("pageId").asText("page-1");
        String customerId = script.path("customerId").asText("");
        Map<String, Object> created = new ConversationService().createConversation(0L, ConvertUtil.toLong(customerId), pageId);
        long conversationId = ConvertUtil.toLong(created.get("conversationId"));
        System.out.println("conversation " + conversationId + " for page " + pageId);
        for (JsonNode turn : script.path("turns")) {
            if (turn.has("matches")) {
                System.out.println("> " + turn);
                List<Map<String, Object>> matches = JsonUtils.deserializeObject(turn.get("matches").toString(), List.class);
                for (String message : showMatches(conversationId, pageId, matches, turn.path("qty").asInt(1))) {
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

    /**
     * Pushes to the page, as the robot's message of the conversation, the product card that the chat builds from a picture
     * search's matches ({"materialId", "score"}) and the quantity read from the text (ConversationService.dealReturnList
     * with the default score 0.65, then setHttpImageMessageData). Returns what the page received.
     */
    public static List<String> showMatches(long conversationId, String pageId, List<Map<String, Object>> matches, int qty) {
        ConversationService conversationService = new ConversationService();
        MessageData card = MessageData.txtRobotMessage("").get(0);
        card.setConversationId(String.valueOf(conversationId));
        conversationService.setHttpImageMessageData(conversationService.dealReturnList(matches, qty, new BigDecimal("0.65")), card, new Msg());
        MessageManager.subscribe(conversationId, pageId);
        int sent = MsgSendFactory.getSender().getSent(pageId).size();
        MessageManager.publish(conversationId, List.of(card));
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
