/*
 * Custom view that draws a ring gauge: a white filled disc, a gray full-circle outline and a
 * sky-blue arc whose length follows the stored progress. Paints and stroke widths are built once
 * in the constructor. setProgress() stores a new value and requests a redraw, and onDraw() turns
 * that value into the arc's sweep.
 */
package velvato.jiran.com.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import velvato.jiran.com.velvato.R;

public class CircleProgress extends View
{
    private Paint backgroundPaint;
    private Paint centerPaint;
    private Paint progressPaint;

    /**
     * Both widths come from the same dimension resource, converted to pixels.
     */
    private int strokeWidth;
    private int progressStrokeWidth;

    /**
     * Percentage read by onDraw(); it starts at 0, so no arc shows until setProgress() is called,
     * and no clamping is done.
     */
    private int progress;

    public CircleProgress(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initPaints(context);
    }

    private void initPaints(Context context)
    {
        // Must run first, because the two stroke paints below read these widths.
        initDimensions();

        backgroundPaint = new Paint();
        backgroundPaint.setDither(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.gray3_a100));
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setAntiAlias(true);

        centerPaint = new Paint();
        centerPaint.setDither(true);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setColor(ContextCompat.getColor(getContext(), R.color.white_a100));
        centerPaint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setDither(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(ContextCompat.getColor(getContext(), R.color.skyblue1_a100));
        progressPaint.setStrokeWidth(progressStrokeWidth);
        progressPaint.setAntiAlias(true);
    }

    private void initDimensions()
    {
        strokeWidth = getResources().getDimensionPixelSize(R.dimen.DP2);
        progressStrokeWidth = getResources().getDimensionPixelSize(R.dimen.DP2);
    }

    public void setProgress(int progress)
    {
        this.progress = progress;

        // invalidate() leads to onDraw(); for example, setProgress(25) gives a 90 degree arc
        // running from the top to the right-hand side.
        invalidate();
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The oval is inset 10 pixels from each edge, so a 200x200 canvas gives a rect from
        // (10,10) to (190,190).
        RectF rectF = new RectF(10, 10, canvas.getWidth() - 10, canvas.getHeight() - 10);

        // The fill is drawn first so the outline and the progress arc land on top of it; 270
        // degrees is the top of the oval.
        canvas.drawArc(rectF, 270, 360, false, centerPaint);
        canvas.drawArc(rectF, 270, 360, false, backgroundPaint);
        // progress is a percentage (0-100), drawn clockwise from the top
        canvas.drawArc(rectF, 270, (progress / 100f) * 360, false, progressPaint);
    }
}
