/*
 * A circular record button view that draws a back disc, an inner disc, a rim and a progress arc,
 * with centered labels and an info or timer caption above. Touches go to onTouch, which records
 * whether the point lies in the inner disc's bounds and forwards the event to an outside listener.
 * The caller then drives startRecord, moveStateDrawing and stopRecord, which switch labels, colors
 * and the spinning state. While spinning, each onDraw schedules the next frame: it pulses alpha,
 * grows the back disc by a smoothed microphone level and shows elapsed time. Geometry is rebuilt
 * in onSizeChanged after the paints, because the bounds use text metrics.
 */
package com.zalrebex.zangi.extended;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.utils.DateTimeUtils;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class ProgressRecorder extends View implements View.OnTouchListener {
    /**
     * Replaced on every getVoiceDB call by the record service's recorder, so a value from
     * setMediaRecorder lasts only until the first sampled frame.
     */
    private MediaRecorder mMediaRecorder;

    private float MAX_RECORD_DURATION = 30000;

    /**
     * Latest smoothed level from getVoiceDB, used as the number of pixels the back disc grows on
     * each side while spinning.
     */
    private float mVoiceDB = 0;
    /**
     * Sliding window of recent levels averaged by getVoiceDB; the oldest entry is dropped only
     * when the size exceeds BUFFER_SIZE, before the add, so it holds up to BUFFER_SIZE + 1 values
     * (9 with the default).
     */
    private List<Float> buffer = new ArrayList<>();
    private int BUFFER_SIZE = 8;

    /**
     * height of the current layout
     * use in onDraw
     */
    private int layoutHeight = 0;

    /**
     * layout width
     * use in onDraw
     */
    private int layoutWidth = 0;

    /**
     * outer circle radius
     */
    private int fullRadius = 100;

    /**
     * inner circle radius
     */
    private int circleRadius = 80;

    /**
     * length of progress bar
     */
    private float barLength = 60;

    /**
     * width of progress bar
     */
    private int barWidth = 20;

    /**
     * width of progress bar rim
     */
    private int rimWidth = 20;

    /**
     * text size
     */
    private int textSize = 20;
    private int infoTextSize = 19;

    private float contourSize = 0;

    /**
     * padding
     */
    private int padding = 0;
    /**
     * These start at 0 because padding is 0 when they are initialised; setupBounds replaces them
     * with the centering offsets.
     */
    private int paddingTop = padding;
    private int paddingBottom = padding;
    private int paddingLeft = padding;
    private int paddingRight = padding;

    // colors
    private int barColor = 0xAA000000;
    private int contourColor = 0x00000000;
    private int circleColor = Color.TRANSPARENT;
    private int circleColor2 = 0x0000FF00;
    private int rimColor = Color.WHITE;
    private int textColor = Color.BLACK;
    private int infoTextColor = Color.BLACK;
    private int textColor2 = Color.BLACK;

    /**
     * paint of progress bar
     */
    private Paint barPaint = new Paint();
    /**
     * paint of circle
     */
    private Paint circlePaint = new Paint();
    private Paint circlePaint2 = new Paint();
    /**
     * paint of circle rim
     */
    private Paint rimPaint = new Paint();
    /**
     * paint of text size
     */
    private Paint textPaint = new Paint();
    private Paint infoTextPaint = new Paint();
    private Paint textPaint2 = new Paint();

    private Paint contourPaint = new Paint();

    /**
     * rect of inner circle
     */
    private RectF innerCircleBounds = new RectF();
    /**
     * Bounds of the back disc drawn under the inner disc; onDraw resets it to match the inner disc
     * when idle, and scheduleRedraw expands it by mVoiceDB while spinning.
     */
    private RectF innerCircleBounds2 = new RectF();
    /**
     * rect of circle
     */
    private RectF circleBounds = new RectF();

    /**
     * spinning speed
     */
    private float spinSpeed = 2.0f;
    /**
     * delay milliseconds
     */
    private int delayMillis = 30;
    /**
     * the progress of progress bar
     */
    private float progress = 0;
    /**
     * True from startSpinning until stopSpinning, incrementProgress or setProgress; while true,
     * onDraw keeps rescheduling itself and shows the timer instead of the split info text.
     */
    boolean isSpinning = false;
    private Context context;
    /**
     * Progress saved by startSpinning before it zeroes the arc, restored by stopRecord.
     */
    private int cachedProgress = 0;
    /**
     * Start of the current recording in epoch milliseconds; resetDuration moves both stamps to the
     * current time.
     */
    Long starttime = System.currentTimeMillis();
    Long endtime = System.currentTimeMillis();
    /**
     * Side of the inner disc's square bounds in pixels, 120dp converted in the constructor.
     */
    private int INNER_CIRCLES_SIZE;
    private int INFO_TOP_MARGIN;
    /**
     * Set from 25dp in the constructor, then replaced in setupBounds by (START_Y + text height) /
     * 2.
     */
    private int TIMER_TOP_MARGIN;
    private float INFO_TEXT_MARGIN;


    /**
     * Top-left corner of the square that holds the rim and discs, set in setupBounds; every drawn
     * bound is offset from it.
     */
    private float START_X = 0;
    private float START_Y = 0;
    /**
     * Last pulse alpha from progresser, 0 to 255, reused by initCircleColor so a recolor keeps the
     * current fade step.
     */
    private int alpha = 1;

    private String text = "";
    private String mtimerText = "0:00";
    /**
     * Lines of text and infotext, refreshed only by setText and setInfoText; both start empty, so
     * nothing is drawn until a setter runs.
     */
    private String[] splitText = new String[]{};
    private String[] splitInfoText = new String[]{};

    /**
     * Defaults replaced in the constructor by string resources.
     */
    private String RECORD = "Record";
    private String CANCEL = "Cancel";
    private String SEND = "Send";
    /**
     * While spinning, onDraw draws this string whole on one line; otherwise it draws
     * splitInfoText.
     */
    private String infotext = "Hold and talk. Release to send.";

    /**
     * Whether the latest touch point lay inside innerCircleBounds, set by onTouch or setIsRecord
     * and read by startRecord and initCircleColor.
     */
    private boolean isRecord = false;


    /**
     * onTouchListener
     */
    View.OnTouchListener onTouchListener = null;

    /**
     * Length of the last finished recording in milliseconds, set by resetDuration and cleared at
     * the end of startSpinning.
     */
    long timespend = 0;
    private String timer;
    private long duration;
    /**
     * Press state set by startRecord and stopRecord; FIRST_DOWN is true only after a press that
     * began inside the inner disc, and it gates the recoloring in moveStateDrawing.
     */
    private boolean UP = false;
    private boolean DOWN = false;
    private boolean FIRST_DOWN = false;

    /**
     * Dimensions are converted from dp before parseAttributes, which recycles the TypedArray it is
     * given, so that array must not be read afterwards.
     */
    public ProgressRecorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        INNER_CIRCLES_SIZE =  DimenUtils.dpToPx(120.0f, context.getResources());
        TIMER_TOP_MARGIN = DimenUtils.dpToPx(25.0f, context.getResources()) ;
        INFO_TEXT_MARGIN = DimenUtils.dpToPx(5.0f, context.getResources());


        RECORD = context.getResources().getString(R.string.record_record);
        CANCEL = context.getResources().getString(R.string.record_cancel);
        SEND = context.getResources().getString(R.string.record_send);

        // load the styles from the attributes
        parseAttributes(context.obtainStyledAttributes(attrs, R.styleable.ProgressRecorder));
    }

    /**
     * Keeps the size chosen by View's default measurement unchanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutWidth = w;
        layoutHeight = h;
        // setupPaints must run before setupBounds, because the bounds use the ascent and descent
        // of the text paints, and those depend on the text sizes set there.
        setupPaints();
        setupBounds();
        invalidate();
    }

    /**
     * setup paints
     */
    private void setupPaints() {
        barPaint.setColor(barColor);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);

        rimPaint.setColor(rimColor);
        rimPaint.setAntiAlias(true);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(rimWidth);

        circlePaint.setColor(circleColor);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);


        // The back disc uses a fixed color rather than a styleable one.
        circlePaint2.setColor(Color.parseColor("#F9C5A6"));
        circlePaint2.setAntiAlias(true);
        circlePaint2.setStyle(Paint.Style.FILL);


        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);

        infoTextPaint.setColor(infoTextColor);
        infoTextPaint.setStyle(Paint.Style.FILL);
        infoTextPaint.setAntiAlias(true);
        infoTextPaint.setTextSize(infoTextSize);

        textPaint2.setColor(textColor2);
        textPaint2.setStyle(Paint.Style.FILL);
        textPaint2.setAntiAlias(true);
        textPaint2.setTextSize(textSize);

        contourPaint.setColor(contourColor);
        contourPaint.setAntiAlias(true);
        contourPaint.setStyle(Paint.Style.STROKE);
        contourPaint.setStrokeWidth(contourSize);
    }

    /**
     * set the rect of circle
     */
    private void setupBounds() {
        // width should equal to height, find the min value to setup the circle
        int minValue = Math.min(layoutWidth, layoutHeight);

        // calc the offset in the layout
        int xOffset = layoutWidth - minValue;
        // Each getPaddingX call below resolves to this class's override, which returns the stored
        // field, so the half-offset is added to the value kept from the previous call rather than
        // to the View's own padding.
        int yOffset = layoutHeight - minValue;

        // add the offset
        paddingTop = this.getPaddingTop() + (yOffset / 2);
        paddingBottom = this.getPaddingBottom() + (yOffset / 2);
        paddingLeft = this.getPaddingLeft() + (xOffset / 2);
        paddingRight = this.getPaddingRight() + (xOffset / 2);

        int width = INNER_CIRCLES_SIZE;
        int height = INNER_CIRCLES_SIZE;

        // Centers a square of INNER_CIRCLES_SIZE plus three bar widths: with a 600px wide view, a
        // 360px inner size and barWidth 20, START_X = |600 - 360 - 60| / 2 = 90.
        START_X = Math.abs(getWidth() - width - barWidth*3.0f) / 2.0f;
        // ascent() is negative, so subtracting it twice reserves about two text heights of extra
        // vertical room before centering.
        START_Y = Math.abs(getHeight() - height - barWidth*3.0f - textPaint2.ascent()*2) / 2;
        float h1 = textPaint.descent() - textPaint.ascent();
        TIMER_TOP_MARGIN = (int) (START_Y+h1)/2;
        float h2 = infoTextPaint.descent() - infoTextPaint.ascent();
        INFO_TOP_MARGIN = (int)((START_Y/2)+h2);
        // The inner disc sits 1.5 bar widths inside START; with START_X 90 and barWidth 20 it
        // spans x 120 to 480.
        innerCircleBounds = new RectF(START_X + barWidth*1.5f, START_Y + barWidth*1.5f, width + START_X + barWidth*1.5f,
                height + START_Y + barWidth*1.5f);
        innerCircleBounds2 = new RectF(START_X + barWidth*1.5f, START_Y + barWidth*1.5f, width + START_X + barWidth*1.5f,
                height + START_Y + barWidth*1.5f);
        // The rim square runs from one bar width to width plus two bar widths past START, so it
        // shares the inner disc's center and reaches half a bar width beyond it on each side (110
        // to 490 in the same example).
        circleBounds = new RectF(START_X + barWidth, START_Y + barWidth, width + START_X + barWidth*2,
                height + START_Y + barWidth*2);

        // Both radii come from the fixed inner size and the right padding, not from the view's
        // size: with width 360, paddingRight 0 and barWidth 20, fullRadius is 170 and circleRadius
        // is 151.
        fullRadius = (width - paddingRight - barWidth) / 2;
        circleRadius = fullRadius - barWidth + 1;
    }

    /**
     * parse styles from attrs
     * @param attrs
     */
    private void parseAttributes(TypedArray attrs) {

        // Each value is read by its position in the ProgressRecorder styleable array and falls
        // back to the field's current default when the attribute is absent; dimensions stored in
        // int fields are truncated to whole pixels.
        barWidth = (int) attrs.getDimension(2, barWidth);
        rimWidth = (int) attrs.getDimension(11, rimWidth);
        spinSpeed = attrs.getDimension(12, spinSpeed);

        barLength = attrs.getDimension(1, barLength);

        delayMillis = attrs.getInteger(6, delayMillis);
        // A negative delay from XML is replaced by 10 ms before the redraw loop uses it.
        if (delayMillis < 0) {
            delayMillis = 10;
        }

        // Text is set only when present; setText and setInfoText also fill the split line arrays
        // that onDraw reads.
        if (attrs.hasValue(13)) {
            this.setText(attrs.getString(13));
        }
        if (attrs.hasValue(7)) {
            this.setInfoText(attrs.getString(7));
        }

        barColor = attrs.getColor(0, barColor);
        textColor = attrs.getColor(14, textColor);
        textColor2 = attrs.getColor(15, textColor2);
        rimColor = attrs.getColor(10, rimColor);
        circleColor = attrs.getColor(3, circleColor);
        contourColor = attrs.getColor(4, contourColor);

        textSize = (int) attrs.getDimension(16, textSize);
        infoTextSize = (int) attrs.getDimension(8, infoTextSize);
        contourSize = attrs.getDimension(5, contourSize);

        // Returns the TypedArray to the platform; no attribute may be read after this.
        attrs.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw the inner circle
        if(!isSpinning)
            innerCircleBounds2.set(START_X + barWidth*1.5f, START_Y + barWidth*1.5f,INNER_CIRCLES_SIZE + START_X + barWidth*1.5f,
                INNER_CIRCLES_SIZE + START_Y + barWidth*1.5f);

        // A 360-degree sweep with a FILL paint draws a full disc; the back disc is drawn first so
        // the inner disc is painted over it and only the part grown by the voice level stands out.
        canvas.drawArc(innerCircleBounds2, 360, 360, false, circlePaint2);
        canvas.drawArc(innerCircleBounds, 360, 360, false, circlePaint);

        // draw the outer circle
        canvas.drawArc(circleBounds, 360, 360, false, rimPaint);

        // draw the progress bar
        canvas.drawArc(circleBounds, -90, progress, false, barPaint);

        float x1;
        float y;
        float h2 = textPaint.descent() - textPaint.ascent() ;
        // Every line is centered horizontally on the view and uses the rim's vertical center as
        // its baseline.
        for(String s: splitText) {
            float w1 = textPaint.measureText(s) / 2;
            x1 =(getWidth()/2) - w1;
            canvas.drawText(s, x1, circleBounds.centerY(), textPaint);
        }

        if(isSpinning) {
            // Elapsed time is measured from starttime, which startSpinning reset through
            // resetDuration.
            duration = (System.currentTimeMillis() - starttime);
            timer = DateTimeUtils.formatElapsed(duration);
        }

        else if (progress <= 0) {
            // When idle with zero progress the timer reads 0:00; otherwise it keeps its last
            // value.
            timer = "0:00";
        }
        textPaint2.setColor(Color.BLACK);
        if(isSpinning) {
            // Works out to START_Y / 2 minus the descent, which places the timer baseline in the
            // band above the discs; the info line goes one ascent lower.
            y = (START_Y/2) + (-textPaint2.ascent() - textPaint2.descent()) + textPaint2.ascent();
            canvas.drawText(timer, (getWidth()/2) - textPaint2.measureText(timer)/2, y - INFO_TEXT_MARGIN / 2, textPaint2);
            canvas.drawText(infotext, (getWidth()/2) - infoTextPaint.measureText(infotext)/2,
                    y - infoTextPaint.ascent() + INFO_TEXT_MARGIN / 2, infoTextPaint);
        } else {
            int i = 0;
            for (; i < splitInfoText.length; i++) {
                float w2 = infoTextPaint.measureText(splitInfoText[i]) / 2;
                x1 = 0;
                y = (-infoTextPaint.ascent() - infoTextPaint.descent());
                y += x1;
                y -= infoTextPaint.ascent()*i;
                // A single line is raised by half an ascent; with several lines, the first is
                // raised and the rest lowered by half of INFO_TEXT_MARGIN, and all of them are
                // raised by a full ascent.
                if (splitInfoText.length == 1) {
                    canvas.drawText(splitInfoText[i], (getWidth() / 2) - w2, y+ (START_Y/2) + infoTextPaint.ascent()/2, infoTextPaint);
                } else {
                    if (i == 0)
                        y -= INFO_TEXT_MARGIN / 2;
                    else
                        y += INFO_TEXT_MARGIN / 2;
                    canvas.drawText(splitInfoText[i], (getWidth() / 2) - w2, y + (START_Y/2) + infoTextPaint.ascent(),
                            infoTextPaint);
                }
            }
        }

        // draw responding animation
        if (isSpinning) {
            // Keeps the animation going: scheduleRedraw posts another invalidate, and that frame's
            // onDraw calls it again until isSpinning turns false.
            scheduleRedraw();
        }
    }

    /**
     * Returns a full 360-degree sweep; the pulse is in the alpha, a triangle wave with a 2-second
     * period: t = 0 gives 255, t = 1000 gives 0 and t = 1500 gives 127. It sets the alpha of
     * circlePaint and barPaint as a side effect.
     */
    private float progresser(float timeSpent, float duration) {
        float angle = 360;
        alpha = (int) (Math.abs((timeSpent / 1000)%2 - 1) * 255);
        circlePaint.setAlpha(alpha);
        barPaint.setAlpha(alpha);
        return angle;
    }

    public void setMediaRecorder(MediaRecorder mediaRecorder){
        this.mMediaRecorder = mediaRecorder;
    }

    /**
     * Adds the recorder's current level, converted to decibels, to the window and returns the
     * window's mean; the buffer is not empty at the division because the add comes first.
     */
    public float getVoiceDB() {
        mMediaRecorder = com.zalrebex.zangi.screens.BaseScreenFragment.getRecordService().getRecorder();
        if (buffer.size() > BUFFER_SIZE) {
            buffer.remove(0);
        }
        float amplitudeToDb = DimenUtils.amplitudeToDb(DimenUtils.getMaxAmplitude(mMediaRecorder));
        buffer.add(amplitudeToDb);
        float value = 0f;
        for (Float aBuffer : buffer) {
            value += aBuffer;
        }
        return value / buffer.size();
    }


    /**
     * schedule the next redraw
     */
    private void scheduleRedraw()
    {
        // Called from onDraw while spinning; it updates the pulse and the voice level, grows the
        // back disc by mVoiceDB pixels on every side, and requests the next frame after
        // delayMillis.
        progress = progresser(System.currentTimeMillis() - starttime, MAX_RECORD_DURATION);
        mVoiceDB = getVoiceDB();
        innerCircleBounds2.set(START_X + barWidth*1.5f - mVoiceDB, START_Y + barWidth*1.5f - mVoiceDB,INNER_CIRCLES_SIZE + START_X + barWidth*1.5f + mVoiceDB,
                INNER_CIRCLES_SIZE + START_Y + barWidth*1.5f + mVoiceDB);
        postInvalidateDelayed(delayMillis);
    }

    public long getDuration(){
        return timespend;
    }

    /**
     * Stores endtime - starttime as the last duration, then moves both stamps to now; in
     * startSpinning the stored value is overwritten with 0 afterwards.
     */
    private void resetDuration(){
        timespend = endtime - starttime;
        starttime = System.currentTimeMillis();
        endtime = System.currentTimeMillis();
    }

    /**
     * get the state of progress bar
     * @return
     */
    public boolean isSpinning() {
        return isSpinning;
    }

    public void resetCount()
    {
        progress = 0;
        setText(RECORD);
        invalidate();
    }

    /**
     * stop spinning
     */
    public void stopSpinning() {
        // Alpha is restored to opaque because progresser left both paints at the last pulse value.
        circlePaint.setAlpha(255);
        barPaint.setAlpha(255);
        isSpinning = false;
        // endtime must be set before resetDuration so that timespend covers the whole recording.
        endtime = System.currentTimeMillis();
        postInvalidate();
        resetDuration();
    }

    /**
     * start spinning
     */
    public void startSpinning() {
            // resetDuration moves starttime to now, so the timer starts at 0:00.
            duration = 0;
            resetDuration();
        // The progress is cached before resetCount sets it to 0; stopRecord restores it.
        cachedProgress = getProgress();
        resetCount();
        isSpinning = true;
        timespend = 0L;
        postInvalidate();
    }

    /**
     * increase rotation of circle
     */
    public void incrementProgress() {
        incrementProgress(1.0f, 0.0f);
    }

    /**
     * increase rotation of custom degree circle
     * @param degree
     */
    public void incrementProgress(float degree, float deg) {
        // deg grows the back disc by that many pixels on each side.
        innerCircleBounds2 = new RectF(START_X + barWidth*1.5f - deg, START_Y + barWidth*1.5f - deg,INNER_CIRCLES_SIZE + START_X + barWidth*1.5f + deg,
                INNER_CIRCLES_SIZE + START_Y + barWidth*1.5f + deg);
        isSpinning = false;
        progress += degree;
        // Values past 360 wrap: 359.5 + 1 gives 0.5, while exactly 360 stays 360, a full ring.
        if (progress > 360) {
            progress %= 360;
        }
        postInvalidate();
    }

    /**
     * set progress to a specific value
     * @param i
     */
    public void setProgress(int i)
    {
        // Clearing isSpinning stops the redraw loop at the next frame.
        isSpinning = false;
        progress = i;
        postInvalidate();
    }

    /**
     * set show text  in circle
     * @param textString
     */
    public void setText(String textString)
    {
            this.text = textString;

        // Splitting on newlines gives one drawn line per piece; onDraw reads splitText, not text.
        splitText = text.split("\n");
    }

    public void setInfoText(String infoText) {
            this.infotext = infoText;

        splitInfoText = infotext.split("\n");
    }

    public void setTimerText(String timerText) {
        this.mtimerText = timerText;
    }

    /*
    * set the inner circle radius
    */
    public int getCircleRadius() {
        return circleRadius;
    }

    /**
     * setupBounds recomputes this on each size change, overwriting the value set here.
     */
    public void setCircleRadius(int circleRadius) {
        this.circleRadius = circleRadius;
    }


    /**
     * get the max length of progress bar
     * @return
     */
    public float getBarLength() {
        return barLength;
    }

    /**
     * set the length of progress bar
     * @param barLength
     */
    public void setBarLength(int barLength) {
        this.barLength = barLength;
    }

    /**
     * get the width of progress bar
     * return
     */
    public int getBarWidth() {
        return barWidth;
    }

    /**
     * set the width of progress bar
     * @param barWidth
     */
    public void setBarWidth(int barWidth) {
        // circleBounds and innerCircleBounds keep the old width until setupBounds runs on the next
        // onSizeChanged.
        this.barWidth = barWidth;
        if (barPaint != null)
            barPaint.setStrokeWidth(this.barWidth);
    }

    /**
     * get the text size of progress bar
     * @return
     */
    public int getTextSize() {
        return textSize;
    }

    /**
     * set the text size of progress bar
     * @param textSize
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        if (textPaint != null)
            textPaint.setTextSize(this.textSize);
    }

    /**
     * get the padding of View
     * @return
     */
    @Override
    public int getPaddingTop() {
        return paddingTop;
    }

    /**
     * set the the padding of View
     * @param paddingTop
     */
    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    /**
     *  get the the padding of View
     * @return
     */
    @Override
    public int getPaddingBottom() {
        return paddingBottom;
    }

    /**
     * set the the padding of View
     * @param paddingBottom
     */
    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    /**
     * get the the padding of View
     * @return
     */
    @Override
    public int getPaddingLeft() {
        return paddingLeft;
    }

    /**
     * set the the padding of View
     * @param paddingLeft
     */
    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    /**
     * get the the padding of View
     * @return
     */
    @Override
    public int getPaddingRight() {
        return paddingRight;
    }

    /**
     * set the the padding of View
     * @param paddingRight
     */
    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
    }

    /**
     * get the color of progress bar
     * @return
     */
    public int getBarColor() {
        return barColor;
    }

    /**
     * set the color of progress bar
     * @param barColor
     */
    public void setBarColor(int barColor) {
        this.barColor = barColor;
        if (barPaint != null)
            barPaint.setColor(this.barColor);
    }

    /**
     * get the color of circle
     * @return
     */
    public int getCircleColor() {
        return circleColor;
    }

    /**
     * set the color of circle
     * @param fillColor
     */
    public void setCircleColor(int fillColor) {
        this.circleColor = fillColor;
        if (circlePaint != null)
            circlePaint.setColor(this.circleColor);
    }

    /**
     * get the color of rim
     * @return
     */
    public int getRimColor() {
        return rimColor;
    }

    /**
     * set the color of rim
     * @param rimColor
     */
    public void setRimColor(int rimColor) {
        this.rimColor = rimColor;
        if (rimPaint != null)
            rimPaint.setColor(this.rimColor);
    }

    /**
     * get the rim shader
     * @return
     */
    public Shader getRimShader() {
        return rimPaint.getShader();
    }

    /**
     * set the rim shader
     * @param shader
     */
    public void setRimShader(Shader shader) {
        this.rimPaint.setShader(shader);
    }

    /**
     * get the text color
     * @return
     */
    public int getTextColor() {
        return textColor;
    }

    /**
     * set the text color
     * @param textColor
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        if (textPaint != null)
            textPaint.setColor(this.textColor);
    }

    /**
     * get the spin speed
     * @return
     */
    public float getSpinSpeed() {
        return spinSpeed;
    }

    /**
     * set the spin speed
     * @param spinSpeed
     */
    public void setSpinSpeed(float spinSpeed) {
        this.spinSpeed = spinSpeed;
    }

    /**
     * get width of progress bar rim
     * @return
     */
    public int getRimWidth() {
        return rimWidth;
    }

    /**
     * set width of progress bar rim
     * @param rimWidth
     */
    public void setRimWidth(int rimWidth) {
        this.rimWidth = rimWidth;
        if (rimPaint != null)
            rimPaint.setStrokeWidth(this.rimWidth);
    }

    /**
     * get delay milliseconds
     * @return
     */
    public int getDelayMillis() {
        return delayMillis;
    }

    /**
     * set delay milliseconds
     * @param delayMillis
     */
    public void setDelayMillis(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    /**
     * get contour color
     * @return
     */
    public int getContourColor() {
        return contourColor;
    }

    /**
     * set contour color
     * @param contourColor
     */
    public void setContourColor(int contourColor) {
        this.contourColor = contourColor;
        if (contourPaint != null)
            contourPaint.setColor(this.contourColor);
    }

    /**
     * get contour size
     * @return
     */
    public float getContourSize() {
        return contourSize;
    }

    /**
     * set contour size
     * @param contourSize
     */
    public void setContourSize(float contourSize) {
        this.contourSize = contourSize;
        if (contourPaint != null)
            contourPaint.setStrokeWidth(this.contourSize);
    }

    /**
     * get current progress
     * @return
     */
    public int getProgress() {
        // Truncates the float sweep to whole degrees.
        return (int) progress;
    }

    public boolean isRecord() {
        return isRecord;
    }

    public void setIsRecord(boolean isRecord) {
        this.isRecord = isRecord;
    }


    /**
     * set the onTouchListener
     * @param l
     */
    public void setTouchListener(OnTouchListener l) {
        // The view registers itself as the platform listener so onTouch can update isRecord before
        // forwarding; passing null removes it.
        this.onTouchListener = l;

        if (onTouchListener == null) {
            super.setOnTouchListener(null);
        } else {
            super.setOnTouchListener((OnTouchListener) this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // contains tests the inner disc's square bounds, so points in the corners outside the disc
        // also count as inside.
        this.isRecord = this.innerCircleBounds.contains(event.getX(), event.getY());
        if (onTouchListener != null) {
            onTouchListener.onTouch(v, event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:

                break;
            case MotionEvent.ACTION_UP:
                break;
        }

        // Returning true for every event keeps the view receiving the rest of the gesture after
        // ACTION_DOWN; the delegate's return value is ignored.
        return true;
    }


    /**
     * Starts spinning only when isRecord is true, so onTouch must already have run for the
     * pressing event; otherwise only the info text and flags change.
     */
    public void startRecord() {
        infotext = context.getResources().getString(R.string.record_infotext_pressed);
        this.setInfoText(context.getResources().getString(R.string.record_infotext_pressed));
        UP = false;
        DOWN = true;
        if(isRecord) {
            FIRST_DOWN = true;
            this.startSpinning();

        }
    }

    /**
     * Restores the progress cached by startSpinning and the styled circle color, which
     * initCircleColor may have replaced.
     */
    public void stopRecord(){
        infotext = context.getResources().getString(R.string.record_infotext_nopress);
        this.setInfoText(context.getResources().getString(R.string.record_infotext_nopress));
        DOWN = false;
        UP = true;
        FIRST_DOWN = false;
        if(isSpinning)
            this.stopSpinning();
        this.setProgress(cachedProgress);
        this.setText(RECORD);
        circlePaint.setColor(circleColor);
        invalidate();
    }

    /**
     * Recolors only after a press that started a recording; while spinning, the redraw loop
     * already repaints, so it posts an invalidate only when idle.
     */
    public void moveStateDrawing() {
        if(FIRST_DOWN)
            initCircleColor();
        if(!isSpinning)
            this.postInvalidate();
    }

    /**
     * Inside the inner bounds the styled color is used, with the label SEND while spinning;
     * outside it switches to a fixed color and the label CANCEL. While spinning, the current pulse
     * alpha is kept so the fade does not jump.
     */
    private void initCircleColor() {
        if(isRecord) {
            circlePaint.setColor(circleColor);
            if(isSpinning) {
                circlePaint.setAlpha(alpha);
                this.setText(SEND);
            }
            else {
                circlePaint.setAlpha(255);
                if(UP)
                    this.setText(RECORD);
                else
                    this.setText(SEND);
            }
        } else {
            circlePaint.setColor(Color.parseColor("#ff4c4c"));
            if(isSpinning)
                circlePaint.setAlpha(alpha);
            else
                circlePaint.setAlpha(255);
            this.setText(CANCEL);
        }
    }

    /**
     * While spinning, progresser overwrites this alpha on the next frame.
     */
    public void setButtonAlpha(int alpha) {
        circlePaint.setAlpha(alpha);
        invalidate();
    }
    /**
     * mapping duration
     * @param currentProgress : progress in degrees
     * @param maxDuration : full duration
     * @return current duration
     */
    private float currentduration(float currentProgress, float maxDuration) {
        // Maps degrees linearly to duration: 180 degrees with a maximum of 30000 gives 15000.
        return (currentProgress * maxDuration) / 360;
    }
}
