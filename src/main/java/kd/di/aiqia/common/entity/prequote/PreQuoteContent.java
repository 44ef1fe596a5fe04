package kd.di.aiqia.common.entity.prequote;

import java.util.List;

/**
 * The materials carried by a card the page sends back: value for the materials picked on a
 * "product-mutil" card, list for the lines of an edited "quotation-edit" card.
 */
public class PreQuoteContent {
    private List<EditMaterial> value;
    private List<EditMaterial> list;

    public List<EditMaterial> getValue() {
        return value;
    }

    public void setValue(List<EditMaterial> value) {
        this.value = value;
    }

    public List<EditMaterial> getList() {
        return list;
    }

    public void setList(List<EditMaterial> list) {
        this.list = list;
    }
}
