/*
 * Describes one header tab of a quotation card: seq orders the tab, name labels it and content
 * holds its lines, each with a key, a value and a required flag. Both classes only carry data and
 * check nothing, so content may be null or empty.
 */
package kd.di.aiqia.common.entity.prequote;

import java.util.List;

/**
 * One header tab of a quotation card (base info or customer info) with its key/value lines.
 */
public class PreQuoteHeader {
    /**
     * Primitive, so a tab whose position was never set reads as 0.
     */
    private int seq;
    private String name;
    private List<Content> content;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Content> getContent() {
        return content;
    }

    public void setContent(List<Content> content) {
        this.content = content;
    }

    /**
     * One labelled value of a header tab.
     */
    public static class Content {
        private String key;
        private String value;
        /**
         * False unless set; nothing here rejects a required line whose value is empty.
         */
        private boolean required;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }
    }
}
