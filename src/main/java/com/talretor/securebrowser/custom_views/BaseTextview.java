package com.talretor.securebrowser.custom_views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.talretor.securebrowser.vpn.TalretorVPNApplication;

/**
 * TextView that draws its text in the app font. The typeface is read from the assets once and
 * shared; without the font file the view keeps the system font.
 */
public class BaseTextview extends AppCompatTextView {

    private static Typeface appTypeface;

    public BaseTextview(Context context) {
        super(context);
        applyFont(context);
    }

    public BaseTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public BaseTextview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(context);
    }

    private void applyFont(Context context) {
        if (isInEditMode()) return;
        if (appTypeface == null) {
            try {
                appTypeface = Typeface.createFromAsset(context.getAssets(), TalretorVPNApplication.APP_FONT);
            } catch (RuntimeException e) {
                return;
            }
        }
        // The style of the current typeface (bold, italic) is kept.
        setTypeface(appTypeface, getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL);
    }
}
