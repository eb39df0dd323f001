package com.alvolor.background_eraser;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The background eraser's canvas. Modes: 0 none (zoom), 1 erase with a brush, 2 auto (erase the
 * area of similar colour around the target point), 3 lasso (a closed shape, then a cut inside or
 * outside it), 4 restore the original with a brush. The working point sits offset above the
 * finger. Every change is kept for undo and redo.
 */
public class DrawingView extends ImageView implements View.OnTouchListener {

    public interface ActionListener {
        /**
         * @param mode the mode whose action finished; 5 = lasso closed, waiting for a cut side
         */
        void onActionCompleted(int mode);

        /**
         * @param action 0 = touch down, 1 = touch up
         */
        void onAction(int action);
    }

    public interface UndoRedoListener {
        void enableUndo(boolean isEnable, int count);

        void enableRedo(boolean isEnable, int count);
    }

    protected static final int ERASE = 1, AUTO = 2, LASSO = 3, RESTORE = 4, LASSO_CLOSED = 5;

    public ProgressDialog pd;
    protected Bitmap orgBit;
    protected Bitmap curBit;
    /**
     * Saved states; history.get(historyIndex) is the one shown.
     */
    private final ArrayList<Bitmap> history = new ArrayList<Bitmap>();
    private int historyIndex;
    private int mode;
    private int offset, radius = 20, threshold = 30;
    private float scale = 1;
    protected final Path path = new Path();
    private boolean touching, drawn, lassoPending;
    private float fingerX, fingerY, lastX, lastY;
    /**
     * Target of the auto erase shown now, which updateThreshHold redoes; null after any other
     * change.
     */
    private int[] lastAutoPoint;
    private ActionListener actionListener;
    private UndoRedoListener undoRedoListener;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawingView(Context context) {
        super(context);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.RED);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        orgBit = bm;
        curBit = bm.copy(Bitmap.Config.ARGB_8888, true);
        recycleTempBitmapsIndx();
        history.add(curBit.copy(Bitmap.Config.ARGB_8888, true));
        super.setImageBitmap(curBit);
    }

    public void setMODE(int mode) {
        this.mode = mode;
        lassoPending = false;
        path.reset();
    }

    public void enableTouchClear(boolean enable) {
        setOnTouchListener(enable ? this : null);
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * @param scale the scale the view is shown at; brush size and offset stay the same on screen
     */
    public void updateOnScale(float scale) {
        this.scale = scale;
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setUndoRedoListener(UndoRedoListener undoRedoListener) {
        this.undoRedoListener = undoRedoListener;
    }

    public Bitmap getFinalBitmap() {
        return curBit;
    }

    /**
     * Cuts along the closed lasso: true keeps what is inside it, false keeps what is outside.
     */
    public void enableInsideCut(boolean inside) {
        if (!lassoPending) {
            return;
        }
        path.setFillType(inside ? Path.FillType.INVERSE_WINDING : Path.FillType.WINDING);
        new Canvas(curBit).drawPath(path, targetPaint(Paint.Style.FILL));
        path.setFillType(Path.FillType.WINDING);
        path.reset();
        lassoPending = false;
        commit();
        invalidate();
        actionCompleted(LASSO);
    }

    /**
     * Redoes the auto erase shown now with the threshold set since.
     */
    public void updateThreshHold() {
        if (lastAutoPoint != null) {
            runAuto(lastAutoPoint[0], lastAutoPoint[1], true);
        }
    }

    public void undoChange() {
        if (historyIndex > 0) {
            showState(historyIndex - 1);
        }
    }

    public void redoChange() {
        if (historyIndex < history.size() - 1) {
            showState(historyIndex + 1);
        }
    }

    /**
     * Frees the saved states when the screen is left; a later change starts a new history.
     */
    public void recycleTempBitmapsIndx() {
        for (Bitmap bitmap : history) {
            bitmap.recycle();
        }
        history.clear();
        historyIndex = 0;
        lastAutoPoint = null;
        notifyUndoRedo();
    }

    /**
     * Paint that applies the tool to the image; the eraser clears.
     */
    protected Paint targetPaint(Paint.Style style) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(style);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        return paint;
    }

    /**
     * The pixel the auto tool puts at index i; the eraser makes it transparent.
     */
    protected int targetPixel(int i) {
        return Color.TRANSPARENT;
    }

    /**
     * What a closed lasso does: it waits for the cut side.
     */
    protected void onLassoClosed() {
        lassoPending = true;
        actionCompleted(LASSO_CLOSED);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        fingerX = event.getX();
        fingerY = event.getY();
        float x = fingerX, y = fingerY - offset / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                drawn = false;
                if (actionListener != null) {
                    actionListener.onAction(0);
                }
                lastX = x;
                lastY = y;
                if (mode == LASSO && !lassoPending) {
                    path.reset();
                    path.moveTo(x, y);
                } else if (mode == ERASE || mode == RESTORE) {
                    brush(x, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == ERASE || mode == RESTORE) {
                    brush(x, y);
                } else if (mode == LASSO && !lassoPending) {
                    path.lineTo(x, y);
                    drawn = true;
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                if (actionListener != null) {
                    actionListener.onAction(1);
                }
                if ((mode == ERASE || mode == RESTORE) && drawn) {
                    commit();
                    actionCompleted(mode);
                } else if (mode == LASSO && drawn) {
                    path.close();
                    onLassoClosed();
                } else if (mode == AUTO) {
                    runAuto((int) x, (int) y, false);
                }
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Applies the brush from the last point to (x, y): the tool in erase mode, the original image
     * in restore mode.
     */
    private void brush(float x, float y) {
        Paint paint;
        if (mode == ERASE) {
            paint = targetPaint(Paint.Style.STROKE);
        } else {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setShader(new BitmapShader(orgBit, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }
        paint.setStrokeWidth(2 * radius / scale);
        paint.setStrokeCap(Paint.Cap.ROUND);
        new Canvas(curBit).drawLine(lastX, lastY, x, y, paint);
        drawn = true;
    }

    /**
     * Applies the tool to the area of colours within the threshold of the target pixel, connected
     * to it, on a worker thread while pd shows. With replaceLast the last auto change is redone
     * from the state before it.
     */
    private void runAuto(final int x, final int y, final boolean replaceLast) {
        final Bitmap source = replaceLast ? history.get(historyIndex - 1) : curBit;
        if (x < 0 || y < 0 || x >= source.getWidth() || y >= source.getHeight()
                || Color.alpha(source.getPixel(x, y)) == 0) {
            return;
        }
        pd = ProgressDialog.show(getContext(), "", "Please wait...", true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int[] pixels = fill(source, x, y);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        curBit.setPixels(pixels, 0, curBit.getWidth(), 0, 0, curBit.getWidth(), curBit.getHeight());
                        if (replaceLast) {
                            history.remove(historyIndex--).recycle();
                        }
                        commit();
                        lastAutoPoint = new int[]{x, y};
                        pd.dismiss();
                        invalidate();
                        actionCompleted(AUTO);
                    }
                });
            }
        }).start();
    }

    private int[] fill(Bitmap source, int x, int y) {
        int width = source.getWidth(), height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int seed = pixels[y * width + x];
        boolean[] seen = new boolean[pixels.length];
        int[] stack = new int[pixels.length];
        int top = 0;
        stack[top++] = y * width + x;
        seen[y * width + x] = true;
        while (top > 0) {
            int p = stack[--top];
            int px = p % width, py = p / width;
            top = push(pixels, seen, stack, top, px > 0 ? p - 1 : -1, seed);
            top = push(pixels, seen, stack, top, px < width - 1 ? p + 1 : -1, seed);
            top = push(pixels, seen, stack, top, py > 0 ? p - width : -1, seed);
            top = push(pixels, seen, stack, top, py < height - 1 ? p + width : -1, seed);
            pixels[p] = targetPixel(p);
        }
        return pixels;
    }

    private int push(int[] pixels, boolean[] seen, int[] stack, int top, int p, int seed) {
        if (p < 0 || seen[p]) {
            return top;
        }
        int c = pixels[p];
        if (Color.alpha(c) != 0
                && Math.abs(Color.red(c) - Color.red(seed)) <= threshold
                && Math.abs(Color.green(c) - Color.green(seed)) <= threshold
                && Math.abs(Color.blue(c) - Color.blue(seed)) <= threshold) {
            seen[p] = true;
            stack[top++] = p;
        }
        return top;
    }

    /**
     * Saves the image shown as a new state, dropping the states that redo would have reached.
     */
    protected void commit() {
        while (history.size() > historyIndex + 1) {
            history.remove(history.size() - 1).recycle();
        }
        history.add(curBit.copy(Bitmap.Config.ARGB_8888, true));
        historyIndex = history.size() - 1;
        lastAutoPoint = null;
        notifyUndoRedo();
    }

    private void showState(int index) {
        historyIndex = index;
        curBit = history.get(index).copy(Bitmap.Config.ARGB_8888, true);
        super.setImageBitmap(curBit);
        lastAutoPoint = null;
        lassoPending = false;
        path.reset();
        notifyUndoRedo();
        invalidate();
    }

    private void notifyUndoRedo() {
        if (undoRedoListener != null) {
            undoRedoListener.enableUndo(historyIndex > 0, historyIndex);
            int redoCount = Math.max(0, history.size() - 1 - historyIndex);
            undoRedoListener.enableRedo(redoCount > 0, redoCount);
        }
    }

    protected void actionCompleted(int mode) {
        if (actionListener != null) {
            actionListener.onActionCompleted(mode);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        linePaint.setStrokeWidth(2 / scale);
        if (mode == LASSO && !path.isEmpty()) {
            canvas.drawPath(path, linePaint);
        }
        if (touching && mode >= ERASE && mode <= RESTORE) {
            // The working point, its brush and the finger it hangs from.
            float x = fingerX, y = fingerY - offset / scale;
            canvas.drawLine(fingerX, fingerY, x, y, linePaint);
            canvas.drawCircle(x, y, mode == ERASE || mode == RESTORE ? radius / scale : 6 / scale, linePaint);
        }
    }
}
