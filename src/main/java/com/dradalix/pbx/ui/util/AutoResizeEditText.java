package com.dradalix.pbx.ui.util;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * An EditText whose text size shrinks, from the size it was created with down to a floor of 12sp,
 * so that the whole text fits its width.
 */
public class AutoResizeEditText extends EditText {
    private static final float MIN_TEXT_SIZE_SP = 12;

    private float maxTextSize;
    private float minTextSize;
    /**
     * Measures candidate sizes without touching the view's own paint. Null until init has run,
     * since the super constructor already sets text.
     */
    private TextPaint testPaint;

    public AutoResizeEditText(Context context) {
        super(context);
        init();
    }

    public AutoResizeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        testPaint = new TextPaint(getPaint());
    }

    /**
     * Steps down one pixel at a time from the largest size until the text fits the width less
     * padding. Nothing happens before the view has a width.
     */
    private void refitText(String text, int viewWidth) {
        if (testPaint == null || viewWidth <= 0) {
            return;
        }

        int availableWidth = viewWidth - getPaddingLeft() - getPaddingRight();
        float size = maxTextSize;
        testPaint.setTextSize(size);

        while (size > minTextSize && testPaint.measureText(text) > availableWidth) {
            size -= 1;
            testPaint.setTextSize(size);
        }

        setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minTextSize));
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            refitText(getText().toString(), w);
        }
    }
}
