/*
 * Draws a scanning overlay: a translucent mask around a target rectangle, a hint string below it,
 * a thin border, four corner bitmaps and a bar bitmap that slides down the target. Bitmaps are
 * decoded once by the constructors and recycled when the view is detached. setTargetRect supplies
 * the target and places the bar at its top; until then onDraw draws nothing. Each onDraw moves the
 * bar 4 px and schedules the next frame 10 ms later, so once a target is set the view keeps
 * redrawing itself.
 */
package com.bralevex.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.bralevex.app.R;
import com.bralevex.app.utils.DisplayUtils;

public class ScannerTargetView extends View {
    /**
     * ARGB ints: the mask is black with alpha 0x60, about 38% opaque, and the border is an opaque
     * grey.
     */
    private int maskColor = 0x60000000;
    private int borderColor = 0xff666666;

    private Paint paint;

    private Bitmap leftTopBitmap;
    private Bitmap leftBottomBitmap;
    private Bitmap rightTopBitmap;
    private Bitmap rightBottomBitmap;
    private Bitmap barBitmap;
    /**
     * Destination for barBitmap, as tall as the bitmap and as wide as the target, so the bar is
     * stretched horizontally to fill the target.
     */
    private Rect barRect;

    /**
     * Area left clear of the mask; null until setTargetRect is called.
     */
    private Rect targetRect;

    public ScannerTargetView(Context context) {
        super(context);
        initResources();
    }

    public ScannerTargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    public ScannerTargetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initResources();
    }

    /**
     * Shared by every constructor so the paint and bitmaps exist before the first onDraw.
     */
    private void initResources() {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        this.leftTopBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.scanner_left_top);
        this.leftBottomBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.scanner_left_bottom);
        this.rightTopBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.scanner_right_top);
        this.rightBottomBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.scanner_right_bottom);
        this.barBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.scanner_bar);

        this.barRect = new Rect();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Canvas size bounds the mask: the top and bottom strips span the full width while the
        // left and right strips cover only the target's height, so the four strips tile the area
        // around targetRect without overlapping.
        final int width = canvas.getWidth();
        final int height = canvas.getHeight();

        // The next frame is posted only at the end of onDraw, so without a target the animation
        // loop never starts.
        if (targetRect == null) return;

        // 绘制蒙版区域
        this.paint.setColor(maskColor);
        // top
        canvas.drawRect(0, 0, width, targetRect.top, paint);
        // left
        canvas.drawRect(0, targetRect.top, targetRect.left, targetRect.bottom, paint);
        // right
        canvas.drawRect(targetRect.right, targetRect.top, width, targetRect.bottom, paint);
        // bottom
        canvas.drawRect(0, targetRect.bottom, width, height, paint);
        // 绘制提示语
        drawScanText(canvas, getContext().getString(R.string.string_scan_des),
                targetRect.bottom, paint);

        // 绘制边框
        this.paint.setColor(borderColor);
        // Stroke width is given in dp so the border stays one density-independent pixel thick. The
        // right-hand corner bitmaps are shifted left by their width and the bottom ones up by
        // their height, so every corner sits inside the target.
        this.paint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 1.0F));
        // top
        canvas.drawLine(targetRect.left, targetRect.top, targetRect.right, targetRect.top, paint);
        // left
        canvas.drawLine(targetRect.left, targetRect.top, targetRect.left, targetRect.bottom, paint);
        // bottom
        canvas.drawLine(targetRect.left, targetRect.bottom, targetRect.right, targetRect.bottom, paint);
        // right
        canvas.drawLine(targetRect.right, targetRect.top, targetRect.right, targetRect.bottom, paint);

        // 绘制边角
        this.paint.setStrokeWidth(0);
        // 左上角
        canvas.drawBitmap(leftTopBitmap, targetRect.left, targetRect.top, paint);
        // 右上角
        canvas.drawBitmap(rightTopBitmap,
                targetRect.right - rightTopBitmap.getWidth(), targetRect.top, paint);
        // 左下角
        canvas.drawBitmap(leftBottomBitmap, targetRect.left,
                targetRect.bottom - leftBottomBitmap.getHeight(), paint);
        // 右下角
        canvas.drawBitmap(rightBottomBitmap,
                targetRect.right - rightBottomBitmap.getWidth(), targetRect.bottom
                        - rightBottomBitmap.getHeight(), paint);

        // 绘制定位栏
        this.paint.setStrokeWidth(0);
        // A null source rect draws the whole bitmap scaled into barRect.
        canvas.drawBitmap(barBitmap, null, this.barRect, paint);

        // 更新定位栏坐标信息
        this.barRect.top   += 4;
        // At 4 px per frame and a 10 ms delay the bar moves about 400 px per second, not counting
        // draw time; a 600 px tall target is swept in about 1.5 s.
        this.barRect.bottom += 4;
        // When the bar's bottom passes the target's bottom it jumps back to the top edge with its
        // height kept, so the sweep repeats.
        if (this.barRect.bottom > targetRect.bottom) {
            this.barRect.top = targetRect.top;
            this.barRect.bottom = targetRect.top + barBitmap.getHeight();
        }

        // Re-posting at the end of every draw keeps the bar animating.
        postInvalidateDelayed(10);
    }

    /**
     * Used by drawScanText to centre the hint horizontally.
     */
    public static float measureText(Paint paint, String text) {
        return paint.measureText(text);
    }

    /**
     * rect must be non-null. The field keeps the caller's Rect object itself, so later changes to
     * it also move the mask. The bar is reset to the top edge with the bitmap's height and the
     * target's full width.
     */
    public void setTargetRect(Rect rect) {
        targetRect = rect;
        barRect.top = this.targetRect.top;
        barRect.bottom = this.targetRect.top + barBitmap.getHeight();
        barRect.left = this.targetRect.left;
        barRect.right = this.targetRect.right;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Each bitmap is checked before recycling, so one that is null or already recycled is
        // skipped.
        if (leftTopBitmap != null && !leftTopBitmap.isRecycled()) {
            leftTopBitmap.recycle();
        }

        if (leftBottomBitmap != null && !leftBottomBitmap.isRecycled()) {
            leftBottomBitmap.recycle();
        }

        if (rightTopBitmap != null && !rightTopBitmap.isRecycled()) {
            rightTopBitmap.recycle();
        }

        if (rightBottomBitmap != null && !rightBottomBitmap.isRecycled()) {
            rightBottomBitmap.recycle();
        }

        if (barBitmap != null && !barBitmap.isRecycled()) {
            barBitmap.recycle();
        }
    }

    /**
     * 绘制扫一扫提示语
     * @param canvas  Canvas对象
     * @param text    提示文本
     * @param offsetY 偏移位置
     * @param paint   Paint对象
     */
    private void drawScanText(Canvas canvas, String text, int offsetY, Paint paint) {
        // Colour and text size are written into the shared paint, so onDraw sets the border colour
        // again after this call.
        paint.setColor(getContext().getResources().getColor(R.color.qr_scan_des));
        paint.setTextSize(getContext().getResources().getDimension(R.dimen.text_size_small));
        // x centres the text: a 1080 px wide view with 400 px wide text starts at (1080 - 400) / 2
        // = 340. The baseline sits 32 dp below offsetY, which onDraw passes as the target's
        // bottom.
        canvas.drawText(text, (getWidth() - measureText(paint, text)) / 2,
                offsetY + DisplayUtils.dpToPx(getContext(), 32.0F), paint);
    }
}
