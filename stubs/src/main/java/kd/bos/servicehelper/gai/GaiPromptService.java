// Stand-in for the host platform's language-model prompt service (not the real platform): no model runs here; each prompt answers from replies the run supplies.
package kd.bos.servicehelper.gai;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Replies are kept per prompt id as (pattern, template) pairs. A call answers with the template of the first
 * pattern found in the input, its placeholders filled: {input} the input, {0}..{n} the pattern's groups,
 * {name} the call's variable of that name; other braces stay as written.
 * The file named by -Dgai.replies is loaded on the first use of this class or of GaiKnowledge; its format is
 * {"prompts":{"<promptId>":[{"pattern":"regex","reply":"template"}]},
 *  "knowledge":{"<base or repo id>":[{"title":"..","content":".."}]}} (a reply may also be written as JSON, kept as its text).
 */
public final class GaiPromptService {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_]+)}");
    private static final Map<Long, List<Reply>> REPLIES = new ConcurrentHashMap<>();
    private static boolean settingLoaded;

    private GaiPromptService() {
    }

    /** Adds a reply for the prompt: used when the input contains a match of the regex. */
    public static void reply(long promptId, String regex, String replyTemplate) {
        loadSettingOnce();
        REPLIES.computeIfAbsent(promptId, k -> new CopyOnWriteArrayList<>()).add(new Reply(Pattern.compile(regex), replyTemplate));
    }

    /** Forgets every prompt's replies. */
    public static void clear() {
        loadSettingOnce();
        REPLIES.clear();
    }

    /** Adds the prompts' replies and the knowledge chunks of the file. */
    public static void load(Path jsonFile) {
        JsonNode root;
        try {
            root = new ObjectMapper().readTree(jsonFile.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Map.Entry<String, JsonNode> prompt : root.path("prompts").properties()) {
            for (JsonNode reply : prompt.getValue()) {
                JsonNode template = reply.path("reply");
                reply(Long.parseLong(prompt.getKey()), reply.path("pattern").asText(), template.isTextual() ? template.asText() : template.toString());
            }
        }
        for (Map.Entry<String, JsonNode> base : root.path("knowledge").properties()) {
            for (JsonNode chunk : base.getValue()) {
                GaiKnowledge.add(base.getKey(), chunk.path("title").asText(), chunk.path("content").asText());
            }
        }
    }

    /** The model's answer to the prompt for this input, or null when no supplied reply matches. */
    public static String syncCall(Long promptId, String input, Map<String, String> vars) {
        loadSettingOnce();
        String text = input == null ? "" : input;
        for (Reply reply : REPLIES.getOrDefault(promptId, List.of())) {
            Matcher match = reply.pattern.matcher(text);
            if (match.find()) {
                return fill(reply.template, text, match, vars);
            }
        }
        return null;
    }

    /** Loads the file named by -Dgai.replies, once. */
    static void loadSettingOnce() {
        synchronized (GaiPromptService.class) {
            if (settingLoaded) {
                return;
            }
            settingLoaded = true;
            String file = System.getProperty("gai.replies");
            if (file != null && !file.isBlank()) {
                load(Paths.get(file));
            }
        }
    }

    private static String fill(String template, String input, Matcher match, Map<String, String> vars) {
        Matcher placeholder = PLACEHOLDER.matcher(template);
        StringBuilder filled = new StringBuilder();
        while (placeholder.find()) {
            String name = placeholder.group(1);
            String value = placeholder.group();
            if ("input".equals(name)) {
                value = input;
            } else if (name.chars().allMatch(Character::isDigit) && Integer.parseInt(name) <= match.groupCount()) {
                value = match.group(Integer.parseInt(name)) == null ? "" : match.group(Integer.parseInt(name));
            } else if (vars != null && vars.containsKey(name)) {
                value = String.valueOf(vars.get(name));
            }
            placeholder.appendReplacement(filled, Matcher.quoteReplacement(value));
        }
        placeholder.appendTail(filled);
        return filled.toString();
    }

    private record Reply(Pattern pattern, String template) {
    }
}
