/*
 * Holds the string of one text drawing and tags itself as Text, letting slides tell it apart from
 * images.
 */
package com.gallarel.ppt.drawing;

public class ShapeText extends DrawingGroup {
    private String text = "";

    public ShapeText(String text) {
        this.text = text;
        setDrawingType(DrawingGroup.DrawingType.Text);
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
