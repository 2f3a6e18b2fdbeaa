/*
 * Singleton that gives drawables, colours, strings and drawable IDs looked up by name, all
 * resolved through TalretorVPNApplication.getInstance(), so that instance must already exist. The
 * JVM creates the single instance in the holder class the first time getInstance is called.
 */
package com.talretor.securebrowser.helpers.context_helper;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.talretor.securebrowser.vpn.TalretorVPNApplication;

public class ResourceHelper {

    private ResourceHelper() {
    }

    public static ResourceHelper getInstance() {
        return DrawableHelperHolder.instance;
    }

    public Drawable getDrawable(int drawableID) {
        return ContextCompat.getDrawable(TalretorVPNApplication.getInstance().getApplicationContext(),
                drawableID);
    }

    public int getColor(int colorId) {
        return ContextCompat.getColor(TalretorVPNApplication.getInstance().getApplicationContext(), colorId);
    }

    public Drawable getDrawable(boolean condition, int resIdtrue, int resIdfalse) {
        // Only the chosen branch's resource is loaded; the other ID is never resolved.
        return condition ? getDrawable(resIdtrue) : getDrawable(resIdfalse);
    }

    public int getColor(boolean condition, int resIdtrue, int resIdfalse) {
        return condition ? getColor(resIdtrue) : getColor(resIdfalse);
    }

    public String getString(int text) {
        return TalretorVPNApplication.getInstance().getString(text);
    }

    public int getImageResources(String title, int defaultImage) {
        int image;
        // Turns a title into a resource name, e.g. " Dark-Mode " becomes "dark_mode" after trim,
        // lowercase and '-' to '_'. A null title throws here, outside the try, so no fallback is
        // used.
        title = title.trim().toLowerCase().replace(" ", "_").trim().toLowerCase().replace("-", "_");
        try {
            // getIdentifier returns 0 rather than throwing when no drawable matches, so an
            // unknown title falls back to defaultImage here.
            image = TalretorVPNApplication.getInstance().getResources().getIdentifier(title, "drawable",
                    TalretorVPNApplication.getInstance().getPackageName());
            if (image == 0) {
                image = defaultImage;
            }
        } catch (Exception e) {
            // Any failure in the resource lookup also falls back to defaultImage.
            image = defaultImage;
        }

        return image;
    }

    private static final class DrawableHelperHolder {
        private static final ResourceHelper instance = new ResourceHelper();
    }

}
