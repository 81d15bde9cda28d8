package com.welvinia.magicpro.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

import com.welvinia.magicpro.R;

/**
 * An AutoCompleteTextView with a clear icon at its right end; lifting a touch on the icon calls
 * the OnClearListener, which decides what clearing means.
 */
public class ClearableAutoCompleteTextView extends AutoCompleteTextView {
    public interface OnClearListener {
        void onClear();
    }

    protected OnClearListener onClearListener = null;

    public ClearableAutoCompleteTextView(Context context) {
        super(context);
        // All three constructors call init, so the icon is there whether the view is built in code
        // or from a layout.
        init();
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {
        // The icon becomes the right compound drawable, so its width counts in
        // getCompoundPaddingRight.
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_clear, 0);
    }

    public void setOnClearListener(OnClearListener listener) {
        this.onClearListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Normal handling runs first so focus and cursor still follow the touch; its result is
        // returned unchanged.
        boolean handled = super.onTouchEvent(event);
        // The icon area is the right compound padding: the icon, its padding and the view's own.
        if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= getWidth() - getCompoundPaddingRight()
                && onClearListener != null) {
            // Clearing does not consume the event and does not change the text itself.
            onClearListener.onClear();
        }
        return handled;
    }
}
