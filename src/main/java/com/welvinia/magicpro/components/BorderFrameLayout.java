/*
 * Draws per-side borders around a FrameLayout by installing a BorderDrawable as its background.
 * The two-argument constructor reads a width and colour for each side from XML attributes and
 * passes any existing background into the border drawable before installing it. After that,
 * `setBackground` is redirected so that new backgrounds are handed to the border drawable instead
 * of replacing it.
 */
package com.welvinia.magicpro.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.welvinia.magicpro.R;

public class BorderFrameLayout extends FrameLayout {
    private BorderDrawable borderDrawable;

    public BorderFrameLayout(Context context) {
        this(context, null);
    }

    public BorderFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The View constructor can route an XML background through the overridden setBackground,
        // which creates borderDrawable early; because the field has no initializer, that instance
        // survives super and is reused here rather than replaced.
        if (borderDrawable == null) {
            borderDrawable = new BorderDrawable();
        }

        // With no attribute set, as from the one-argument constructor, no side is configured here
        // and the drawable keeps its own defaults.
        if (attrs != null) {
            // Missing widths default to 0 and colours to black.
            TypedArray a = getResources().obtainAttributes(attrs, R.styleable.BorderFrameLayout);

            // Attributes come in width/color pairs: left, top, right, bottom
            int borderWidth = (int) a.getDimension(R.styleable.BorderFrameLayout_borderLeftWidth, 0);
            int borderColor = a.getColor(R.styleable.BorderFrameLayout_borderLeftColor, Color.BLACK);
            borderDrawable.setLeftBorder(borderWidth, borderColor);

            borderWidth = (int) a.getDimension(R.styleable.BorderFrameLayout_borderTopWidth, 0);
            borderColor = a.getColor(R.styleable.BorderFrameLayout_borderTopColor, Color.BLACK);
            borderDrawable.setTopBorder(borderWidth, borderColor);

            borderWidth = (int) a.getDimension(R.styleable.BorderFrameLayout_borderRightWidth, 0);
            borderColor = a.getColor(R.styleable.BorderFrameLayout_borderRightColor, Color.BLACK);
            borderDrawable.setRightBorder(borderWidth, borderColor);

            borderWidth = (int) a.getDimension(R.styleable.BorderFrameLayout_borderBottomWidth, 0);
            borderColor = a.getColor(R.styleable.BorderFrameLayout_borderBottomColor, Color.BLACK);
            borderDrawable.setBottomBorder(borderWidth, borderColor);

            a.recycle();
        }

        if (getBackground() != null) {
            // A background already on the view becomes the border drawable's inner background.
            borderDrawable.setBackground(getBackground());
        }

        setBackground(borderDrawable);
    }

    @Override
    public void setBackground(Drawable drawable) {
        // Only the border drawable itself reaches the view; any other drawable, including null, is
        // handed to the border drawable, so the view's background stays the border drawable.
        if (drawable == borderDrawable) {
            super.setBackground(drawable);
        } else {
            // This branch can run from inside super's constructor, before this class's constructor
            // body has created the drawable.
            if (borderDrawable == null) {
                borderDrawable = new BorderDrawable();
            }
            borderDrawable.setBackground(drawable);
        }
    }
}
