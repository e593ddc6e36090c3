/*
 * Write state of an export by list: the list's sheet and columns, and how the list shows numbers and sequence columns.
 */
package kd.hr.expt.common.dto;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.list.option.ListUserOption;

import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * One instance serves every page of the export; the list convert tasks run in parallel and only
 * read these settings.
 */
public class WriteDataByListContext extends WriteDataContext {
    private SXSSFSheet sheet;
    /**
     * Header columns in sheet order; each converted row gets one cell per entry, read from the row
     * by the entry's key.
     */
    private List<KeyValue> fieldCaptions;
    /**
     * When set, decimals lose trailing zeros after rounding but never go below scale 0, so 12.500
     * becomes 12.5 and 100.00 becomes 100 rather than 1E+2.
     */
    private boolean stripTrailingZeros;
    /**
     * Its currency format's minimum fraction digits give the scale of amount and price columns.
     */
    private FormatObject format;
    private int currentWriteRowIndex;
    private ListUserOption providerListUserOption;
    /**
     * When set, column 0 is left for the sequence column and data cells start at column 1.
     */
    private boolean showSeq;
    private boolean existFSeq;
    private boolean existSeq;
    /**
     * Keys of the columns that show a zero; in any other column a zero number is written blank,
     * and since the set starts empty every zero is blank by default.
     */
    private Set<String> zeroShow = new HashSet<>();

    public SXSSFSheet getSheet() {
        return sheet;
    }

    public void setSheet(SXSSFSheet sheet) {
        this.sheet = sheet;
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }

    public void setFieldCaptions(List<KeyValue> fieldCaptions) {
        this.fieldCaptions = fieldCaptions;
    }

    public boolean isStripTrailingZeros() {
        return stripTrailingZeros;
    }

    public void setStripTrailingZeros(boolean stripTrailingZeros) {
        this.stripTrailingZeros = stripTrailingZeros;
    }

    public FormatObject getFormat() {
        return format;
    }

    public void setFormat(FormatObject format) {
        this.format = format;
    }

    public int getCurrentWriteRowIndex() {
        return currentWriteRowIndex;
    }

    public void setCurrentWriteRowIndex(int currentWriteRowIndex) {
        this.currentWriteRowIndex = currentWriteRowIndex;
    }

    public ListUserOption getProviderListUserOption() {
        return providerListUserOption;
    }

    public void setProviderListUserOption(ListUserOption providerListUserOption) {
        this.providerListUserOption = providerListUserOption;
    }

    public boolean isShowSeq() {
        return showSeq;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public boolean isExistFSeq() {
        return existFSeq;
    }

    public void setExistFSeq(boolean existFSeq) {
        this.existFSeq = existFSeq;
    }

    public boolean isExistSeq() {
        return existSeq;
    }

    public void setExistSeq(boolean existSeq) {
        this.existSeq = existSeq;
    }

    public Set<String> getZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(Set<String> zeroShow) {
        this.zeroShow = zeroShow;
    }
}
