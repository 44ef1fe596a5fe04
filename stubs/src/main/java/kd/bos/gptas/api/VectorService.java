// Stand-in for the host platform's knowledge-base vector search (not the real platform): ranks the run's knowledge chunks by text similarity.
package kd.bos.gptas.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.servicehelper.gai.GaiKnowledge;

public class VectorService {

    private VectorService() {
    }

    public static VectorService create(EmbeddingModel model) {
        return new VectorService();
    }

    /** The topK chunks of the named knowledge bases most similar to the query (see GaiKnowledge.search). */
    public List<VectorResult> search(List<String> knowledgeBaseNames, String query, int topK) {
        List<VectorResult> results = new ArrayList<>();
        for (Map<String, Object> hit : GaiKnowledge.search(knowledgeBaseNames, query, topK)) {
            results.add(new VectorResult(new Chunk((String) hit.get("chunk"))));
        }
        return results;
    }
}
