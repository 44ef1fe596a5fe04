// Stand-in for the host platform's embedding model names (not the real platform): the model does not change the stand-in's text ranking.
package kd.bos.gptas.api.vector;

public enum EmbeddingModel {
    BAIDU_EMBEDDING_TAO_8K
}
