// Stand-in for the HR library's data writer format: the columns of one entity or entry, with the formats of its entries.
package kd.hr.hies.business.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExportDataWriterFormat {
    private String enityName;
    private String mainEntityName;
    private boolean mainEntity;
    private boolean entryentity;
    /** Field key -> field map (Prop, ColumnSeq, PropType, InputType, baseDataFormat, imptattr, Caption), in column order. */
    private final Map<String, Map<String, Object>> fields = new LinkedHashMap<>();
    private final List<ExportDataWriterFormat> next = new ArrayList<>();

    public ExportDataWriterFormat() {
    }

    /** An entity (entryentity false) or entry (entryentity true) named enityName. */
    public ExportDataWriterFormat(String enityName, boolean mainEntity, boolean entryentity) {
        this.enityName = enityName;
        this.mainEntityName = enityName;
        this.mainEntity = mainEntity;
        this.entryentity = entryentity;
    }

    public String getEnityName() {
        return enityName;
    }

    public void setEnityName(String enityName) {
        this.enityName = enityName;
    }

    public String getMainEntityName() {
        return mainEntityName;
    }

    public void setMainEntityName(String mainEntityName) {
        this.mainEntityName = mainEntityName;
    }

    public Map<String, Map<String, Object>> getFields() {
        return fields;
    }

    public List<ExportDataWriterFormat> getNext() {
        return next;
    }

    public boolean isMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(boolean mainEntity) {
        this.mainEntity = mainEntity;
    }

    public boolean isEntryentity() {
        return entryentity;
    }

    public void setEntryentity(boolean entryentity) {
        this.entryentity = entryentity;
    }
}
