/*
 * Models one slide as a name, its source name, copy and remove flags, and a list of images and
 * text drawings added through its create methods. Originals take their number from the digits
 * after "slide"; copies keep number 0. Slides are ordered by that number.
 */
package com.gallarel.ppt;

import com.gallarel.ppt.drawing.DrawingGroup;
import com.gallarel.ppt.drawing.Image;
import com.gallarel.ppt.drawing.ShapeText;
import com.gallarel.script.IDisposable;

import java.util.ArrayList;

public class Slide implements IDisposable, Comparable<Slide> {
    private int slideNumber;
    private String slideName;
    /**
     * Same as slideName for an original; for a copy, the name of the slide it was copied from.
     */
    private String oriSlideName;
    private boolean isCopy;
    private boolean isRemove;

    private ArrayList<DrawingGroup> drawingGroups = new ArrayList<>();

    ////////////////////////////////////////////////////////////////////////////////////
    // Constructor Area...
    ////////////////////////////////////////////////////////////////////////////////////
    public Slide(String slideName) {
        this.slideName = slideName;
        this.oriSlideName = slideName;
        // number following the "slide" prefix
        this.slideNumber = Integer.parseInt(slideName.substring(5));
        this.isCopy = false;
    }

    /**
     * Used for copies: no number is parsed, so slideNumber stays 0.
     */
    public Slide(String slideName, String oriSlideName) {
        this.slideName = slideName;
        this.oriSlideName = oriSlideName;
        this.isCopy = true;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Property Area...
    ////////////////////////////////////////////////////////////////////////////////////
    public String getSlideName() {
        return this.slideName;
    }

    public int getSlideNumber() {
        return this.slideNumber;
    }

    public boolean isCopy() {
        return this.isCopy;
    }

    public String getOriSlideName() {
        return this.oriSlideName;
    }

    public boolean isRemove() {
        return this.isRemove;
    }

    public void setRemove(boolean remove) {
        this.isRemove = remove;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Public Method Area...
    ////////////////////////////////////////////////////////////////////////////////////
    public Image createImage(String filePath) {
        Image image = new Image(filePath);
        // Drawings keep insertion order, with images and text mixed in one list.
        this.drawingGroups.add(image);
        return image;
    }

    public ShapeText createText(String text) {
        ShapeText shapeText = new ShapeText(text);
        this.drawingGroups.add(shapeText);
        return shapeText;
    }

    public ArrayList<DrawingGroup> getDrawingGroups() {
        return this.drawingGroups;
    }

    public ArrayList<Image> getImages() {
        ArrayList<Image> images = new ArrayList<>();

        for (DrawingGroup drawingGroup : this.drawingGroups) {
            // The type tag set by the Image constructor is what makes this cast hold.
            if (drawingGroup.getDrawingType() == DrawingGroup.DrawingType.Image) {
                images.add((Image) drawingGroup);
            }
        }

        return images;
    }

    @Override
    public void Dispose() {

    }

    @Override
    public int compareTo(Slide o) {
        return compare(this, o);
    }

    /**
     * Orders by slide number only: slide2 comes before slide10, and any two copies (both 0)
     * compare equal.
     */
    public int compare(Slide o1, Slide o2) {
        if (o1.getSlideNumber() < o2.getSlideNumber()) {
            return -1;
        } else if (o1.getSlideNumber() == o2.getSlideNumber()) {
            return 0;
        } else {
            return 1;
        }
    }
}
