package com.alvolor.boilerplate.widgets.textview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.TextView;

import com.alvolor.image_editor.editor.TextLayer;

import java.util.ArrayList;

/**
 * The element view of a TextLayer. It draws the text in passes: outer shadows, then the outline
 * stroke, then the fill in the text colour or textured by the foreground drawable. A non-zero
 * curving angle draws each line along an arc of that many degrees (positive bends up, negative
 * bends down) instead of straight.
 */
public class MagicTextView extends TextView {

    private final ArrayList<Shadow> outerShadows = new ArrayList<Shadow>();
    private float strokeWidth;
    private int strokeColor;
    private Drawable foregroundDrawable;
    private int curvingAngle;
    /**
     * Room added on each side while the size wraps the text, so outline and shadows are not cut.
     */
    private int extraX, extraY;

    /**
     * @param owner the layer whose text this view shows
     */
    public MagicTextView(Context context, TextLayer owner) {
        super(context);
    }

    public void addOuterShadow(float radius, float dx, float dy, int color) {
        outerShadows.add(new Shadow(radius, dx, dy, color));
        requestLayout();
        invalidate();
    }

    public void clearOuterShadows() {
        outerShadows.clear();
        requestLayout();
        invalidate();
    }

    public void setStroke(float width, int color) {
        strokeWidth = width;
        strokeColor = color;
        requestLayout();
        invalidate();
    }

    /**
     * The drawable fills the glyphs in place of the text colour; null goes back to the colour.
     */
    public void setForegroundDrawable(Drawable drawable) {
        foregroundDrawable = drawable;
        invalidate();
    }

    /**
     * @param degrees -360..360; 0 draws straight text
     */
    public void setCurvingAngle(int degrees) {
        // Out-of-range values are clamped, e.g. 400 becomes 360 and -500 becomes -360.
        curvingAngle = Math.max(-360, Math.min(360, degrees));
        requestLayout();
        invalidate();
    }

    /**
     * How far the outline and the shadows reach past the glyphs.
     */
    private int outlineExtent() {
        // A stroke is centred on the glyph outline, so half its width lies outside. Example:
        // stroke 4 and a shadow with radius 3, dx 2, dy -5 give 2 + 3 + 5 = 10.
        float extent = strokeWidth / 2;
        for (Shadow shadow : outerShadows) {
            extent = Math.max(extent, strokeWidth / 2 + shadow.radius + Math.max(Math.abs(shadow.dx), Math.abs(shadow.dy)));
        }
        return (int) Math.ceil(extent);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures the straight text first; the else branch grows that size and the curved branch
        // replaces it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int extent = outlineExtent();
        int width, height;
        if (curvingAngle != 0) {
            RectF bounds = arcBounds(getText().toString().split("\n"), null);
            width = (int) Math.ceil(bounds.width()) + 2 * extent + getPaddingLeft() + getPaddingRight();
            height = (int) Math.ceil(bounds.height()) + 2 * extent + getPaddingTop() + getPaddingBottom();
            // Curved text is centred in onDraw, so no side offsets apply.
            extraX = extraY = 0;
        } else {
            // An EXACTLY size is kept as given; room is added only where the size wraps the text.
            extraX = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? 0 : extent;
            extraY = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? 0 : extent;
            width = getMeasuredWidth() + 2 * extraX;
            height = getMeasuredHeight() + 2 * extraY;
        }
        // resolveSize keeps an EXACTLY size and caps the wanted size at an AT_MOST limit.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        // Before the first layout there is no Layout to draw, so the default drawing is used.
        if (layout == null) {
            super.onDraw(canvas);
            return;
        }
        String[] lines = null;
        Path[] paths = null;
        float dx, dy;
        if (curvingAngle != 0) {
            lines = getText().toString().split("\n");
            paths = new Path[lines.length];
            RectF bounds = arcBounds(lines, paths);
            // The arcs are centred in the content box.
            dx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - bounds.width()) / 2 - bounds.left;
            dy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - bounds.height()) / 2 - bounds.top;
        } else {
            // The content height without the added room. layout.draw starts at the top, so
            // vertical gravity is applied here by hand.
            int box = getHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom() - 2 * extraY;
            int space = Math.max(0, box - layout.getHeight());
            int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            // Any vertical gravity other than TOP or BOTTOM centres the text.
            int offset = verticalGravity == Gravity.TOP ? 0 : verticalGravity == Gravity.BOTTOM ? space : space / 2;
            dx = getCompoundPaddingLeft() + extraX;
            dy = getExtendedPaddingTop() + extraY + offset;
        }
        canvas.save();
        canvas.translate(dx, dy);

        TextPaint paint = getPaint();
        int textColor = getCurrentTextColor();
        // The colour is set again on every draw because the stroke pass leaves the shared paint in
        // the stroke colour.
        paint.setColor(textColor);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(strokeWidth);
        // Shadows are cast by the glyphs with their outline.
        paint.setStyle(strokeWidth > 0 ? Paint.Style.FILL_AND_STROKE : Paint.Style.FILL);
        // Each shadow is a full extra pass over the glyphs with only that shadow layer set.
        for (Shadow shadow : outerShadows) {
            paint.setShadowLayer(shadow.radius, shadow.dx, shadow.dy, shadow.color);
            drawText(canvas, layout, lines, paths, paint);
        }
        // Cleared so the stroke and fill passes do not repeat the last shadow.
        paint.clearShadowLayer();

        if (strokeWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(strokeColor);
            drawText(canvas, layout, lines, paths, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        // Width 0 so the fill pass does not thicken the glyphs.
        paint.setStrokeWidth(0);
        paint.setColor(textColor);
        if (foregroundDrawable == null) {
            drawText(canvas, layout, lines, paths, paint);
        } else {
            // The drawable is kept only where the fill pass drew glyphs.
            int count = canvas.saveLayer(null, null);
            // Drawn into the offscreen layer; on restore the SRC_IN layer above keeps the drawable
            // only over these glyph pixels. restoreToCount pops both layers.
            drawText(canvas, layout, lines, paths, paint);
            Paint srcIn = new Paint();
            srcIn.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.saveLayer(null, srcIn);
            // Offset by the canvas translation so the drawable spans the whole view.
            foregroundDrawable.setBounds((int) -dx, (int) -dy, (int) -dx + getWidth(), (int) -dy + getHeight());
            foregroundDrawable.draw(canvas);
            canvas.restoreToCount(count);
        }
        canvas.restore();
    }

    private void drawText(Canvas canvas, Layout layout, String[] lines, Path[] paths, TextPaint paint) {
        if (paths == null) {
            // Straight text uses the Layout, which applies its own line breaks and horizontal
            // alignment.
            layout.draw(canvas);
            return;
        }
        // Absolute gravity turns START and END into LEFT and RIGHT for the current layout
        // direction.
        int horizontalGravity = Gravity.getAbsoluteGravity(getGravity(), getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < lines.length; i++) {
            // Arc length is the radius times the sweep in radians, e.g. radius 200 at 90 degrees
            // gives about 314.
            float arcLength = radiusOfLine(i, lines) * (float) Math.toRadians(Math.abs(curvingAngle));
            // free is negative when the line is longer than its arc.
            float free = arcLength - paint.measureText(lines[i]);
            float hOffset = horizontalGravity == Gravity.LEFT ? 0 : horizontalGravity == Gravity.RIGHT ? free : free / 2;
            canvas.drawTextOnPath(lines[i], paths[i], hOffset, 0, paint);
        }
    }

    /**
     * The first line's arc is as long as the widest line. Later lines sit below it: inside the
     * arc when it bends up, outside when it bends down.
     */
    private float radiusOfLine(int index, String[] lines) {
        TextPaint paint = getPaint();
        // Starts at 1 so an empty text still gives a positive radius.
        float widest = 1;
        for (String line : lines) {
            widest = Math.max(widest, paint.measureText(line));
        }
        // The first line's arc length equals the widest line: widest 314 at 90 degrees gives
        // radius 200.
        float radius = widest / (float) Math.toRadians(Math.abs(curvingAngle));
        float lineHeight = paint.getFontSpacing() * getLineSpacingMultiplier() + getLineSpacingExtra();
        // Kept at least 1 for lines stacked inward past the centre.
        return Math.max(1, curvingAngle > 0 ? radius - index * lineHeight : radius + index * lineHeight);
    }

    /**
     * Builds each line's arc around (0, 0) into paths (when given) and returns the area the
     * glyphs standing on those arcs cover.
     */
    private RectF arcBounds(String[] lines, Path[] paths) {
        Paint.FontMetrics metrics = getPaint().getFontMetrics();
        // Always positive; arc() picks the direction from the sign of curvingAngle.
        float sweep = Math.abs(curvingAngle);
        RectF bounds = null;
        RectF part = new RectF();
        for (int i = 0; i < lines.length; i++) {
            float radius = radiusOfLine(i, lines);
            // Glyphs rise from the arc away from the centre when it bends up, towards it when it
            // bends down.
            float outer = radius + (curvingAngle > 0 ? -metrics.ascent : metrics.descent);
            // Clamped at 0 so a large descent or ascent does not give a negative radius.
            float inner = Math.max(0, radius - (curvingAngle > 0 ? metrics.descent : -metrics.ascent));
            // The baseline, top and bottom arcs together bound where the glyphs can reach.
            for (float r : new float[]{radius, outer, inner}) {
                Path path = arc(r, sweep);
                path.computeBounds(part, true);
                if (bounds == null) {
                    bounds = new RectF(part);
                } else {
                    bounds.union(part);
                }
                // Only the baseline arc is kept for drawing; r is the same float, so == is exact.
                if (paths != null && r == radius) {
                    paths[i] = path;
                }
            }
        }
        return bounds;
    }

    private Path arc(float radius, float sweep) {
        Path path = new Path();
        // Every line's circle shares the centre (0, 0); onDraw translates the union of bounds into
        // the view.
        RectF oval = new RectF(-radius, -radius, radius, radius);
        // Both arcs run left to right, so the text reads the same way either side up.
        if (curvingAngle > 0) {
            // 270 degrees is the top of the circle; at sweep 90 the arc runs clockwise from 225 to
            // 315.
            path.addArc(oval, 270 - sweep / 2, sweep);
        } else {
            // 90 degrees is the bottom; at sweep 90 the arc runs counter-clockwise from 135 to 45.
            path.addArc(oval, 90 + sweep / 2, -sweep);
        }
        return path;
    }

    /**
     * Values of one addOuterShadow call.
     */
    private static class Shadow {
        final float radius, dx, dy;
        final int color;

        Shadow(float radius, float dx, float dy, int color) {
            this.radius = radius;
            this.dx = dx;
            this.dy = dy;
            this.color = color;
        }
    }
}
