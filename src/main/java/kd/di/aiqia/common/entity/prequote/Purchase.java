package kd.di.aiqia.common.entity.prequote;

/**
 * One row of the purchase table; the property names are the table's column codes.
 */
public class Purchase {
    private int seq;
    private String purchaseIntent;
    private String materialName;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getPurchaseIntent() {
        return purchaseIntent;
    }

    public void setPurchaseIntent(String purchaseIntent) {
        this.purchaseIntent = purchaseIntent;
    }

    public String getMaterialName() {
        return materialName;
    }

    public void setMaterialName(String materialName) {
        this.materialName = materialName;
    }
}
