/*
 * Draws a circular progress ring with a percentage label and a fixed "Loading..." caption. The
 * constructor fixes the ring's box from the screen size in display metrics, not from the view's
 * own size. onDraw paints the full ring, the swept arc and both lines of text. ArcAngleAnimation
 * drives the view by writing percentage and the arc angle on each frame.
 */
package com.obledex.rummy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class ArcView extends View {

    private final Paint mPaint, mPaintText;
    private final RectF mRect;
    private float centerX = 0.0f,
            centerY = 0.0f,
            radius = 0.0f;
    private float arcAngle, left, right, top, bottom, ratio, width, height;
    /**
     * Text drawn at the ring's centre; ArcAngleAnimation writes it, and onDraw rewrites any
     * four-character value to "99%".
     */
    public String percentage = "0%";

    public float getArcAngle() {
        return arcAngle;
    }

    public void setArcAngle(float arcAngle) {
        this.arcAngle = arcAngle;
    }


    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        ratio = width / height;
        arcAngle = 0.0f;
        mPaint = new Paint();
        mPaint.setTextSize(35);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(8);
        mPaint.setColor(Color.BLUE);

        mPaintText = new Paint();
        mPaintText.setTextSize(35);
        mPaintText.setAntiAlias(true);
        mPaintText.setColor(Color.WHITE);

        // The box is 80dp square, centred horizontally and placed at 2.25/4 of the screen height;
        // a 1080x1920 screen at density 3 gives left 420, right 660, top 960 and bottom 1200.
        left = width / 2 - dpToPxFunction(40);
        right = width / 2 + dpToPxFunction(40);
        top = height * 2.25f / 4 - dpToPxFunction(40);
        bottom = height * 2.25f / 4 + dpToPxFunction(40);

        mRect = new RectF(left, top, right, bottom);

        centerX = (mRect.left + mRect.right) / 2;
        centerY = (mRect.top + mRect.bottom) / 2;
        radius = (mRect.right - mRect.left) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        mPaint.setStrokeWidth(9f);
        mPaint.setColor(Color.rgb(173, 52, 69));
        canvas.drawCircle(centerX, centerY, radius, mPaint);

        mPaint.setColor(Color.rgb(204, 188, 2));
        // Start angle 90 is the bottom of the ring, since Android measures clockwise from three
        // o'clock, so the arc grows clockwise from six o'clock.
        canvas.drawArc(mRect, 90, arcAngle, false, mPaint);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(0f);
        int percentTextXPos = dpToPxFunction(12);

        // Shorter labels shift less: "5%" moves 12dp left of centre and "50%" moves 18dp, while
        // "100%" is shown as "99%" with the 18dp shift.
        if (percentage.length() == 3)
            percentTextXPos = dpToPxFunction(18);
        else if (percentage.length() == 4) {
            percentage = "99%";
            percentTextXPos = dpToPxFunction(18);
        }
        int percentageTextSize = dpToPxFunction(20);
        int loadingTextSize = dpToPxFunction(12);
        int textXPos = dpToPxFunction(26);

        mPaint.setTextSize(percentageTextSize);
        mPaintText.setTextSize(percentageTextSize);
        canvas.drawText(percentage,
                centerX - (percentTextXPos),
                centerY - (dpToPxFunction(5)),
                mPaintText);
        mPaint.setTextSize(loadingTextSize);
        mPaintText.setTextSize(loadingTextSize);
        mPaint.setStrokeWidth(4 * ratio);
        canvas.drawText(
                "Loading...",
                centerX - textXPos,
                centerY + dpToPxFunction(20),
                mPaintText);
    }

    /**
     * Rounds dp times the screen density to whole pixels, so 40dp at density 2.75 gives 110.
     */
    public int dpToPxFunction(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

}
