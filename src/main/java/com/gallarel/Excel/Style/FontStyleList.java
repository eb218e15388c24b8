/*
 * Keeps a workbook's distinct fonts in order, gives each font its index, and writes them all as
 * one <fonts> element. Every font passes through Create, which fills in the default font name and
 * then merges fonts whose buildKey strings match, so mList and mDictionary hold the same fonts.
 */
package com.gallarel.Excel.Style;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Excel.Writer.ExcelWriter;
import com.gallarel.script.IDisposable;

import java.io.IOException;
import java.util.TreeMap;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FontStyleList implements IDisposable {
    private String mDefaultFontName;
    private Vector<FontStyle> mList;
    private TreeMap<String, FontStyle> mDictionary;

    /**
     * The default font is created first and so gets index 0. mDefaultFontName is still null during
     * that Create call, which does no harm because the font already has a name.
     */
    public FontStyleList() {
        mList = new Vector<FontStyle>();
        mDictionary = new TreeMap<String, FontStyle>();

        FontStyle style = new FontStyle("Tahoma", 11);
        this.Create(style);

        mDefaultFontName = "Tahoma";
    }

    public FontStyleList(String defaultFontName, int defaultFontSize) {
        mList = new Vector<FontStyle>();
        mDictionary = new TreeMap<String, FontStyle>();

        FontStyle style = new FontStyle(defaultFontName, defaultFontSize);
        this.Create(style);

        mDefaultFontName = defaultFontName;
    }

    public void Clear() {
        mDictionary.clear();
        mList.clear();

    }

    /**
     * Clearing drops the default font too, so after loading, index 0 is the first <font> child. A
     * null parent leaves the list empty, and non-font children such as whitespace text are
     * skipped.
     */
    public void LoadFromXML(Node parent) {
        this.Clear();

        if (parent == null) {
            return;
        }

        NodeList nodes = null;
        FontStyle style = null;
        Node node = null;
        String node_name;

        nodes = parent.getChildNodes();

        int iLen = nodes.getLength();

        for (int i = 0; i < iLen; i++) {
            node = nodes.item(i);
            node_name = ("" + node.getNodeName()).toLowerCase();

            if ("font".equals(node_name)) {
                style = new FontStyle(node);

                this.Create(style);
            }
        }
    }

    public Vector<FontStyle> getFontList() {
        return this.mList;
    }

    /**
     * A missing name is replaced by the default before the key is built, so nameless fonts merge
     * with fonts in the default face. On a match the earlier instance is returned with its index,
     * so callers must use the returned object rather than the argument.
     */
    public FontStyle Create(FontStyle style) {
        if (Utility.IsNullOrEmpty(style.getFontName())
                && !Utility.IsNullOrEmpty(mDefaultFontName)) {
            style.setFontName(mDefaultFontName);
        }

        StringBuffer sbKeys = new StringBuffer();
        style.buildKey(sbKeys);
        String key = sbKeys.toString();

        if (mDictionary.containsKey(key)) {
            return mDictionary.get(key);
        } else {
            style.setIndex(mList.size());
            mList.add(style);
            mDictionary.put(key, style);

            return style;
        }
    }

    public void Write(ExcelWriter writer) throws IOException {
        writer.write("<fonts count=\"" + mList.size() + "\">");

        for (FontStyle fnt : mList) {
            fnt.Write(writer);
        }

        writer.write("</fonts>");

    }

    @Override
    public void Dispose() {
        LogManager.Debug("FontStyleList.Dispose()");

        if (mList != null) {
            for (FontStyle fnt : mList) {
                fnt.Dispose();
            }

            mList.clear();
            mList = null;

            mDictionary.clear();
            mDictionary = null;
        }
    }

}
