/*
 * Keeps a transparent bitmap layer on which each finger stroke is painted with a shader over the
 * blurred picture, so stroked areas show blur and the rest stays see-through. Strokes are recorded
 * as paths with their widths in two parallel lists. Swapping the blurred picture or undoing clears
 * the layer and replays every recorded path. Nothing shows until onCanvasInitialization has run.
 * The layer is drawn at the view's top-left without scaling.
 */
package com.selrodex.deepblurphotobackground.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The blur layer over the photo: it shows the blurred copy only where the person has stroked.
 * Each stroke keeps its path and width, so the layer can be painted again from another blurred
 * copy or without the last stroke.
 */
public class DrawingView extends View {
    private final List<Path> strokes = new ArrayList<Path>();
    /**
     * Entry i is the width of path i, so both lists are always added to and removed from together.
     */
    private final List<Integer> strokeWidths = new ArrayList<Integer>();
    /**
     * One paint serves all drawing. Its shader and width are set again before each use, so it
     * holds whatever was set last.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap layer;
    private Canvas layerCanvas;
    private Path currentStroke;
    private float lastX, lastY;
    private int strokeWidth = 40;
    /**
     * When false, touches are declined and go on to the parent.
     */
    private boolean touchable = true;

    public DrawingView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Starts an empty layer the size of the blurred copy, with no strokes. */
    public void onCanvasInitialization(Bitmap blurred) {
        // Touch coordinates are used directly as layer coordinates, so strokes line up with the
        // photo only where the layer's size matches how the photo is shown.
        layer = Bitmap.createBitmap(blurred.getWidth(), blurred.getHeight(), Bitmap.Config.ARGB_8888);
        layerCanvas = new Canvas(layer);
        strokes.clear();
        strokeWidths.clear();
        setBlurred(blurred);
        invalidate();
    }

    /** Paints every kept stroke again from a new blurred copy. */
    public void addImage(Bitmap blurred) {
        setBlurred(blurred);
        repaint();
    }

    /** Drops the last stroke and paints the others again from the given blurred copy. */
    public void onClickUndo(Bitmap blurred) {
        if (!strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
            strokeWidths.remove(strokeWidths.size() - 1);
        }
        addImage(blurred);
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    /** The width of the strokes that follow. */
    public void setStrokeWidth(int width) {
        strokeWidth = width;
    }

    private void setBlurred(Bitmap blurred) {
        // CLAMP repeats the edge pixels beyond the picture, so strokes outside its bounds show
        // stretched edge colour.
        paint.setShader(new BitmapShader(blurred, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    private void repaint() {
        if (layer == null) {
            return;
        }
        // Clearing first keeps an undone stroke from staying visible.
        layer.eraseColor(Color.TRANSPARENT);
        for (int i = 0; i < strokes.size(); i++) {
            paint.setStrokeWidth(strokeWidths.get(i));
            layerCanvas.drawPath(strokes.get(i), paint);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentStroke = new Path();
                currentStroke.moveTo(x, y);
                lastX = x;
                lastY = y;
                // The path is recorded at touch-down, so even a tap is kept as a stroke and is
                // undone like one.
                strokes.add(currentStroke);
                strokeWidths.add(strokeWidth);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // A move or up with no stroke in progress is declined.
                if (currentStroke == null) {
                    return false;
                }
                currentStroke.lineTo(x, y);
                // Only the new segment is painted; the path keeps the whole stroke for repaints.
                if (layerCanvas != null) {
                    // The stroke's own recorded width is used, not strokeWidth, which may have
                    // changed since the stroke began.
                    paint.setStrokeWidth(strokeWidths.get(strokeWidths.size() - 1));
                    layerCanvas.drawLine(lastX, lastY, x, y, paint);
                }
                lastX = x;
                lastY = y;
                // UP ends the stroke only after its last segment is drawn.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    currentStroke = null;
                }
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (layer != null) {
            // The layer is drawn unscaled, so parts beyond the view's size are cut off.
            canvas.drawBitmap(layer, 0, 0, null);
        }
    }
}
