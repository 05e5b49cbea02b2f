/*
 * Scrollable waveform for playback: stored amplitude bytes are drawn as vertical lines on a
 * horizontal strip, with second and sub-second ticks, time labels, flags for negative values and a
 * fixed center line whose thumbs mark the current position. setData copies the amplitudes into
 * RecordData, onSizeChanged fixes the geometry and frame width, and setProgress or a drag moves
 * RecordData's window. onDraw then asks RecordData, column by column, for the amplitude under each
 * pixel. Drags convert the scroll offset to milliseconds and report it through ProgressListener,
 * while playback updates are ignored during a drag.
 */
package com.evnovio.stethoscope.gui.customViews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evnovio.stethoscope.R;
import com.evnovio.stethoscope.ndk.recorder.MicRecord;

import java.util.Arrays;
import java.util.Locale;

public class PlayerVisualizer extends View {


    /**
     * Tick lengths in dp below the strip; sub-second ticks are shorter than full-second ticks.
     */
    private static final int QUARTER_STICK_HEIGHT = 10;
    private static final int SECONDS_NICK_HEIGHT = 20;
    /**
     * Height in dp reserved under the strip for ticks and time labels.
     */
    private static final float TIME_BOX_DP = 30f;
    /**
     * Time scale: one position unit equals 25 ms, so one second spans 40 units.
     */
    private static final long MILLISECONDS_IN_PX = 25L;
    /**
     * Major tick spacing in ms; QUARTER_TIME_SEGMENT is computed once from this initial value.
     */
    private int TIME_SEGMENT = 1000;//1000 mills
    private int QUARTER_TIME_SEGMENT = TIME_SEGMENT / 4;
    /**
     * Approximation of the square root of 3, used for the thumb arrow width.
     */
    private static final double SQRT_3 = 1.73205080757;
    private static final float TOP_MARGIN = 13f;
    /**
     * Drag steps of 1 px or less are ignored.
     */
    private static final float MIN_DISTANCE = 1f;

    /**
     * Scroll offset in position units; it is static so the nested RecordData can reset it in
     * setData, and therefore every instance of this view shares it.
     */
    private static float mScrolledX;

    public interface ProgressListener {
        void onProgressChanged(long progress);
    }

    private ProgressListener mProgressListener;

    /**
     * One instance reused for every column; getAmpl refills it each time.
     */
    private Amplitude mAmplitude = new Amplitude((byte) 0);
    private RecordData mRecordData;
    private float mDensity;
    private Paint mAmplitudePaint;
    private Paint mAccentPaint;
    private Paint mFramePaint;
    private Paint mCentralLinePaint;
    private Paint mTextPaint;
    private Paint mMarkerPaint;
    private float mUnit;
    private int mStartX;
    private int mStartY;
    private int mEndX;
    private int mEndY;
    private int mAmplitudeBoxEndY;
    private float mThumbRadius;
    private float mQuarterMarkLineEndY;
    private float mSecondMarkLineEndY;
    private float mTopMargin;
    private float mAmplitudeBoxCenterY;
    private Path mPath;
    private float mCenterX;
    private float mWidth;
    private boolean isUserActive;
    private float mTouchStart;

    public PlayerVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the spec size for both EXACTLY and AT_MOST, so wrap_content fills
        // the space the parent offers.
        int height = getDefaultSize(getSuggestedMinimumHeight(),
                heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(),
                widthMeasureSpec);
        setMeasuredDimension(width, height);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        mTopMargin = TOP_MARGIN * mDensity;
        float chartBottom = h - (TIME_BOX_DP * mDensity);
        // Example with density 2 and h = 400: the top margin is 26, the chart bottom 340 and the
        // box center 183, and mUnit becomes 314 / 200 = 1.57 px.
        mAmplitudeBoxCenterY = (chartBottom + mTopMargin) / 2;
        // the amplitude box is split into 200 units
        mUnit = (chartBottom - mTopMargin) / 200;
        mThumbRadius = 10 * mDensity;

        // length of one time segment in pixels
        int segmentSize = (int) (TIME_SEGMENT / MILLISECONDS_IN_PX * mDensity);
        // The frame is one segment wider than the view on each side; at density 2 (segment 80 px)
        // and w = 1080 it is 1240 px wide, starting at x = -80.
        mWidth = segmentSize * 2 + w;
        mCenterX = (w / 2);
        // Same value as chartBottom, truncated to int.
        mAmplitudeBoxEndY = h - (int) (TIME_BOX_DP * mDensity);
        mQuarterMarkLineEndY = mAmplitudeBoxEndY + QUARTER_STICK_HEIGHT * mDensity;
        mSecondMarkLineEndY = mAmplitudeBoxEndY + SECONDS_NICK_HEIGHT * mDensity;
        mStartX = 0 - segmentSize;
        mStartY = (int) mTopMargin;
        mEndX = (int) mWidth;
        mEndY = mAmplitudeBoxEndY;
        // RecordData centers its window using half this width: offset 620 is drawn at -80 + 620 =
        // 540, exactly mCenterX, so the current position always sits under the center line.
        mRecordData.setFrameSize((int) mWidth);
    }

    public void setProgressListener(ProgressListener listener) {
        mProgressListener = listener;
    }

    private void init(Context context) {
        // Density comes from the application resources; strokes are 1 dp and text is 12 times
        // density.
        mDensity = context.getApplicationContext().getResources().getDisplayMetrics().density;
        Resources res = context.getResources();
        mAmplitudePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAmplitudePaint.setColor(res.getColor(R.color.recorder_view_amplitude_line));
        mAmplitudePaint.setStrokeWidth(mDensity);
        mCentralLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCentralLinePaint.setColor(res.getColor(R.color.recorder_view_central_line));
        mCentralLinePaint.setStrokeWidth(mDensity);
        mCentralLinePaint.setStyle(Paint.Style.FILL);
        mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFramePaint.setColor(res.getColor(R.color.recorder_view_box));
        mFramePaint.setStrokeWidth(mDensity);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(res.getColor(R.color.recorder_text));
        mTextPaint.setTextSize(mDensity * 12f);
        mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerPaint.setColor(res.getColor(R.color.recorder_view_marker));
        mMarkerPaint.setStrokeWidth(mDensity);
        mMarkerPaint.setStyle(Paint.Style.FILL);
        mAccentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAccentPaint.setColor(res.getColor(R.color.recorder_thumb_arrow));
        mAccentPaint.setStrokeWidth(mDensity);
        mAccentPaint.setStyle(Paint.Style.FILL);
        // Reused for every marker and for both thumb arrows; each shape resets it first.
        mPath = new Path();
        // Created here because onSizeChanged calls setFrameSize on it.
        mRecordData = new RecordData();
    }

    @Override
    public void onDraw(Canvas canvas) {

        // frame

        //top
        canvas.drawLine(mStartX, mStartY, mEndX, mStartY, mFramePaint);
        //bottom
        canvas.drawLine(mStartX, mEndY, mEndX, mEndY, mFramePaint);

        // draw each amplitude
        for (int offset = 0; offset < mWidth; offset++) {
            // getAmpl only ever clears the valid flag, so this reset is what makes a column valid
            // again; without it one invalid column would hide every later one.
            mAmplitude.reset();
            // Column offset maps to the data position mFirst + offset.
            mRecordData.getAmpl(mAmplitude, offset);
            if (!mAmplitude.isValid())
                continue;

            // A value v draws a line v times mUnit above and below the box center, e.g. v = 50
            // with mUnit 1.57 reaches 78.5 px each way; a negative v draws the same line with its
            // ends swapped.
            float halfAmplitude = mUnit * mAmplitude.getValue();

            //draw amplitude line
            canvas.drawLine(mStartX + offset, mAmplitudeBoxCenterY + halfAmplitude, mStartX + offset, mAmplitudeBoxCenterY - halfAmplitude, mAmplitudePaint);

            // draw time marks
            long time = mAmplitude.getTimeStamp();
            String timeLabel = calculateTime(time);
            float textLength = mTextPaint.measureText(timeLabel);
            // Long tick with a label where time divides by TIME_SEGMENT, short tick at the quarter
            // segment.
            if (time % TIME_SEGMENT == 0) {
                // Stored values lie 100 ms apart (4 units times 25 ms), so index 10 gives 1000 ms
                // and a long tick with a label.
                canvas.drawLine(mStartX + offset, mAmplitudeBoxEndY, mStartX + offset, mSecondMarkLineEndY, mFramePaint);
                // The label baseline sits at the lower end of the tick, shifted right by a quarter
                // of the label width.
                canvas.drawText(timeLabel, mStartX + offset + textLength / 4, mSecondMarkLineEndY, mTextPaint);
            } else if (time % QUARTER_TIME_SEGMENT == 0) {
                // For example, index 5 gives 500 ms, which fails the full-second test but passes
                // this one.
                canvas.drawLine(mStartX + offset, mAmplitudeBoxEndY, mStartX + offset, mQuarterMarkLineEndY, mFramePaint);
            }

            //draw marker
            float markerHalfWidth = mDensity * 5;

            // A negative stored value also gets a full-height line and a flag hanging from the top
            // edge.
            if (mAmplitude.getValue() < 0) {
                float xLeft = mStartX + offset - markerHalfWidth;
                float xRight = mStartX + offset + markerHalfWidth;
                float yTop = mStartY;

                mPath.reset();
                // Flag outline: both sides run from y = 0 down to the top margin, and the lower
                // edge is notched upward to a point half a marker width above the margin.
                mPath.moveTo(xLeft, 0);
                mPath.lineTo(xRight, 0);
                mPath.lineTo(xRight, yTop);
                mPath.lineTo(mStartX + offset, yTop - markerHalfWidth);
                mPath.lineTo(xLeft, yTop);
                mPath.close();
                canvas.drawLine(mStartX + offset, 0, mStartX + offset, mAmplitudeBoxEndY, mMarkerPaint);
                canvas.drawPath(mPath, mMarkerPaint);
            }
        }

        // draw central line

        canvas.drawLine(mCenterX, mTopMargin, mCenterX, mAmplitudeBoxEndY, mCentralLinePaint);

        // draw center Thumb


        // arrow inside the thumb: half width = radius / 4 * sqrt(3), height = radius / 2
        float thumbWidth = (float) (mThumbRadius / 4 * SQRT_3);
        // Example with radius 20 (density 2): the arrow's half width is 8.66, its height 10 and
        // arrowTip 5.
        float thumbHeight = mThumbRadius / 2;
        float arrowTip = thumbHeight / 2;

        // The top arrow points up: its tip lies at margin minus height and its base at margin plus
        // arrowTip, i.e. 16 and 31 for a margin of 26.
        float yTop = mTopMargin - thumbHeight;
        float xRight = mCenterX + thumbWidth;
        float xLeft = mCenterX - thumbWidth;
        float yLow = mTopMargin + arrowTip;

        // The bottom arrow mirrors the top one, with its tip below the box end and its base above
        // it.
        float yLowBottom = mAmplitudeBoxEndY + thumbHeight;
        float yTopBottom = mAmplitudeBoxEndY - arrowTip;
        /*thumb top*/
        canvas.drawCircle(mCenterX, mTopMargin, mThumbRadius, mCentralLinePaint);
        mPath.reset();
        mPath.moveTo(mCenterX, yTop);
        mPath.lineTo(xRight, yLow);
        mPath.lineTo(xLeft, yLow);
        mPath.lineTo(mCenterX, yTop);
        mPath.close();
        canvas.drawPath(mPath, mAccentPaint);
        /*thumb bottom*/
        canvas.drawCircle(mCenterX, mAmplitudeBoxEndY, mThumbRadius, mCentralLinePaint);
        mPath.reset();
        mPath.moveTo(mCenterX, yLowBottom);
        mPath.lineTo(xRight, yTopBottom);
        mPath.lineTo(xLeft, yTopBottom);
        mPath.lineTo(mCenterX, yLowBottom);
        mPath.close();
        canvas.drawPath(mPath, mAccentPaint);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true for every action, including ACTION_DOWN, keeps the rest of the gesture
        // coming to this view.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStart = ev.getX();
                isUserActive = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves left, which moves the position forward in time.
                float distance = mTouchStart - ev.getX();
                // The reference point moves on every MOVE event, so small steps are dropped rather
                // than added up.
                mTouchStart = ev.getX();
                if (Math.abs(distance) > MIN_DISTANCE) {
                    scroll(distance);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isUserActive = false;
                break;
        }
        return true;
    }

    public void setProgress(long progress) {
        // Playback updates are ignored while the user drags, so the two do not fight over the
        // position. The scroll offset follows playback, so the next drag starts from here.
        if (!isUserActive) {
            // For example, 2000 ms becomes 80 position units.
            mScrolledX = progress / (float) MILLISECONDS_IN_PX;
            // No notification, so playback updates are not reported back to the listener.
            setProgress(progress, false);
        }
    }

    public void setData(MicRecord record) {
        // A null record is ignored and the previous data stays on screen.
        if (record != null) {
            mRecordData.setData(record.getAmplitudes());
        }
    }

    protected void scroll(float distance) {
        mScrolledX += distance;

        // Clamped to the range from 0 to the total length; 100 stored values give 400 units, i.e.
        // at most 10000 ms.
        if (mScrolledX <= 0) {
            mScrolledX = 0;
        } else if (mScrolledX >= mRecordData.getMaxLength()) {
            mScrolledX = mRecordData.getMaxLength();
        }
        if (mScrolledX >= 0) {
            // Converts back to ms: 80 units become 2000 ms.
            long currentPosition = (long) (mScrolledX * MILLISECONDS_IN_PX);
            setProgress(currentPosition, true);
        }
    }

    private void setProgress(long value, boolean notify) {
        // Moves RecordData's window; invalidate then schedules onDraw with the new window.
        mRecordData.setProgress(value);
        invalidate();
        if (notify) {
            // The listener is called without a null check, so setProgressListener must run before
            // the first drag.
            if (value >= 0)
                mProgressListener.onProgressChanged(value);
        }
    }

    private String calculateTime(long time) {
        // 75000 ms gives minutes 1 and seconds 75 - 60 = 15, formatted as "01:15"; minutes are
        // never folded into hours.
        long minutes = time / (1000 * 60);
        long seconds = (time / 1000) - 60 * minutes;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Amplitude container, for given amplitude it also contains timestamp in milliseconds
     */
    public static class Amplitude {
        /**
         * Starts as valid; RecordData.getAmpl only ever clears this flag.
         */
        private boolean mIsValid = true;
        private byte mValue;
        private long mTimeStamp;

        public Amplitude(byte value) {
            mValue = value;
        }

        public void setValue(byte value) {
            mValue = value;
        }

        public boolean isValid() {
            return mIsValid;
        }

        public void setValid(boolean valid) {
            this.mIsValid = valid;
        }

        public byte getValue() {
            return mValue;
        }

        public long getTimeStamp() {
            return mTimeStamp;
        }

        public void setTimeStamp(long timestamp) {
            this.mTimeStamp = timestamp;
        }

        @Override
        public String toString() {
            return "Amplitude{" +
                    "mValue=" + mValue +
                    ", mTimeStamp=" + mTimeStamp +
                    '}';
        }

        public void reset() {
            mIsValid = true;
            mValue = 0;
            mTimeStamp = 0;
        }
    }

    public static class RecordData {

        /**
         * Stored amplitude bytes, one for each block of mBlock position units.
         */
        private byte[] mContour = new byte[0];
        private int mBlock = 4; // pixels per stored amplitude
        private int mFrameSize;
        private int mCurrentPosition;
        /**
         * Position shown at column offset 0 of the frame.
         */
        private int mFirst;
        /**
         * Total data length in position units.
         */
        private long mLength;

        public void setFrameSize(int frame) {
            this.mFrameSize = frame;
            // Recomputed so the window stays centered on the current position when the width
            // changes.
            mFirst = mCurrentPosition - mFrameSize / 2;
        }

        public void setProgress(long progress) {
            // For example, progress 2000 gives position 80; with frame 1240, mFirst = 80 - 620 =
            // -540, so the 540 columns left of center show nothing.
            mCurrentPosition = (int) (progress / MILLISECONDS_IN_PX);
            mFirst = mCurrentPosition - mFrameSize / 2;
        }

        public void setData(byte[] data) {
            // The copy keeps later changes by the caller from showing here; a null array throws on
            // data.length.
            mContour = Arrays.copyOf(data, data.length);
            // Scrolling restarts at 0, but the window keeps its last position until the next
            // setProgress.
            mScrolledX = 0;
            // For example, 100 values times 4 give 400 units.
            mLength = mContour.length * mBlock;
        }

        public float getMaxLength() {
            return mLength;
        }

        public void clear() {
            // Leaves no data and a zero block; setData and setBlockSize must both run again before
            // getAmpl, which indexes the array and takes a remainder by mBlock.
            mContour = null;
            mBlock = 0;
            mFrameSize = 0;
            mCurrentPosition = 0;
            mFirst = 0;
            mLength = 0;
        }

        public byte[] data() {
            // Returns the internal array itself, not a copy.
            return mContour;
        }

        public void setBlockSize(int size) {

            this.mBlock = size;
        }

        protected void getAmpl(Amplitude amplitude, int offset) {
            int currentPosition = mFirst + offset;
            // only the last pixel of each block carries an amplitude
            if (currentPosition < 0 || (currentPosition + 1) % mBlock != 0) {
                amplitude.setValid(false);
                amplitude.setValue((byte) 0);
                amplitude.setTimeStamp(currentPosition * mBlock * MILLISECONDS_IN_PX);
            } else {

                // Position 3 gives index 0 and position 7 gives index 1, since each block's last
                // unit holds its value.
                int index = ((currentPosition + 1) / mBlock) - 1;
                // A column past the end of the data is marked invalid and is not drawn.
                if (index < mContour.length) {
                    amplitude.setValue(mContour[index]);
                } else {
                    amplitude.setValue((byte) 0);
                    amplitude.setValid(false);
                }
                // With the default block the timestamp is index times 4 times 25, i.e. index times
                // 100 ms.
                amplitude.setTimeStamp(index * mBlock * MILLISECONDS_IN_PX);
            }
        }
    }
}
