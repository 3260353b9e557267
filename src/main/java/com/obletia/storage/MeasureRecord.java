package com.obletia.storage;

/**
 * A stored report: its row id in MeasRecords and its JSON text.
 */
public final class MeasureRecord {
    /**
     * The key deleteRecord uses to remove this row.
     */
    public long id;
    public String json;
}
