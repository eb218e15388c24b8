package com.gallarel.ppt.drawing;

/**
 * Base of the elements put on a slide (images and texts): the name of the template shape the
 * element fills, and its drawing type.
 */
public abstract class DrawingGroup {
    public enum DrawingType {
        Text, Image
    }

    /**
     * The name is "" rather than null until it is set.
     */
    private String mName = "";
    /**
     * The type is null until a subclass sets it; only subclasses can set it.
     */
    private DrawingType mDrawingType;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public DrawingType getDrawingType() {
        return mDrawingType;
    }

    protected void setDrawingType(DrawingType drawingType) {
        mDrawingType = drawingType;
    }
}
