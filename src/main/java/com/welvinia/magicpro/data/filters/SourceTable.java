/*
 * Data source choice for filtering, shown in a list by its name and selected by its id, with a
 * bitmask of the condition ids it supports.
 */
package com.welvinia.magicpro.data.filters;

import com.welvinia.magicpro.components.ListFilterAdapter;

public class SourceTable implements ListFilterAdapter.ListItemInterface {
    public String sourceTableId;
    public String sourceTableName;
    /**
     * Sum of FilterManager condition id bits; 0x7EB enables all but ids 4 and 16.
     */
    public int sourceTableConditions;
    public int sourceTableDataRole;

    /**
     * Leaves the name null, so toString returns null.
     */
    public SourceTable(String sourceTableId, int sourceTableConditions) {
        this.sourceTableId = sourceTableId;
        this.sourceTableConditions = sourceTableConditions;
    }

    public SourceTable(String sourceTableId, String sourceTableName, int sourceTableConditions, int sourceTableDataRole) {
        this.sourceTableId = sourceTableId;
        this.sourceTableName = sourceTableName;
        this.sourceTableConditions = sourceTableConditions;
        this.sourceTableDataRole = sourceTableDataRole;
    }

    @Override
    public String toString() {
        return this.sourceTableName;
    }

    @Override
    public Object getValue() {
        return this.sourceTableId;
    }
}
