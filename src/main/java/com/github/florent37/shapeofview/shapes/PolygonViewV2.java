package com.github.florent37.shapeofview.shapes;

import android.content.Context;
import android.graphics.Path;

import com.github.florent37.shapeofview.ShapeOfViewV2;

import org.json.JSONException;
import org.json.JSONObject;

/** A regular polygon with noOfSides corners in the largest centred circle, first corner at the top. */
public class PolygonViewV2 extends ShapeOfViewV2 {
    /**
     * Defaults to a square standing on one corner, since the first corner is at the top.
     */
    private int noOfSides = 4;

    public PolygonViewV2(Context context) {
        super(context);
    }

    public void setNoOfSides(int noOfSides) {
        this.noOfSides = noOfSides;
        requiresShapeUpdate();
    }

    public int getNoOfSides() {
        return noOfSides;
    }

    @Override
    protected Path createClipPath(int width, int height) {
        // Inner corners at the middle of each side keep the edges straight.
        return StarViewV2.starPath(width, height, noOfSides, (float) Math.cos(Math.PI / noOfSides));
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("polygonNumberOfSides", noOfSides);
    }

    @Override
    protected void readConfiguration(JSONObject configuration) {
        // A missing key keeps the current count.
        noOfSides = configuration.optInt("polygonNumberOfSides", noOfSides);
    }
}
