// Stand-in for the host platform's message push service (not the real platform): keeps each page's messages in memory, in order, and logs them.
package kd.bos.msgjet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class MsgSendFactory {

    private static final Sender SENDER = new Sender();

    private MsgSendFactory() {
    }

    public static Sender getSender() {
        return SENDER;
    }

    public static final class Sender {

        private static final Log log = LogFactory.getLog(Sender.class);

        private final Map<String, List<String>> sent = new ConcurrentHashMap<>();

        /** Pushes the message to the page: here it is kept under the page id. */
        public void send(String pageId, String message) {
            List<String> messages = sent.computeIfAbsent(pageId, k -> new ArrayList<>());
            synchronized (messages) {
                messages.add(message);
            }
            log.info("MsgSendFactory send to page {}: {}", pageId, message);
        }

        /** Stand-in only: the messages sent to the page so far, in order. */
        public List<String> getSent(String pageId) {
            List<String> messages = sent.get(pageId);
            if (messages == null) {
                return new ArrayList<>();
            }
            synchronized (messages) {
                return new ArrayList<>(messages);
            }
        }

        /** Stand-in only: forgets every page's messages. */
        public void clear() {
            sent.clear();
        }
    }
}
