package kd.di.aiqia.common.entity.material;

/**
 * Vector search output handed back by the workflow for a quotation line: the hits (a JSON array
 * in outputList) and the clarify state they answer.
 */
public class MaterialPopBO {
    private String outputList;
    private Long entryId;
    private Long prequoteId;
    private String clarifyType;
    private String clarifyContentType;

    public String getOutputList() {
        return outputList;
    }

    public void setOutputList(String outputList) {
        this.outputList = outputList;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getPrequoteId() {
        return prequoteId;
    }

    public void setPrequoteId(Long prequoteId) {
        this.prequoteId = prequoteId;
    }

    public String getClarifyType() {
        return clarifyType;
    }

    public void setClarifyType(String clarifyType) {
        this.clarifyType = clarifyType;
    }

    public String getClarifyContentType() {
        return clarifyContentType;
    }

    public void setClarifyContentType(String clarifyContentType) {
        this.clarifyContentType = clarifyContentType;
    }
}
