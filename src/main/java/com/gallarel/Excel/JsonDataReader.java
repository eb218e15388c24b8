/*
 * Streams a JSON file with Gson's JsonReader, returning one flat JsonItemList per readJson call.
 * mPathStack tracks open objects and arrays. readJson consumes tokens until an object closes and
 * leaves depth 1, which is one record inside the top-level container. hasNext reports false at
 * document end or when the top-level container is about to close. Callers alternate hasNext and
 * readJson and call endReadJson to close the file.
 */
package com.gallarel.Excel;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.gallarel.Data.LogManager;
import com.gallarel.Excel.Json.JsonItem;
import com.gallarel.Excel.Json.JsonItemList;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Stack;

public class JsonDataReader {
    private JsonReader reader = null;
    /**
     * Holds the BEGIN token of each open object or array; its size is the current nesting depth.
     */
    private Stack<JsonToken> mPathStack = null;

    public JsonDataReader(String jsonPath) throws IOException {
        LogManager.WriteLog("JsonDataReader ReadJson (jsonPath: " + jsonPath);
        mPathStack = new Stack<>();
        startReadJson(jsonPath);
    }

    public void startReadJson(String jsonPath) throws IOException {
        reader = new JsonReader(new InputStreamReader(new FileInputStream(jsonPath), "UTF-8"));
    }

    /**
     * The first call also consumes the opening of the top-level container. Fields from nested
     * levels are flattened into one list, and name carries from a NAME token to the value that
     * follows it.
     */
    public JsonItemList readJson() throws IOException {
        JsonToken token = null;
        String name = "";
        JsonItemList itemList = new JsonItemList();
        boolean isEof = false;

        while (!isEof) {
            token = reader.peek();
            String strValue = null;
            double dbValue;
            boolean boolValue;
            switch (token) {
                case BEGIN_OBJECT:
                    reader.beginObject();
                    mPathStack.push(token);
                    break;
                case END_OBJECT:
                    reader.endObject();
                    mPathStack.pop();
                    // Only an object closing back to depth 1 ends a record; inner objects closing
                    // at deeper levels let the loop keep reading.
                    if (mPathStack.size() == 1) {
                        isEof = true;
                    }
                    break;
                case BEGIN_ARRAY:
                    reader.beginArray();
                    mPathStack.push(token);
                    break;
                case END_ARRAY:
                    reader.endArray();
                    mPathStack.pop();
                    break;
                case NAME:
                    name = reader.nextName();
                    break;
                case STRING:
                    strValue = reader.nextString();
                    // Strings at depth 3, nested one level inside a record, are stored under "IMG"
                    // whatever their field name. In [{"R":0,"IMG":["a.png"]}] the stack is array,
                    // object, array when "a.png" is read.
                    if (mPathStack.size() == 3) {
                        name = "IMG";
                        itemList.addItem(name, new JsonItem(CellRange.enCellType.String, strValue));
                    } else {
                        itemList.addItem(name, new JsonItem(CellRange.enCellType.String, strValue));
                    }
                    break;
                case NUMBER:
                    // Every number is read as a double, integer fields included.
                    dbValue = reader.nextDouble();
                    itemList.addItem(name, new JsonItem(CellRange.enCellType.Number, dbValue));
                    break;
                case BOOLEAN:
                    boolValue = reader.nextBoolean();
                    itemList.addItem(name, new JsonItem(CellRange.enCellType.Boolean, boolValue));
                    break;
                case NULL:
                    reader.nextNull();
                    itemList.addItem(name, new JsonItem(CellRange.enCellType.Empty, null));
                    break;
                case END_DOCUMENT:
                    isEof = true;
                    // End of document returns null instead of a list, so callers should check
                    // hasNext first.
                    return null;
                default:
                    break;
            }
        }
        return itemList;
    }

    public boolean hasNext() throws IOException {
        // Peeking does not consume the token, so hasNext can be called repeatedly before readJson.
        JsonToken token = reader.peek();
        if (token == JsonToken.END_DOCUMENT)
            return false;
        else if (token == JsonToken.END_ARRAY && mPathStack.size() == 1 && mPathStack.peek() == JsonToken.BEGIN_ARRAY)
            return false;
        else if (token == JsonToken.END_OBJECT && mPathStack.size() == 1 && mPathStack.peek() == JsonToken.BEGIN_OBJECT)
            return false;
        return true;
    }

    public void endReadJson() {
        try {
            if (reader != null)
                reader.close();
            mPathStack = null;
        } catch (Exception e) {
            // Close failures are only logged, and the finally block still clears the reader.
            LogManager.WriteLog("JsonDataReader endReadJson() IOException - : " + e.getStackTrace());
        } finally {
            reader = null;
        }
    }
}
