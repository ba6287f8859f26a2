/*
 * Draws a horizontal seek bar inset by a density-scaled padding on each side and turns touches
 * into times. Times map to pixels linearly across barWidth(), and pixels map back through a ratio
 * clamped to 0..1. setTime feeds the position and total from playback. A drag sets mScrubbing so
 * those updates are ignored until the finger lifts, and then onScrubbingEnd reports the chosen
 * time with the stored play and index counts. The current and total times are drawn at the bottom
 * of the view and mirrored into the content description.
 */
package com.bratetix.sdk.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * The play position bar: the whole length in the progress colour, the played part in the played
 * colour, a scrubber at the current time and marks at the A-B repeat points. Dragging the
 * scrubber (while seekable) reports the start, each move and the end with the chosen time.
 */
public class TimeBar extends View {

    public interface Listener {
        void onScrubbingStart();

        void onScrubbingMove(int time);

        void onScrubbingEnd(int time, int totalPlayCount, int totalIndexCount);
    }

    private final Listener mListener;
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPlayedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mScrubberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRepeatPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTimeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixel sizes fixed at construction from the display density: 16, 4 and 8 dp.
     */
    private final int mPadding;
    private final int mBarHeight;
    private final int mScrubberRadius;

    private int mCurrentTime;
    private int mTotalTime;
    private int mTotalPlayCount;
    private int mTotalIndexCount;
    /**
     * -1 means the point is unset, and onDraw skips any mark whose value is negative.
     */
    private int mRepeatStart = -1;
    private int mRepeatEnd = -1;
    private boolean mSeekable = true;
    private boolean mTimeShift;
    private boolean mScrubbing;
    /**
     * The scrubber's x in view pixels. During a drag it follows the finger instead of
     * mCurrentTime.
     */
    private int mScrubberX;

    public TimeBar(Context context, Listener listener) {
        super(context);
        mListener = listener;
        float density = context.getResources().getDisplayMetrics().density;
        mPadding = (int) (16 * density);
        mBarHeight = (int) (4 * density);
        mScrubberRadius = (int) (8 * density);
        mProgressPaint.setColor(Color.GRAY);
        mPlayedPaint.setColor(Color.rgb(0x2e, 0x7e, 0xb4));
        mScrubberPaint.setColor(Color.WHITE);
        mRepeatPaint.setColor(Color.YELLOW);
        mTimeTextPaint.setColor(Color.WHITE);
        mTimeTextPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setTime(int currentTime, int startTime, int totalTime, int totalPlayCount, int totalIndexCount) {
        // While the user drags, playback updates are dropped so the scrubber does not jump back
        // under the finger.
        if (mScrubbing) {
            return;
        }
        mCurrentTime = currentTime;
        mTotalTime = totalTime;
        mTotalPlayCount = totalPlayCount;
        mTotalIndexCount = totalIndexCount;
        mScrubberX = timeToX(currentTime);
        updateTimeText();
        invalidate();
    }

    /** The times drawn under the bar, also read out as the bar's description. */
    private void updateTimeText() {
        setContentDescription(Utils.stringForTimeHMMSS(mCurrentTime) + " / " + Utils.stringForTimeHMMSS(mTotalTime));
    }

    public void setPlayedColor(int color) {
        mPlayedPaint.setColor(color);
        invalidate();
    }

    public void setProgressColor(int color) {
        mProgressPaint.setColor(color);
        invalidate();
    }

    public void setTimeShift(boolean timeShift) {
        mTimeShift = timeShift;
        invalidate();
    }

    public void setRepeatAB(int start, int end) {
        mRepeatStart = start;
        mRepeatEnd = end;
        invalidate();
    }

    public void setSeekable(boolean seekable) {
        mSeekable = seekable;
    }

    public int getScrubberX() {
        return mScrubberX;
    }

    private int barWidth() {
        // At least 1, so the division in xToTime never divides by zero before layout gives the
        // view a width.
        return Math.max(getWidth() - 2 * mPadding, 1);
    }

    private int timeToX(int time) {
        // With no known length, every time maps to the left edge of the bar.
        if (mTotalTime <= 0) {
            return mPadding;
        }
        // The time is clamped to 0..total, and the product is taken in long so a wide bar times a
        // long duration cannot overflow int. With padding 48, bar 600 and total 120000, time 30000
        // gives 48 + 600*30000/120000 = 198.
        return mPadding + (int) ((long) barWidth() * Math.max(0, Math.min(time, mTotalTime)) / mTotalTime);
    }

    private int xToTime(float x) {
        // The inverse of timeToX: with padding 48 and bar 600, x = 198 gives ratio 0.25, which is
        // 30000 of a 120000 total. Points outside the bar clamp to 0 or the total.
        float ratio = (x - mPadding) / barWidth();
        ratio = Math.max(0f, Math.min(1f, ratio));
        return (int) (ratio * mTotalTime);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // After a resize the old x no longer matches the time, so it is recomputed unless a drag
        // owns the position.
        if (!mScrubbing) {
            mScrubberX = timeToX(mCurrentTime);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bar is centred vertically. Repeat marks are 4 px wide and reach one bar height above
        // and below it.
        int top = (getHeight() - mBarHeight) / 2;
        int bottom = top + mBarHeight;
        canvas.drawRect(mPadding, top, mPadding + barWidth(), bottom, mProgressPaint);
        canvas.drawRect(mPadding, top, mScrubberX, bottom, mPlayedPaint);
        if (mRepeatStart >= 0) {
            int x = timeToX(mRepeatStart);
            canvas.drawRect(x - 2, top - mBarHeight, x + 2, bottom + mBarHeight, mRepeatPaint);
        }
        if (mRepeatEnd >= 0) {
            int x = timeToX(mRepeatEnd);
            canvas.drawRect(x - 2, top - mBarHeight, x + 2, bottom + mBarHeight, mRepeatPaint);
        }
        float textY = getHeight() - mTimeTextPaint.descent();
        canvas.drawText(Utils.stringForTimeHMMSS(mCurrentTime), mPadding, textY, mTimeTextPaint);
        String total = Utils.stringForTimeHMMSS(mTotalTime);
        canvas.drawText(total, getWidth() - mPadding - mTimeTextPaint.measureText(total), textY, mTimeTextPaint);
        // When seeking is off the circle is hidden, and onTouchEvent ignores touches.
        if (mSeekable) {
            canvas.drawCircle(mScrubberX, getHeight() / 2f, mScrubberRadius, mScrubberPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch pass on, and no scrubbing events are sent.
        if (!mSeekable || mTotalTime <= 0) {
            return false;
        }
        // x is clamped to the bar, so a drag past either end stops at 0 or the total.
        int x = (int) Math.max(mPadding, Math.min(event.getX(), mPadding + barWidth()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Start is followed at once by a move, so the first touch already reports a time.
                mScrubbing = true;
                mScrubberX = x;
                invalidate();
                mListener.onScrubbingStart();
                mListener.onScrubbingMove(xToTime(x));
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move counts only after a DOWN that this view accepted.
                if (mScrubbing) {
                    mScrubberX = x;
                    invalidate();
                    mListener.onScrubbingMove(xToTime(x));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancel is handled like lift: the position under the finger is reported, and
                // mCurrentTime keeps it until the next setTime.
                if (mScrubbing) {
                    mScrubbing = false;
                    mScrubberX = x;
                    mCurrentTime = xToTime(x);
                    updateTimeText();
                    invalidate();
                    mListener.onScrubbingEnd(mCurrentTime, mTotalPlayCount, mTotalIndexCount);
                }
                return true;
        }
        return false;
    }
}
