// Stand-in for the host platform's code rule (not the real platform): names the entity whose numbers it gives.
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private final String entityName;

    /** Stand-in only. */
    public CodeRuleInfo(String entityName) {
        this.entityName = entityName;
    }

    /** Stand-in only. */
    public String getEntityName() {
        return entityName;
    }
}
