/*
 * Draws one bitmap through a Matrix that holds its position, scale and rotation. Mirroring is
 * applied only at draw time, so hit tests and handles keep the unmirrored corners. At ACTION_DOWN
 * a touch on a handle or inside the picture's bounding box picks a mode, and ACTION_MOVE then
 * changes the matrix around the picture's current centre. Handles sit centred on the mapped
 * corners: delete top-left, edit top-right, controller bottom-right, flip bottom-left. The holder
 * sets selection through setFocusable. The text fields are plain storage for the holder.
 */
package com.selrodex.deepblurphotobackground.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selrodex.deepblurphotobackground.R;

/**
 * A picture laid over the photo that can be dragged, scaled and turned by its controller handle,
 * mirrored by its flip handle and removed by its delete handle. The View's focusable flag marks it
 * as selected: only then are the frame and the handles drawn and active. Text stickers also keep
 * the settings of the text panel, so that an edit can restore them.
 */
public class StickerView extends View {
    /**
     * Gesture modes are chosen at ACTION_DOWN and kept until up or cancel.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int SCALE_ROTATE = 2;

    /**
     * Whether the edit handle is drawn and can be hit; fixed at construction.
     */
    private final boolean drawEdit;
    /**
     * Handle icons are decoded once per sticker, and each icon's size also sets its handle's touch
     * area.
     */
    private final Bitmap deleteHandle;
    private final Bitmap editHandle;
    private final Bitmap flipHandle;
    private final Bitmap controllerHandle;
    /**
     * Used only for the picture; it carries the recolour set by changeColor.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Places the picture, unmirrored, in the view. */
    private final Matrix matrix = new Matrix();
    private Bitmap bitmap;
    /**
     * Stays true until the view has a size to centre a reset picture in. place checks it from both
     * setWaterMark and onSizeChanged.
     */
    private boolean placePending;
    /**
     * Used only in onDraw and never stored in matrix.
     */
    private boolean mirrored;
    /** Set when a touch selects the sticker: the handles act from the next touch on. */
    private boolean selectedNow;
    private int mode = NONE;
    /**
     * lastX and lastY track dragging; lastDistance and lastAngle are measured from the centre for
     * scaling and turning.
     */
    private float lastX, lastY, lastDistance, lastAngle;

    /**
     * Nothing in this view reads these text settings; they only hold what the holder stores.
     */
    private boolean edit;
    private String text = "";
    private String color;
    private String font;
    private int align;
    private int circle;

    public StickerView(Context context, boolean drawEdit) {
        super(context);
        this.drawEdit = drawEdit;
        deleteHandle = BitmapFactory.decodeResource(getResources(), R.drawable.icdelete);
        editHandle = BitmapFactory.decodeResource(getResources(), R.drawable.icedit);
        flipHandle = BitmapFactory.decodeResource(getResources(), R.drawable.icflip);
        controllerHandle = BitmapFactory.decodeResource(getResources(), R.drawable.iccontroller);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2);
        framePaint.setColor(Color.WHITE);
    }

    /**
     * With reset, the picture is placed at the middle of the view at its own size, once the view
     * has one. Without, the new picture takes the old one's centre, scale, turn and mirroring.
     */
    public void setWaterMark(Bitmap picture, boolean reset) {
        // A first picture is always placed fresh, even without reset, since there is no old one to
        // match.
        if (reset || bitmap == null) {
            bitmap = picture;
            placePending = true;
            place();
        } else {
            // Both pictures' own centres go through the same matrix and the matrix shifts by the
            // difference, so scale and turn are kept. Example: an old 200x100 picture at identity
            // has centre (100,50), and a new 100x100 one maps to (50,50), so the matrix shifts by
            // (50,0).
            float[] oldCentre = mapPoint(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            bitmap = picture;
            float[] newCentre = mapPoint(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            matrix.postTranslate(oldCentre[0] - newCentre[0], oldCentre[1] - newCentre[1]);
        }
        invalidate();
    }

    private void place() {
        // Before the first layout the view's width is 0, so placement waits for onSizeChanged.
        if (placePending && getWidth() > 0 && getHeight() > 0) {
            matrix.reset();
            // Example: a 200x100 picture in a 1000x800 view lands at (400, 350).
            matrix.postTranslate((getWidth() - bitmap.getWidth()) / 2f, (getHeight() - bitmap.getHeight()) / 2f);
            // A reset also clears mirroring.
            mirrored = false;
            placePending = false;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        place();
    }

    @Override
    public void setFocusable(boolean focusable) {
        // selectedNow becomes true only on a change from unselected to selected; setting true
        // again while already selected clears it.
        selectedNow = focusable && !isFocusable();
        super.setFocusable(focusable);
        invalidate();
    }

    /** Recolours the picture, keeping its shape. */
    public void changeColor(int color) {
        // SRC_IN keeps the picture's alpha and replaces every colour with the given one, so the
        // picture becomes a solid silhouette.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        invalidate();
    }

    /** The bounds of the turned and scaled picture, in the view's coordinates. */
    public RectF getContentRect() {
        // Under a turn this is the axis-aligned box around the turned picture, larger than the
        // picture itself, so a drag can start just outside its edges.
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(rect);
        return rect;
    }

    public boolean isInDelete(float x, float y) {
        return isOnHandle(deleteHandle, 0, 0, x, y);
    }

    public boolean isInEdit(float x, float y) {
        // Without drawEdit the edit handle is neither drawn nor hit.
        return drawEdit && isOnHandle(editHandle, bitmap.getWidth(), 0, x, y);
    }

    public boolean isInFlip(float x, float y) {
        return isOnHandle(flipHandle, 0, bitmap.getHeight(), x, y);
    }

    public boolean isInController(float x, float y) {
        return isOnHandle(controllerHandle, bitmap.getWidth(), bitmap.getHeight(), x, y);
    }

    /** Whether (x, y) lies on the handle centred at the picture's corner (cornerX, cornerY). */
    private boolean isOnHandle(Bitmap handle, float cornerX, float cornerY, float x, float y) {
        float[] corner = mapPoint(cornerX, cornerY);
        // The touch area is the handle bitmap's own size around the mapped corner, neither turned
        // nor scaled. Example: a 60x60 handle at corner (300,200) accepts x 270..330 and y
        // 170..230.
        return Math.abs(x - corner[0]) <= handle.getWidth() / 2f && Math.abs(y - corner[1]) <= handle.getHeight() / 2f;
    }

    private float[] mapPoint(float x, float y) {
        float[] point = {x, y};
        matrix.mapPoints(point);
        return point;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // The centre is taken before this event changes anything, so scaling and turning pivot on
        // where the picture sits as the event arrives.
        float[] centre = mapPoint(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mode = NONE;
                // Handles count only when the sticker was selected before this touch began, so the
                // first touch after selection can only drag.
                boolean selected = isFocusable() && !selectedNow;
                selectedNow = false;
                // Checked in the order delete, flip, controller, so where handles overlap on a
                // small picture the earlier one wins.
                if (selected && isInDelete(x, y)) {
                    ((ViewGroup) getParent()).removeView(this);
                    return true;
                } else if (selected && isInFlip(x, y)) {
                    // Mirroring toggles without touching matrix, so the handles stay on the same
                    // corners.
                    mirrored = !mirrored;
                    invalidate();
                    return true;
                } else if (selected && isInController(x, y)) {
                    mode = SCALE_ROTATE;
                    lastDistance = distance(centre, x, y);
                    lastAngle = angle(centre, x, y);
                    return true;
                } else if (getContentRect().contains(x, y)) {
                    mode = DRAG;
                    lastX = x;
                    lastY = y;
                    return true;
                }
                // Returning false at ACTION_DOWN lets the touch go elsewhere, and the rest of this
                // gesture is not delivered here.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    matrix.postTranslate(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                } else if (mode == SCALE_ROTATE) {
                    float distance = distance(centre, x, y);
                    float angle = angle(centre, x, y);
                    // lastDistance is 0 only when the down was exactly on the centre, and the
                    // division is then skipped. Example: a finger moving from 100 to 150 px from
                    // the centre scales by 1.5.
                    if (lastDistance > 0) {
                        matrix.postScale(distance / lastDistance, distance / lastDistance, centre[0], centre[1]);
                    }
                    // atan2 angles wrap at ±180, so crossing the left side gives a step near 360
                    // degrees, which as a rotation equals the small turn.
                    matrix.postRotate(angle - lastAngle, centre[0], centre[1]);
                    lastDistance = distance;
                    lastAngle = angle;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                return true;
            default:
                return true;
        }
    }

    private static float distance(float[] centre, float x, float y) {
        return (float) Math.hypot(x - centre[0], y - centre[1]);
    }

    private static float angle(float[] centre, float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - centre[1], x - centre[0]));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        // A copy, so the mirroring flip never enters the stored matrix.
        Matrix drawMatrix = new Matrix(matrix);
        if (mirrored) {
            // Flipping about the picture's own centre before the placement keeps the picture in
            // the same spot.
            drawMatrix.preScale(-1, 1, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        }
        canvas.drawBitmap(bitmap, drawMatrix, paint);
        // An unselected sticker shows only the picture, without frame or handles.
        if (!isFocusable()) {
            return;
        }
        // The corners run top-left, top-right, bottom-right, bottom-left as x,y pairs. The frame
        // joins each corner to the next and wraps back with % 8.
        float[] corners = {0, 0, bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), 0, bitmap.getHeight()};
        matrix.mapPoints(corners);
        for (int i = 0; i < 8; i += 2) {
            canvas.drawLine(corners[i], corners[i + 1], corners[(i + 2) % 8], corners[(i + 3) % 8], framePaint);
        }
        drawHandle(canvas, deleteHandle, corners[0], corners[1]);
        if (drawEdit) {
            drawHandle(canvas, editHandle, corners[2], corners[3]);
        }
        drawHandle(canvas, controllerHandle, corners[4], corners[5]);
        drawHandle(canvas, flipHandle, corners[6], corners[7]);
    }

    private void drawHandle(Canvas canvas, Bitmap handle, float x, float y) {
        // Centres the handle on (x, y); handles don't turn or scale with the picture.
        canvas.drawBitmap(handle, x - handle.getWidth() / 2f, y - handle.getHeight() / 2f, null);
    }

    public boolean isDrawedit() {
        return drawEdit;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public int getCircle() {
        return circle;
    }

    public void setCircle(int circle) {
        this.circle = circle;
    }
}
