/*
 * One field, page, indexes both string arrays: onCreate restores it from saved state, showPage
 * draws it, Next and Back move it by one, and onSaveInstanceState keeps it across recreation.
 * Picking a start option stores that choice and the tutorial flag, opens the chosen screen and
 * finishes, so SplashScreen skips the tutorial on later launches.
 */
package com.talretor.securebrowser.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talretor.securebrowser.R;
import com.talretor.securebrowser.helpers.ScreenNavigation;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;

/**
 * First-run introduction: the user pages through the intro texts, then picks the start screen
 * (browser or VPN). The choice and the "tutorial shown" flag are stored and the chosen screen opens.
 */
public class TutorialActivity extends ParentActivity implements View.OnClickListener {
    private String[] titles;
    private String[] texts;
    private int page = 0;
    private TextView tvTitle;
    private TextView tvText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        titles = getResources().getStringArray(R.array.tutorial_titles);
        texts = getResources().getStringArray(R.array.tutorial_texts);
        tvTitle = findViewById(R.id.tv_tutorial_title);
        tvText = findViewById(R.id.tv_tutorial_text);
        findViewById(R.id.tv_next).setOnClickListener(this);
        findViewById(R.id.tv_start_browser).setOnClickListener(this);
        findViewById(R.id.tv_start_vpn).setOnClickListener(this);
        if (savedInstanceState != null)
            page = savedInstanceState.getInt("page");
        showPage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", page);
    }

    /** The start choice shows on the last page only. */
    private void showPage() {
        tvTitle.setText(titles[page]);
        tvText.setText(texts[page]);
        // Example: with four titles, pages 0 to 2 show Next and page 3 shows the choice; texts
        // needs at least as many entries as titles, since texts[page] is read for every title
        // page.
        boolean last = page == titles.length - 1;
        findViewById(R.id.tv_next).setVisibility(last ? View.GONE : View.VISIBLE);
        findViewById(R.id.ll_start_choice).setVisibility(last ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_next) {
            // Next is hidden on the last page, so this branch never moves page past titles.length
            // - 1.
            page++;
            showPage();
        } else {
            // Any click other than Next comes from one of the two start buttons; only the browser
            // button gives true, so the VPN button stores false.
            boolean browser = id == R.id.tv_start_browser;
            UserPref.getInstance().setIsBroswer(browser);
            UserPref.getInstance().setIsTutorialScreenShowed(true);
            if (browser)
                ScreenNavigation.getInstance().callHomeActivity(this, "");
            else
                ScreenNavigation.getInstance().callVPNScreen(this);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the pages down to 0 before the activity itself is left.
        if (page > 0) {
            page--;
            showPage();
        } else {
            super.onBackPressed();
        }
    }
}
