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

    /**
     * The borderDrawable null check matters because super() may call the overridden setBackground,
     * which creates it first.
     */
    public BorderFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (borderDrawable == null) {
            borderDrawable = new BorderDrawable();
        }

        if (attrs != null) {
            // Indexes 0-7 are assumed to follow the styleable order: width then colour for left,
            // top, right and bottom; missing widths default to 0 and colours to black.
            TypedArray a = getResources().obtainAttributes(attrs, R.styleable.BorderFrameLayout);

            // Attributes come in width/color pairs: left, top, right, bottom
            int borderWidth = (int) a.getDimension(0, 0);
            int borderColor = a.getColor(1, Color.BLACK);
            borderDrawable.setLeftBorder(borderWidth, borderColor);

            borderWidth = (int) a.getDimension(2, 0);
            borderColor = a.getColor(3, Color.BLACK);
            borderDrawable.setTopBorder(borderWidth, borderColor);

            borderWidth = (int) a.getDimension(4, 0);
            borderColor = a.getColor(5, Color.BLACK);
            borderDrawable.setRightBorder(borderWidth, borderColor);

            borderWidth = (int) a.getDimension(6, 0);
            borderColor = a.getColor(7, Color.BLACK);
            borderDrawable.setBottomBorder(borderWidth, borderColor);

            a.recycle();
        }

        if (getBackground() != null) {
            // A background already on the view becomes the border drawable's inner background.
            borderDrawable.setBackground(getBackground());
        }

        // Goes through the override, which sees borderDrawable and installs it on the view.
        setBackground(borderDrawable);
    }

    @Override
    public void setBackground(Drawable drawable) {
        // Any other drawable becomes the inner background of the border drawable, so borders stay
        // visible whatever background is set.
        if (drawable == borderDrawable) {
            super.setBackground(drawable);
        } else {
            if (borderDrawable == null) {
                borderDrawable = new BorderDrawable();
            }
            borderDrawable.setBackground(drawable);
        }
    }
}
