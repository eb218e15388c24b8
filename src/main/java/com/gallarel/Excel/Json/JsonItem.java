/*
 * Holds one parsed value with its cell type; JsonItemList stores these pairs and checks the type
 * on every typed lookup.
 */
package com.gallarel.Excel.Json;

import com.gallarel.Excel.CellRange;

public class JsonItem {

    private CellRange.enCellType type;
    private Object value;

    public JsonItem(CellRange.enCellType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public CellRange.enCellType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
