package com.github.florent37.shapeofview.shapes;

import android.content.Context;
import android.graphics.Path;

import com.github.florent37.shapeofview.ShapeOfViewV2;

import org.json.JSONException;
import org.json.JSONObject;

/** A star with noOfPoints points in the largest centred circle, first point at the top. */
public class StarViewV2 extends ShapeOfViewV2 {
    /**
     * Defaults to five points; 0.45 of the radius sets how deep the notches go.
     */
    private int noOfPoints = 5;

    public StarViewV2(Context context) {
        super(context);
    }

    public void setNoOfPoints(int noOfPoints) {
        this.noOfPoints = noOfPoints;
        requiresShapeUpdate();
    }

    public int getNoOfPoints() {
        return noOfPoints;
    }

    @Override
    protected Path createClipPath(int width, int height) {
        return starPath(width, height, noOfPoints, 0.45f);
    }

    /**
     * Corners on the centred circle, each followed by an inner corner at innerRatio of the radius
     * (cos(PI / points) makes a regular polygon).
     */
    static Path starPath(int width, int height, int points, float innerRatio) {
        // The circle fits the shorter side, so a non-square view leaves space along the longer
        // side.
        float radius = Math.min(width, height) / 2f;
        Path path = new Path();
        // Each point needs an outer and an inner corner, so 5 points give 10 corners.
        for (int i = 0; i < 2 * points; i++) {
            // Corners are PI / points apart (36 degrees for 5), starting at -PI/2, which is the
            // top because screen y grows downwards.
            double angle = Math.PI * i / points - Math.PI / 2;
            // Even corners lie on the circle and odd ones inside it.
            float r = i % 2 == 0 ? radius : radius * innerRatio;
            float x = width / 2f + (float) (r * Math.cos(angle)), y = height / 2f + (float) (r * Math.sin(angle));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        return path;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("starNumberOfPoints", noOfPoints);
    }

    @Override
    protected void readConfiguration(JSONObject configuration) {
        noOfPoints = configuration.optInt("starNumberOfPoints", noOfPoints);
    }
}
