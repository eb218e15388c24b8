/*
 * Keeps one presentation's slides in an in-memory list and offers lookup, creation, copying and
 * removal by index or name. Copies are appended under the first free "slideN" name and remember
 * the name they came from. Removal only sets a flag, which getRemoveSlides reads back, just as
 * getCopySlides reads the copy flag.
 */
package com.gallarel.ppt;

import com.gallarel.script.IDisposable;

import java.util.ArrayList;

public class Presentation implements IDisposable {
    /**
     * Slides in creation order; copies and slides flagged as removed both stay in this list.
     */
    private ArrayList<Slide> slides = new ArrayList<>();

    ////////////////////////////////////////////////////////////////////////////////////
    // Property Area...
    ////////////////////////////////////////////////////////////////////////////////////

    public ArrayList<Slide> getSlides() {
        return this.slides;
    }

    public ArrayList<Slide> getCopySlides() {
        ArrayList<Slide> slides = new ArrayList<>();

        for (Slide slide : this.slides) {
            if (slide.isCopy()) {
                slides.add(slide);
            }
        }

        return slides;
    }

    public ArrayList<Slide> getRemoveSlides() {
        ArrayList<Slide> slides = new ArrayList<>();

        for (Slide slide : this.slides) {
            if (slide.isRemove()) {
                slides.add(slide);
            }
        }

        return slides;
    }


    ////////////////////////////////////////////////////////////////////////////////////
    // Public Method Area...
    ////////////////////////////////////////////////////////////////////////////////////
    public Slide getSlide(int index) {
        // An index at or past the end yields null rather than an exception.
        if (this.slides.size() > index) {
            return this.slides.get(index);
        }

        return null;
    }

    public Slide getSlide(String name) {
        for (Slide slide : this.slides) {
            if (name.equals(slide.getSlideName())) {
                return slide;
            }
        }

        return null;
    }

    public ArrayList<Slide> getSlideWithCopy(String name) {
        ArrayList<Slide> slides = new ArrayList<>();

        for (Slide slide : this.slides) {
            // A slide matches by its own name or by its source name, so "slide2" returns slide2
            // plus every copy made from it; an original's source name is its own name, so it is
            // added only once.
            if (name.equals(slide.getSlideName()) || name.equals(slide.getOriSlideName())) {
                slides.add(slide);
            }
        }

        return slides;
    }

    public Slide createSlide(String name) {
        Slide slide = new Slide(name);
        this.slides.add(slide);
        return slide;
    }

    private String getCreateSlideName() {
        Slide slide = null;
        int idx = 1;
        String slideName = "";

        // Tries slide1, slide2 and upward until getSlide finds nothing; with slide1 and slide2
        // present it returns slide3.
        do {
            slideName = "slide" + (idx++);
            slide = getSlide(slideName);
        } while (slide != null);

        return slideName;
    }

    public Slide copySlide(int index) {
        Slide slide = this.getSlide(index);
        if (slide == null) {
            return null;
        }

        return this.copySlide(slide.getSlideName());
    }

    public Slide copySlide(String name) {
        // The name is not checked against existing slides; the copy starts with no drawings and
        // keeps only the source name.
        Slide slide = new Slide(this.getCreateSlideName(), name);
        this.slides.add(slide);
        return slide;
    }

    public Slide removeSlide(int index) {
        Slide slide = this.getSlide(index);
        if (slide == null) {
            return null;
        }

        slide.setRemove(true);
        return slide;
    }

    public Slide removeSlide(String name) {
        Slide slide = this.getSlide(name);
        if (slide == null) {
            return null;
        }

        slide.setRemove(true);
        return slide;
    }

    @Override
    public void Dispose() {

    }
}
