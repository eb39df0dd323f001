/*
 * Clips the view to the largest circle centred in it and, when the border width is above zero,
 * strokes a ring in the border colour just inside that circle's edge. Width and colour also go to
 * JSON under circleBorderWidth and circleBorderColor, and readConfiguration keeps the current
 * value for any key that is absent.
 */
package com.github.florent37.shapeofview.shapes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.florent37.shapeofview.ShapeOfViewV2;

import org.json.JSONException;
import org.json.JSONObject;

/** The largest centred circle, with an optional border (width in px) drawn inside its edge. */
public class CircleViewV2 extends ShapeOfViewV2 {
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int borderWidth;

    public CircleViewV2(Context context) {
        super(context);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Width changes call requiresShapeUpdate, while setBorderColor only invalidates, because the
     * colour is read only when drawing.
     */
    public void setBorderWidthPx(int borderWidth) {
        this.borderWidth = borderWidth;
        requiresShapeUpdate();
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderColor(int borderColor) {
        borderPaint.setColor(borderColor);
        invalidate();
    }

    public int getBorderColor() {
        return borderPaint.getColor();
    }

    @Override
    protected Path createClipPath(int width, int height) {
        Path path = new Path();
        path.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
        return path;
    }

    @Override
    protected void drawOverShape(Canvas canvas, Path shape) {
        if (borderWidth > 0) {
            borderPaint.setStrokeWidth(borderWidth);
            // The stroke is centred on radius (min - borderWidth) / 2, so it covers borderWidth
            // inward from the clip edge. For a 200x100 view with width 10 the radius is 45, so
            // paint runs from 40 to 50 against a clip radius of 50.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, (Math.min(getWidth(), getHeight()) - borderWidth) / 2f, borderPaint);
        }
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("circleBorderWidth", borderWidth).put("circleBorderColor", getBorderColor());
    }

    @Override
    protected void readConfiguration(JSONObject configuration) {
        borderWidth = configuration.optInt("circleBorderWidth", borderWidth);
        borderPaint.setColor(configuration.optInt("circleBorderColor", getBorderColor()));
    }
}
