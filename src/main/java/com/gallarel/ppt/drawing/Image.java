/*
 * Describes an image placed on a slide: its path, the extension taken from that path, optional
 * Base64 content, a file index, a file object, a size and a fit type. The constructor tags it as
 * an Image drawing so Slide.getImages can pick it out.
 */
package com.gallarel.ppt.drawing;

import java.io.File;

public class Image extends DrawingGroup {
    private String filePath = "";
    private String imgBase64Str = "";
    private int fileIndex = 0;
    private File imageFile = null;

    private String fileExt = "";
    /**
     * Size starts at 0 until set; nothing here derives it from the file.
     */
    private double width = 0;
    private double height = 0;
    private String fitType = "";

    ////////////////////////////////////////////////////////////////////////////////////
    // Constructor Area...
    ////////////////////////////////////////////////////////////////////////////////////
    public Image(String filePath) {
        this.filePath = filePath;

        int pos = filePath.lastIndexOf( "." );
        // Takes the text after the last dot, so "pics/logo.png" gives "png"; a path with no dot
        // has pos -1, and the whole path becomes the extension.
        this.fileExt = filePath.substring(pos+1);

        setDrawingType(DrawingGroup.DrawingType.Image);
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Property Area...
    ////////////////////////////////////////////////////////////////////////////////////
    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String filePath) {
        // fileExt is not recomputed here, so it keeps the extension of the constructor's path.
        this.filePath = filePath;
    }

    public String getImgBase64Str() {
        return this.imgBase64Str;
    }

    public void setImgBase64Str(String imgBase64Str) {
        this.imgBase64Str = imgBase64Str;
    }

    public int getFileIndex() {
        return this.fileIndex;
    }

    public void setFileIndex(int fileIndex) {
        this.fileIndex = fileIndex;
    }

    public File getImageFile() {
        return this.imageFile;
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    public String getFileExt() {
        return fileExt;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public String getFitType() {
        return fitType;
    }

    public void setFitType(String fitType) {
        this.fitType = fitType;
    }
}
