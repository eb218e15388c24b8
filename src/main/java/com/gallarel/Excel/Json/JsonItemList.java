/*
 * Keeps named JsonItem values in a hash map and offers typed getters. Each getter checks the
 * stored cell type first and returns an empty string, NaN or a caller-chosen default when the name
 * is absent or holds another type.
 */
package com.gallarel.Excel.Json;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.CellRange;

import java.util.HashMap;

public class JsonItemList {

    private HashMap<String, JsonItem> itemList;

    public JsonItemList() {
        itemList = new HashMap<>();
    }

    public void addItem(String name, JsonItem item) {
        // Null or empty names are ignored, and adding a name that is already present replaces its
        // earlier item.
        if (Utility.IsNullOrEmpty(name)) return;

        itemList.put(name, item);
    }

    public JsonItem getItem(String name) {
        return itemList.get(name);
    }

    public String getItemString(String name) {
        if (itemList.containsKey(name)) {
            JsonItem item = itemList.get(name);
            if (item.getType() == CellRange.enCellType.String) {
                return itemList.get(name).getValue().toString();
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    public int Count() {
        return itemList.size();
    }

    /**
     * A Number item must hold a boxed Double here, because the cast unboxes it directly.
     */
    public double getItemDouble(String name) {
        if (itemList.containsKey(name)) {
            JsonItem item = itemList.get(name);
            if (item.getType() == CellRange.enCellType.Number) {
                return (double) item.getValue();
            } else {
                return Double.NaN;
            }
        } else {
            return Double.NaN;
        }
    }

    public int getItemInteger(String name) {
        return getItemInteger(name, 0);
    }

    /**
     * The double is truncated toward zero, so 3.9 gives 3 and -2.7 gives -2; an absent name or a
     * non-Number item gives defaultValue.
     */
    public int getItemInteger(String name, int defaultValue) {
        if (itemList.containsKey(name)) {
            JsonItem item = itemList.get(name);
            if (item.getType() == CellRange.enCellType.Number) {
                return ((Double)item.getValue()).intValue();
            } else {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public boolean containsName(String name) {
        return itemList.containsKey(name);
    }

    public int size() {
        return itemList.size();
    }
}
