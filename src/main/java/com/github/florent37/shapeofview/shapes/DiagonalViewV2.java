/*
 * Clips the view to a rectangle with one edge sliced off at an angle, and writes its angle,
 * direction and position to JSON and reads them back. createClipPath builds the four-cornered path
 * as if the cut edge were the bottom. It then passes that path, with the real size, to placeOnSide
 * for the chosen position. Each setter stores its value and then calls requiresShapeUpdate.
 */
package com.github.florent37.shapeofview.shapes;

import android.content.Context;
import android.graphics.Path;

import com.github.florent37.shapeofview.ShapeOfViewV2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rectangle with one edge (diagonal position: 1 bottom, 2 top, 3 left, 4 right) cut at diagonalAngle
 * degrees; diagonal direction 1 cuts deepest at the edge's start (left for bottom), 2 at its end.
 */
public class DiagonalViewV2 extends ShapeOfViewV2 {
    /**
     * The defaults are angle 0, direction 1 and position 1. Angle 0 gives a cut of 0, which leaves
     * a plain rectangle.
     */
    private int diagonalAngle, diagonalDirection = 1, diagonalPosition = 1;

    public DiagonalViewV2(Context context) {
        super(context);
    }

    public void setDiagonalAngle(int diagonalAngle) {
        this.diagonalAngle = diagonalAngle;
        requiresShapeUpdate();
    }

    public int getDiagonalAngle() {
        return diagonalAngle;
    }

    public void setDiagonalDirection(int diagonalDirection) {
        this.diagonalDirection = diagonalDirection;
        requiresShapeUpdate();
    }

    public int getDiagonalDirection() {
        return diagonalDirection;
    }

    public void setDiagonalPosition(int diagonalPosition) {
        this.diagonalPosition = diagonalPosition;
        requiresShapeUpdate();
    }

    public int getDiagonalPosition() {
        return diagonalPosition;
    }

    @Override
    protected Path createClipPath(int width, int height) {
        // Where isSideways holds for the position, width and height swap, so w always runs along
        // the cut edge and h across it.
        int w = isSideways(diagonalPosition) ? height : width, h = isSideways(diagonalPosition) ? width : height;
        // Angles of 90 degrees or more cut the whole height.
        float cut = diagonalAngle >= 90 ? h : (float) Math.min(h, w * Math.tan(Math.toRadians(diagonalAngle)));
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(w, 0);
        // Worked case, 300x200 at the bottom, angle 30: tan 30° ≈ 0.577, so cut = min(200, 173.2)
        // = 173.2. With direction 1 the right corner stays at y 200 and the left rises to 26.8, so
        // the left side is shortest; direction 2 mirrors this.
        path.lineTo(w, diagonalDirection == 2 ? h - cut : h);
        path.lineTo(0, diagonalDirection == 2 ? h : h - cut);
        path.close();
        return placeOnSide(path, diagonalPosition, width, height);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("diagonalAngle", diagonalAngle).put("diagonalDirection", diagonalDirection)
                .put("diagonalPosition", diagonalPosition);
    }

    @Override
    protected void readConfiguration(JSONObject configuration) {
        // Missing keys keep the current values, and unlike the setters this method does not call
        // requiresShapeUpdate.
        diagonalAngle = configuration.optInt("diagonalAngle", diagonalAngle);
        diagonalDirection = configuration.optInt("diagonalDirection", diagonalDirection);
        diagonalPosition = configuration.optInt("diagonalPosition", diagonalPosition);
    }
}
