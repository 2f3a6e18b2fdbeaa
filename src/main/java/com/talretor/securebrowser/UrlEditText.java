package com.talretor.securebrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.talretor.securebrowser.fragment.ParentHomeFragment;

/**
 * The browser's address bar: an autocomplete field over the visited addresses. "Go" on the
 * keyboard (or Enter) hands the typed text to the delegate, and Back while the keyboard is up asks
 * the delegate to leave edit mode.
 */
public class UrlEditText extends AppCompatAutoCompleteTextView {

    /** The tab that loads what is entered here; set by the tab when it binds its views. */
    public DisplayWebView delegate;

    public UrlEditText(Context context) {
        super(context);
        init();
    }

    public UrlEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UrlEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_GO);
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId == EditorInfo.IME_ACTION_GO || enter) {
                    dismissDropDown();
                    if (delegate instanceof ParentHomeFragment) {
                        // a typed address is a new load, not the end of a back or forward move
                        ((ParentHomeFragment) delegate).isNavigationPresssed = false;
                    }
                    if (delegate != null) {
                        delegate.omnibarResults(getText().toString().trim());
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Opens the suggestion list under the given view (the header) instead of under the field.
     */
    public void setAnchor(View anchor) {
        if (anchor == null) {
            return;
        }
        if (anchor.getId() == View.NO_ID) {
            anchor.setId(View.generateViewId());
        }
        setDropDownAnchor(anchor.getId());
        setDropDownWidth(android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && delegate != null && hasFocus()) {
            delegate.hideSoftKeyBoard();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
