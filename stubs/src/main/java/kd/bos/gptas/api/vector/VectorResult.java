// Stand-in for the host platform's vector search hit (not the real platform): the chunk found.
package kd.bos.gptas.api.vector;

public class VectorResult {

    private final Chunk chunk;

    /** Stand-in only: a hit holding the given chunk. */
    public VectorResult(Chunk chunk) {
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
