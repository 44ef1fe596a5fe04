package kd.di.aiqia.common.entity.material;

import java.util.List;

import kd.bos.algo.Row;

/**
 * Choices offered for one material property: which property (propName), its distinct values
 * (list) and the full rows they came from. All stay null when the query failed.
 */
public class MaterialSelect {
    private PropName propName;
    private List<SelectItem> list;
    private List<Row> rowList;

    public PropName getPropName() {
        return propName;
    }

    public void setPropName(PropName propName) {
        this.propName = propName;
    }

    public List<SelectItem> getList() {
        return list;
    }

    public void setList(List<SelectItem> list) {
        this.list = list;
    }

    public List<Row> getRowList() {
        return rowList;
    }

    public void setRowList(List<Row> rowList) {
        this.rowList = rowList;
    }

    /**
     * One choice, shown by its label.
     */
    public static class SelectItem {
        private String label;

        public SelectItem(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * The property being chosen: its field name (value) and display name.
     */
    public static class PropName {
        private String value;
        private String name;

        public PropName(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }
}
