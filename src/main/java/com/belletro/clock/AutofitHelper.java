/*
 * Shrinks a TextView's text size so its text fits the view's inner width within a line limit, and
 * recomputes it whenever the text, the layout or a sizing setting changes. create builds a helper
 * around a view, reads optional styled attributes for enabling, minimum size and precision, then
 * enables it. Enabling attaches a text watcher and a layout listener. Those callbacks, and every
 * setter whose value actually changes, all lead to refit, which runs the static autofit. autofit
 * bisects for a size between zero and the maximum using StaticLayout line counts and line widths,
 * clamps the result to the minimum and applies it in pixels. Size-change listeners hear about each
 * refit that changed the view's text size.
 */
package com.belletro.clock;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class AutofitHelper {
    private TextView textView;
    private boolean enabled;
    /**
     * Size restored in pixels when fitting is disabled; maxTextSize starts equal to it.
     */
    private float originalTextSize;
    private float maxTextSize;
    private float minTextSize;
    private float precision;
    private int maxLines;
    /**
     * True only while refit is inside autofit; setOriginalTextSize drops calls made during that
     * window so a size applied by autofit is not recorded as the original.
     */
    private boolean resizing;
    /**
     * Scratch paint reused by every fit; autofit copies the view's paint into it before measuring,
     * so probing sizes here never changes the view's own paint.
     */
    private TextPaint textPaint;
    private TextWatcher textWatcher = new SizeTextWatcher();
    private View.OnLayoutChangeListener layoutListener = new LayoutChangeListener();
    private ArrayList<OnTextSizeChangeListener> listeners;

    /**
     * Defaults: the view's current size becomes both original and maximum, the minimum is 8 scaled
     * pixels (16 px at a scaledDensity of 2), and precision is half a pixel. maxLines is read from
     * the view only here and afterwards changes only through setMaxLines.
     */
    private AutofitHelper(TextView view) {
        Context c = view.getContext();
        float sp = c.getResources().getDisplayMetrics().scaledDensity;
        textView = view;
        textPaint = new TextPaint();
        updateOriginalTextSize(view.getTextSize());
        maxLines = maxLinesOf(view);
        minTextSize = sp * 8;
        maxTextSize = originalTextSize;
        precision = 0.5f;
    }

    public static AutofitHelper create(TextView view, AttributeSet attrs, int defStyle) {
        AutofitHelper helper = new AutofitHelper(view);
        // The field starts false, so the final setEnabled call attaches the listeners and runs a
        // first fit unless the sizeToFit attribute is false.
        boolean enabled = true;

        if (attrs != null) {
            Context context = view.getContext();
            // Current values serve as attribute fallbacks; the minimum is truncated to whole
            // pixels because getDimensionPixelSize takes an int.
            int minTextSize = (int) helper.getMinTextSize();
            float precision = helper.getPrecision();

            TypedArray ta = context.obtainStyledAttributes(attrs,
                    R.styleable.AutofitTextView, defStyle, 0);
            // Missing attributes keep the constructor values.
            enabled = ta.getBoolean(R.styleable.AutofitTextView_sizeToFit, true);
            minTextSize = ta.getDimensionPixelSize(R.styleable.AutofitTextView_minTextSize, minTextSize);
            precision = ta.getFloat(R.styleable.AutofitTextView_precision, precision);
            ta.recycle();

            // Both setters refit immediately when their value differs, even though the helper is
            // not enabled yet.
            helper.setMinTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize)
                    .setPrecision(precision);
        }

        helper.setEnabled(enabled);

        return helper;
    }

    private static void autofit(TextView textView, TextPaint paint, float minTextSize,
                                float maxTextSize, int maxLines, float precision) {
        // A limit of zero or less, or Integer.MAX_VALUE, leaves the size untouched; the -1 that
        // maxLinesOf returns on older platforms ends here.
        if (maxLines <= 0 || maxLines == Integer.MAX_VALUE) return;

        int targetWidth = textView.getWidth() - textView.getPaddingLeft()
                - textView.getPaddingRight();

        // An unmeasured view has zero width; nothing is fitted until a later layout change calls
        // back.
        if (targetWidth <= 0) return;

        CharSequence text = textView.getText();
        TransformationMethod method = textView.getTransformationMethod();

        // Measures the text as displayed, e.g. after a single-line transformation has replaced
        // newlines.
        if (method != null) {
            text = method.getTransformation(text, textView);
        }

        Context context = textView.getContext();
        Resources r;
        if (context == null) {
            r = Resources.getSystem();
        } else {
            r = context.getResources();
        }
        DisplayMetrics displayMetrics = r.getDisplayMetrics();

        // Copies typeface and flags from the view so measurements match what it draws.
        paint.set(textView.getPaint());
        paint.setTextSize(maxTextSize);

        // Searches only when the text overflows at the maximum size, either too wide for one line
        // or wrapping into more lines than allowed; otherwise the maximum itself is applied. The
        // search range is 0 to maxTextSize.
        if ((maxLines == 1 && paint.measureText(text, 0, text.length()) > targetWidth)
                || lineCountAt(text, paint, maxTextSize, targetWidth, displayMetrics) > maxLines) {
            maxTextSize = findTextSize(text, paint, targetWidth, maxLines, 0, maxTextSize,
                    precision, displayMetrics);
        }

        // The minimum overrides the fit, so text can still overflow at minTextSize.
        if (maxTextSize < minTextSize) {
            maxTextSize = minTextSize;
        }

        // refit wraps this call in the resizing flag.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
    }

    /**
     * Recursive bisection on [low, high]. Too many lines moves to the lower half and too few to
     * the upper half; an exact line count compares the widest line with the target width. Once the
     * range is narrower than precision, the overflow and exact-count branches return low, the
     * smaller end. With low 0, high 48 and precision 0.5, seven halvings give a range of 0.375.
     */
    private static float findTextSize(CharSequence text, TextPaint paint, float targetWidth,
                                      int maxLines, float low, float high, float precision,
                                      DisplayMetrics displayMetrics) {
        float mid = (low + high) / 2.0f;
        int lineCount = 1;
        StaticLayout layout = null;

        // applyDimension with COMPLEX_UNIT_PX returns mid unchanged; the paint keeps the last
        // probed size afterwards.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mid,
                displayMetrics));

        // No layout is built for a single line: lineCount stays 1, so the search runs entirely on
        // the measured single-line width.
        if (maxLines != 1) {
            layout = new StaticLayout(text, paint, (int) targetWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f,
                    0.0f, true);
            lineCount = layout.getLineCount();
        }

        if (lineCount > maxLines) {
            if (high - low < precision) {
                return low;
            }

            return findTextSize(text, paint, targetWidth, maxLines, low, mid, precision,
                    displayMetrics);
        } else if (lineCount < maxLines) {
            return findTextSize(text, paint, targetWidth, maxLines, mid, high, precision,
                    displayMetrics);
        } else {
            float maxLineWidth = 0;

            if (maxLines == 1) {
                maxLineWidth = paint.measureText(text, 0, text.length());
            } else {
                // The widest wrapped line decides whether this size still overflows horizontally.
                for (int i = 0; i < lineCount; i++) {
                    if (layout.getLineWidth(i) > maxLineWidth) {
                        maxLineWidth = layout.getLineWidth(i);
                    }
                }
            }

            if ((high - low) < precision) {
                return low;
            } else if (maxLineWidth > targetWidth) {
                return findTextSize(text, paint, targetWidth, maxLines, low, mid, precision,
                        displayMetrics);
            } else if (maxLineWidth < targetWidth) {
                return findTextSize(text, paint, targetWidth, maxLines, mid, high, precision,
                        displayMetrics);
            } else {
                // An exact width match ends the search at mid.
                return mid;
            }
        }
    }

    /**
     * A single-line transformation forces 1; from Jelly Bean on, the view's own limit is used;
     * earlier platforms get -1, which disables fitting.
     */
    private static int maxLinesOf(TextView textView) {
        int maxLines = -1;
        TransformationMethod method = textView.getTransformationMethod();

        if (method != null && method instanceof SingleLineTransformationMethod) {
            maxLines = 1;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            maxLines = textView.getMaxLines();
        }

        return maxLines;
    }

    /**
     * Wraps the text at targetWidth with no extra line spacing and counts the lines; it changes
     * the paint's text size as a side effect.
     */
    private static int lineCountAt(CharSequence text, TextPaint paint, float textSize,
                                   float targetWidth, DisplayMetrics displayMetrics) {
        paint.setTextSize(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, textSize, displayMetrics));

        return new StaticLayout(text, paint, (int) targetWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f,
                0.0f, true).getLineCount();
    }

    /**
     * Listeners are called synchronously in the order they were added.
     */
    private void notifyListeners(float textSize, float oldTextSize) {
        if (listeners != null) {
            for (OnTextSizeChangeListener listener : listeners) {
                listener.onTextSizeChange(textSize, oldTextSize);
            }
        }
    }

    /**
     * A changed bound refits at once; an equal value does nothing.
     */
    private void updateMaxTextSize(float size) {
        if (size != maxTextSize) {
            maxTextSize = size;
            refit();
        }
    }

    private void updateMinTextSize(float size) {
        if (size != minTextSize) {
            minTextSize = size;
            refit();
        }
    }

    private void updateOriginalTextSize(float size) {
        if (size != originalTextSize) {
            originalTextSize = size;
        }
    }

    /**
     * Listeners fire only when the view's size before and after differs. refit does not check
     * enabled, so setters refit even while the helper is disabled.
     */
    private void refit() {
        float oldTextSize = textView.getTextSize();
        resizing = true;
        autofit(textView, textPaint, minTextSize, maxTextSize, maxLines, precision);
        resizing = false;
        float newTextSize = textView.getTextSize();

        if (newTextSize != oldTextSize) {
            notifyListeners(newTextSize, oldTextSize);
        }
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    public float getPrecision() {
        return precision;
    }

    public AutofitHelper setPrecision(float precision) {
        if (this.precision != precision) {
            this.precision = precision;
            refit();
        }

        return this;
    }

    /**
     * Converts the size to pixels with the view's display metrics, falling back to system
     * resources when the context is null; e.g. 10 dp at density 3 gives 30 px.
     */
    public AutofitHelper setMinTextSize(int unit, float size) {
        Context context = textView.getContext();
        Resources r;
        if (context == null) {
            r = Resources.getSystem();
        } else {
            r = context.getResources();
        }

        updateMinTextSize(TypedValue.applyDimension(unit, size,
                r.getDisplayMetrics()));
        return this;
    }

    /**
     * Sets the maximum size in sp, not the displayed size; the fit may apply anything from
     * minTextSize up to it.
     */
    public AutofitHelper setTextSize(float size) {
        return setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * Records the size to restore on disable, in pixels; it neither changes the displayed size nor
     * refits.
     */
    public void setOriginalTextSize(int unit, float size) {
        if (!resizing) {
            Context context = textView.getContext();
            Resources r;
            if (context == null) {
                r = Resources.getSystem();
            } else {
                r = context.getResources();
            }

            updateOriginalTextSize(TypedValue.applyDimension(unit, size,
                    r.getDisplayMetrics()));
        }
    }

    /**
     * Enabling attaches the watcher and layout listener and fits right away; disabling detaches
     * them and restores originalTextSize. Repeating the current state does nothing, so the
     * listeners are never attached twice.
     */
    public AutofitHelper setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                textView.addTextChangedListener(textWatcher);
                textView.addOnLayoutChangeListener(layoutListener);
                refit();
            } else {
                textView.removeTextChangedListener(textWatcher);
                textView.removeOnLayoutChangeListener(layoutListener);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
            }
        }

        return this;
    }

    /**
     * A value of zero or below, or Integer.MAX_VALUE, stops autofit from changing the size but
     * leaves the current size in place.
     */
    public AutofitHelper setMaxLines(int lines) {
        if (maxLines != lines) {
            maxLines = lines;
            refit();
        }

        return this;
    }

    public AutofitHelper setTextSize(int unit, float size) {
        Context context = textView.getContext();
        Resources r;
        if (context == null) {
            r = Resources.getSystem();
        } else {
            r = context.getResources();
        }

        updateMaxTextSize(
                TypedValue.applyDimension(unit, size, r.getDisplayMetrics()));
        return this;
    }

    /**
     * The list is created on first use; the same listener can be added more than once and is then
     * notified once per entry.
     */
    public AutofitHelper addOnTextSizeChangeListener(OnTextSizeChangeListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        listeners.add(listener);
        return this;
    }

    public interface OnTextSizeChangeListener {
        void onTextSizeChange(float textSize, float oldTextSize);
    }

    /**
     * Only onTextChanged acts: every edit triggers a full refit.
     */
    private class SizeTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            refit();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Every layout callback refits, including ones with unchanged bounds; a fit requested while
     * the width was still zero is first applied here.
     */
    private class LayoutChangeListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                   int oldTop, int oldRight, int oldBottom) {
            refit();
        }
    }
}
