// Stand-in for vectormaster's PathModel (library not served here): one named path of a vector drawable, with the
// fill and stroke that VectorMasterDrawable draws it with.
package com.sdsmdg.harjot.vectormaster.models;

import android.graphics.Path;

public class PathModel {
    private final String name;
    private final Path path;
    private int fillColor;
    private float fillAlpha = 1f;
    private int strokeColor;
    private float strokeWidth;

    public PathModel(String name, Path path, int fillColor, float fillAlpha, int strokeColor, float strokeWidth) {
        this.name = name;
        this.path = path;
        this.fillColor = fillColor;
        this.fillAlpha = fillAlpha;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
    }

    public String getName() {
        return name;
    }

    public Path getPath() {
        return path;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public float getFillAlpha() {
        return fillAlpha;
    }

    public void setFillAlpha(float fillAlpha) {
        this.fillAlpha = fillAlpha;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
