/*
 * Holds a list of slides, each with an image URL, an action and a URL, read through
 * package-private getters.
 */
package com.fenvalor;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of a carousel push's imageCarouselSettings
 */
class Slides {
    /**
     * Starts empty when the object is built through its default constructor, so a payload without
     * slides gives an empty list; an explicit JSON null still sets it to null.
     */
    private List<SlideInfo> slides = new ArrayList<>();

    List<SlideInfo> getSlides() {
        return slides;
    }

    static class SlideInfo {
        private String imageUrl;
        private String action;
        private String url;

        String getImageUrl() {
            return imageUrl;
        }

        String getAction() {
            return action;
        }

        String getUrl() {
            return url;
        }
    }
}
