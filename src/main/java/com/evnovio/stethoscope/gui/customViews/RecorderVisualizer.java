/*
 * Draws a recording strip: a frame open on the right, one vertical stick per amplitude byte placed
 * one pixel apart from the left edge, a marker under each negative value, and a playhead line with
 * round thumbs just after the newest stick. onSizeChanged derives the margins, the pixel size of
 * one amplitude step and a stick limit of half the view width, then trims the list. setInitialData
 * replaces the list, and progress appends one value and redraws. Once the limit is reached each
 * new value drops the oldest, so the playhead stops at the middle of the view and the sticks
 * scroll left.
 */
package com.evnovio.stethoscope.gui.customViews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.evnovio.stethoscope.R;

import java.util.ArrayList;
import java.util.List;

public class RecorderVisualizer extends View {

    public static final int UPDATES_IN_SECOND = 40;

    /**
     * The square root of three, used to place the corners of the thumb triangles on a circle.
     */
    private static final double SQRT_3 = 1.7320507764816284;
    private static final float MARGIN = 13.f; // dp
    private Paint mLinePaint; //-- for sticks
    private Paint mCentralLinePaint;
    private Paint mBoxPaint;
    private Paint mMarkerPaint;
    private Paint mAccentPaint;
    private Path mPath;
    private float mTotalWidth;
    private float mBoxBottom;
    /**
     * Pixels per amplitude step, sized so that a value of 100 reaches from the middle to the
     * frame's top and bottom lines.
     */
    private float mUnit;
    private float mMargin;
    private float mRecorderBoxMiddleHeight;
    private float mDensity;
    private float mThumbRadius;

    /**
     * Maximum number of sticks kept. It is zero until the first onSizeChanged, and while it is
     * zero the list is not capped.
     */
    private int mHalfScreen;
    private List<Byte> mAmplitudeSticks = new ArrayList<>();


    public RecorderVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {

        Resources res = context.getResources();

        mDensity = context.getApplicationContext().getResources().getDisplayMetrics().density;

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(res.getColor(R.color.recorder_view_amplitude_line));
        mLinePaint.setStrokeWidth(mDensity);

        mCentralLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCentralLinePaint.setColor(res.getColor(R.color.recorder_view_central_line));
        mCentralLinePaint.setStrokeWidth(mDensity);
        mCentralLinePaint.setStyle(Paint.Style.FILL);

        mBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBoxPaint.setColor(res.getColor(R.color.recorder_view_box));
        mBoxPaint.setStrokeWidth(mDensity);

        mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerPaint.setColor(res.getColor(R.color.recorder_view_marker));
        mMarkerPaint.setStrokeWidth(mDensity);
        mMarkerPaint.setStyle(Paint.Style.FILL);

        mAccentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAccentPaint.setColor(res.getColor(R.color.recorder_thumb_arrow));
        mAccentPaint.setStrokeWidth(mDensity);
        mAccentPaint.setStyle(Paint.Style.FILL);

        mPath = new Path();
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawBaseBox(canvas);
        drawAmplitudes(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the parent's offered size for EXACTLY and AT_MOST specs, and uses
        // the suggested minimum only for UNSPECIFIED.
        int finalHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int finalWidth  = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(finalWidth, finalHeight);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mTotalWidth = w;
        mMargin = MARGIN * mDensity;
        mBoxBottom = h - mMargin;
        mRecorderBoxMiddleHeight = h / 2.f;
        // With h of 426 and density 1, the margin is 13, the middle is 213 and the unit is (426 −
        // 26) / 200 = 2, so a value of 50 draws a stick from y 313 to y 113.
        mUnit = (h - 2 * mMargin) / 200.f;
        mThumbRadius = 10 * mDensity;

        // The cast applies before the division, so a width of 1081 gives a limit of 540 sticks.
        mHalfScreen = (int) mTotalWidth / 2;

        // Trimming here also covers values that arrived before the width was known.
        resizeAmplitudeSticksLength();
    }

    public void setInitialData(byte[] data) {

        mAmplitudeSticks = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            mAmplitudeSticks.add(data[i]);
        }

        // Before the first layout the list is kept whole, and onSizeChanged trims it later.
        if(mHalfScreen > 0)
            resizeAmplitudeSticksLength();
    }

    public void progress(byte amplitude, long time) {
        addAmplitude(amplitude);
        invalidate();
    }

    private void drawAmplitudes(Canvas canvas) {
        float pos = 0;

        for(int i = 0; i < mAmplitudeSticks.size(); i++) {
            float amplitude = mAmplitudeSticks.get(i);
            // A negative value swaps the stick's start and end points, so the stick's length
            // follows the magnitude either way.
            float realAmplitude = amplitude == 0 ? 0.f : amplitude * mUnit;

            float sY = mRecorderBoxMiddleHeight + realAmplitude;
            float eY = mRecorderBoxMiddleHeight - realAmplitude;

            canvas.drawLine(pos, sY, pos, eY, mLinePaint);

            // After the loop, pos equals the stick count, which places the playhead one pixel
            // right of the newest stick.
            pos += 1;
            float size = 5 * mDensity;
            // For a negative value, a five-sided marker with a notch pointing up into its lower
            // edge is drawn in the bottom margin, together with a full-height line. Both sit one
            // pixel right of the stick because pos has already advanced.
            if(amplitude < 0) {
                float sXArr = pos - size;
                float eXArr = pos + size;

                float sYArr = mBoxBottom;
                float eYArr = sYArr + mMargin;

                mPath.reset();
                mPath.moveTo(sXArr, sYArr);
                mPath.lineTo(eXArr, sYArr);
                mPath.lineTo(eXArr, eYArr);
                mPath.lineTo(pos, eYArr - size);
                mPath.lineTo(sXArr, eYArr);
                mPath.close();

                canvas.drawLine(pos, mMargin, pos, mBoxBottom, mMarkerPaint);
                canvas.drawPath(mPath, mMarkerPaint);
            }
        }

        canvas.drawLine(pos, mMargin, pos, mBoxBottom, mCentralLinePaint);

        // Each thumb holds a triangle inscribed in a circle of half the thumb radius r. The apex
        // is r/2 from the centre, the base is r/4 on the other side and the half base width is
        // r·√3/4. With r of 10dp these are 5dp, 2.5dp and about 4.33dp.
        float tPoint = (float) (mThumbRadius / 4f * SQRT_3);
        float radius = mThumbRadius / 2;
        float offset = radius / 2;
        float tStartY = mMargin - radius;
        float tEndY = mMargin + offset;
        float tRightX = pos + tPoint;
        float tLeftX = pos - tPoint;

        // The bottom triangle mirrors the top one, with its apex below the frame line, so both
        // triangles point away from the box.
        float tStartY2 = mBoxBottom + radius;
        float tEndY2 = mBoxBottom - offset;

        canvas.drawCircle(pos, mMargin, mThumbRadius, mCentralLinePaint);
        mPath.reset();
        mPath.moveTo(pos, tStartY);
        mPath.lineTo(tRightX, tEndY);
        mPath.lineTo(tLeftX, tEndY);
        mPath.lineTo(pos, tStartY);
        mPath.close();
        canvas.drawPath(mPath, mAccentPaint);

        canvas.drawCircle(pos, mBoxBottom, mThumbRadius, mCentralLinePaint);

        mPath.reset();
        mPath.moveTo(pos, tStartY2);
        mPath.lineTo(tRightX, tEndY2);
        mPath.lineTo(tLeftX, tEndY2);
        mPath.lineTo(pos, tStartY2);
        mPath.close();
        canvas.drawPath(mPath, mAccentPaint);
    }


    /**
     * Only the top, bottom and left edges are drawn, so the right side stays open.
     */
    private void drawBaseBox(Canvas canvas) {
        canvas.drawLine(0, mMargin, mTotalWidth, mMargin, mBoxPaint);
        canvas.drawLine(0, mBoxBottom, mTotalWidth, mBoxBottom, mBoxPaint);
        canvas.drawLine(0, mMargin, 0, mBoxBottom, mBoxPaint);
    }


    private boolean isAmplitudesFilled()  {
        // This is also false while mHalfScreen is zero, so addAmplitude keeps growing the list
        // until the width is known.
        return mAmplitudeSticks != null && mAmplitudeSticks.size() >= mHalfScreen && mHalfScreen != 0;
    }

    private void addAmplitude(byte amplitude) {
        if(isAmplitudesFilled())
            mAmplitudeSticks.remove(0);

        mAmplitudeSticks.add(amplitude);
    }


    /**
     * Trims the stick list to at most mHalfScreen entries, keeping the newest (rightmost) ones. A
     * shorter list is kept whole.
     */
    private void resizeAmplitudeSticksLength() {
        if(mAmplitudeSticks == null || mHalfScreen == 0)
            return;

        if(isAmplitudesFilled()) {
            mAmplitudeSticks = mAmplitudeSticks.subList(mAmplitudeSticks.size() - mHalfScreen, mAmplitudeSticks.size());
        } else {
            // When the list is shorter than mHalfScreen, (size + mHalfScreen) % mHalfScreen equals
            // size. For example, 30 sticks with a limit of 540 gives 30, so the sublist is the
            // whole list.
            int factor = (mAmplitudeSticks.size() + mHalfScreen) % mHalfScreen;
            mAmplitudeSticks = mAmplitudeSticks.subList(mAmplitudeSticks.size() - factor, mAmplitudeSticks.size());
        }
    }
}
