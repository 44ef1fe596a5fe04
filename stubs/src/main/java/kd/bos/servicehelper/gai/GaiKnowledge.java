// Stand-in for the host platform's language-model knowledge bases (not the real platform): chunks the run supplies, ranked by text similarity.
package kd.bos.servicehelper.gai;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Similarity is the Dice coefficient of character bigram sets (bigrams taken within runs of letters and digits,
 * lower-cased; a one-character run counts as itself), so Chinese text compares as well as Latin text.
 */
public final class GaiKnowledge {

    private static final Map<String, List<Chunk>> BASES = new ConcurrentHashMap<>();

    private GaiKnowledge() {
    }

    /** Adds a chunk to the knowledge base (a name such as "aiqia_knowledge", or a repository id). */
    public static void add(String baseOrRepoId, String title, String content) {
        GaiPromptService.loadSettingOnce();
        BASES.computeIfAbsent(baseOrRepoId, k -> new CopyOnWriteArrayList<>()).add(new Chunk(title, content));
    }

    /** Forgets every knowledge base. */
    public static void clear() {
        GaiPromptService.loadSettingOnce();
        BASES.clear();
    }

    /**
     * The topK chunks of the bases most similar to the query, best first, as maps of "chunk" (the content),
     * "title" and "score"; chunks sharing nothing with the query are left out.
     */
    public static List<Map<String, Object>> search(Collection<String> baseOrRepoIds, String query, int topK) {
        GaiPromptService.loadSettingOnce();
        Set<String> queryGrams = bigrams(query);
        List<Map<String, Object>> hits = new ArrayList<>();
        for (String base : baseOrRepoIds) {
            for (Chunk chunk : BASES.getOrDefault(base, List.of())) {
                Set<String> chunkGrams = bigrams(chunk.title + "\n" + chunk.content);
                Set<String> shared = new HashSet<>(queryGrams);
                shared.retainAll(chunkGrams);
                if (!shared.isEmpty()) {
                    Map<String, Object> hit = new HashMap<>();
                    hit.put("chunk", chunk.content);
                    hit.put("title", chunk.title);
                    hit.put("score", 2.0 * shared.size() / (queryGrams.size() + chunkGrams.size()));
                    hits.add(hit);
                }
            }
        }
        hits.sort(Comparator.comparing(hit -> -(Double) hit.get("score")));
        return new ArrayList<>(hits.subList(0, Math.max(0, Math.min(topK, hits.size()))));
    }

    private static Set<String> bigrams(String text) {
        Set<String> grams = new HashSet<>();
        if (text == null) {
            return grams;
        }
        String lower = text.toLowerCase();
        int runStart = 0;
        for (int i = 0; i <= lower.length(); i++) {
            if (i < lower.length() && Character.isLetterOrDigit(lower.charAt(i))) {
                continue;
            }
            if (i - runStart == 1) {
                grams.add(lower.substring(runStart, i));
            }
            for (int j = runStart; j + 2 <= i; j++) {
                grams.add(lower.substring(j, j + 2));
            }
            runStart = i + 1;
        }
        return grams;
    }

    private record Chunk(String title, String content) {
    }
}
