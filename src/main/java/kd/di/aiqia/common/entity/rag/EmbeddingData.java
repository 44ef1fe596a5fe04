package kd.di.aiqia.common.entity.rag;

import java.util.List;

/**
 * The image embedding returned by the image service.
 */
public class EmbeddingData {
    private List<Float> vector;

    public List<Float> getVector() {
        return vector;
    }

    public void setVector(List<Float> vector) {
        this.vector = vector;
    }
}
