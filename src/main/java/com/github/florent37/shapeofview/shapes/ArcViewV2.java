package com.github.florent37.shapeofview.shapes;

import android.content.Context;
import android.graphics.Path;

import com.github.florent37.shapeofview.ShapeOfViewV2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rectangle with one edge (arc position: 1 bottom, 2 top, 3 left, 4 right) curved by arcHeight px:
 * crop direction 1 cuts the arc into the view, 2 keeps the arc bulging out to the view's edge.
 */
public class ArcViewV2 extends ShapeOfViewV2 {
    /**
     * With arcHeight 0 both crop directions give a plain rectangle.
     */
    private int arcHeight, cropDirection = 1, arcPosition = 1;

    public ArcViewV2(Context context) {
        super(context);
    }

    public void setArcHeight(int arcHeight) {
        this.arcHeight = arcHeight;
        requiresShapeUpdate();
    }

    public int getArcHeight() {
        return arcHeight;
    }

    public void setCropDirection(int cropDirection) {
        this.cropDirection = cropDirection;
        requiresShapeUpdate();
    }

    public void setArcPosition(int arcPosition) {
        this.arcPosition = arcPosition;
        requiresShapeUpdate();
    }

    @Override
    protected Path createClipPath(int width, int height) {
        // Sideways positions draw in a height x width frame, as placeOnSide needs.
        int w = isSideways(arcPosition) ? height : width, h = isSideways(arcPosition) ? width : height;
        // Clamped so the curve never passes the opposite edge.
        float arc = Math.min(arcHeight, h);
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(w, 0);
        if (cropDirection == 2) {
            // Sides end arcHeight above the edge; the curve reaches the edge in the middle.
            path.lineTo(w, h - arc);
            path.quadTo(w / 2f, h + arc, 0, h - arc);
        } else {
            path.lineTo(w, h);
            // A quadratic curve's middle is (start + 2 × control + end) / 4. Here that gives (h +
            // 2(h - 2arc) + h) / 4 = h - arc, so the arc cuts arc px into the view.
            path.quadTo(w / 2f, h - 2 * arc, 0, h);
        }
        path.close();
        return placeOnSide(path, arcPosition, width, height);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Only arcHeight is saved; crop direction and arc position keep what the setters gave.
        return new JSONObject().put("arcHeight", arcHeight);
    }

    @Override
    protected void readConfiguration(JSONObject configuration) {
        // A missing key keeps the current height.
        arcHeight = configuration.optInt("arcHeight", arcHeight);
    }
}
