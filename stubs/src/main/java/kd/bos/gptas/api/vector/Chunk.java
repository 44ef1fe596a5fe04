// Stand-in for the host platform's knowledge-base chunk (not the real platform): the chunk's text.
package kd.bos.gptas.api.vector;

public class Chunk {

    private final String content;

    /** Stand-in only: a chunk with the given text. */
    public Chunk(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
