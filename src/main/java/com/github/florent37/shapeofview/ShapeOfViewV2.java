package com.github.florent37.shapeofview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A FrameLayout that clips its children to a shape. Each shape builds its outline for the view's size
 * and saves/loads its settings as JSON (the keys the layer configuration uses).
 */
public abstract class ShapeOfViewV2 extends FrameLayout {
    private final Path clipPath = new Path();

    public ShapeOfViewV2(Context context) {
        super(context);
        // A FrameLayout skips its own drawing by default.
        setWillNotDraw(false);
    }

    /** The outline of the shape for a view of width x height. */
    protected abstract Path createClipPath(int width, int height);

    public abstract JSONObject toJsonObject() throws JSONException;

    /** Reads the keys written by toJsonObject; missing keys keep their current value. */
    protected abstract void readConfiguration(JSONObject configuration);

    public void parseConfiguration(JSONObject configuration) {
        if (configuration != null) {
            readConfiguration(configuration);
            // Rebuilt at once so the new settings show without waiting for a size change.
            requiresShapeUpdate();
        }
    }

    /** Rebuilds the outline after a setting changed. */
    protected void requiresShapeUpdate() {
        clipPath.reset();
        // Before layout, the size is 0 and the path stays empty. onSizeChanged builds it once the
        // size is known.
        if (getWidth() > 0 && getHeight() > 0) {
            clipPath.set(createClipPath(getWidth(), getHeight()));
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        requiresShapeUpdate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // An empty outline means children draw unclipped, e.g. before the first layout.
        if (clipPath.isEmpty()) {
            super.dispatchDraw(canvas);
            return;
        }
        // save/restore limits the clip to the children. drawOverShape then draws unclipped.
        canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restore();
        drawOverShape(canvas, clipPath);
    }

    /** Drawn over the clipped children, e.g. a border; nothing by default. */
    protected void drawOverShape(Canvas canvas, Path shape) {
    }

    /**
     * Turns a path drawn with its special edge at the bottom into one with that edge on the given
     * side (1 bottom, 2 top, 3 left, 4 right). For left and right (isSideways) the path must have been
     * drawn in a height x width frame.
     */
    protected static Path placeOnSide(Path path, int position, int width, int height) {
        Matrix matrix = new Matrix();
        // Other positions, including 1, leave the identity matrix. Position 2 rotates 180°: (x, y)
        // goes to (width - x, height - y). Position 3 sends the bottom-left (0, width) to (0, 0)
        // and the bottom-right (height, width) to (0, height), so the bottom edge becomes the left
        // edge. Position 4 sends the bottom edge to the right edge.
        switch (position) {
            case 2:
                matrix.setValues(new float[]{-1, 0, width, 0, -1, height, 0, 0, 1});
                break;
            case 3:
                matrix.setValues(new float[]{0, -1, width, 1, 0, 0, 0, 0, 1});
                break;
            case 4:
                matrix.setValues(new float[]{0, 1, 0, -1, 0, height, 0, 0, 1});
                break;
        }
        path.transform(matrix);
        return path;
    }

    protected static boolean isSideways(int position) {
        return position == 3 || position == 4;
    }
}
