/*
 * Fills the settings screen from UserPref and writes each change straight back to it. onCreateView
 * binds the four switches to one shared onCheckedChanged, maps the search-engine radio buttons to
 * indices through ENGINE_BUTTONS, fills the bar-seconds spinner from a resource array and wires up
 * the home-page field and the three clear rows. Each clear row goes through confirmClear, whose
 * dialog calls clearData on the home fragment held in GlobalVariables.
 */
package com.talretor.securebrowser.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.talretor.securebrowser.R;
import com.talretor.securebrowser.helpers.GlobalVariables;
import com.talretor.securebrowser.helpers.PlistHelper;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.util.dialogs.AppEndDialogueBuilder;

/**
 * Browser settings: home page, private browsing, safe scan, audible warning, tracker detection,
 * search engine (0 in-app search, 1 Google, 2 Bing, 3 Yahoo, 4 AOL, 5 Ask) and how many seconds
 * the scan bar stays (0 = until closed). Each change is stored at once. The clear actions run on
 * the current browser tab after a confirmation.
 */
public class FragmentSetting extends ParentFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * The position in this array is the stored scan type, so reordering or inserting buttons
     * changes what already stored numbers mean.
     */
    private static final int[] ENGINE_BUTTONS = {R.id.rb_engine_in_app, R.id.rb_engine_google, R.id.rb_engine_bing,
            R.id.rb_engine_yahoo, R.id.rb_engine_aol, R.id.rb_engine_ask};

    private EditText etHomePage;
    /**
     * Parallel to the spinner labels, so the listener can turn a position back into its seconds
     * value.
     */
    private int[] barSeconds;

    public FragmentSetting() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        UserPref pref = UserPref.getInstance();

        // Each switch is checked before its listener is set, so filling in the screen does not
        // write to the preferences.
        bindSwitch(view, R.id.switch_private_browsing, pref.getPrivateBrowsing());
        bindSwitch(view, R.id.switch_safe_scan, pref.getSafeScanEnabled());
        bindSwitch(view, R.id.switch_audible, pref.getAudable());
        bindSwitch(view, R.id.switch_tracker, pref.getTracker());

        RadioGroup rgEngine = view.findViewById(R.id.rg_search_engine);
        int scanType = pref.getScanType();
        // An out-of-range stored value such as 7 or -1 falls back to the first button, index 0.
        rgEngine.check(ENGINE_BUTTONS[scanType >= 0 && scanType < ENGINE_BUTTONS.length ? scanType : 0]);
        rgEngine.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Finds the position of the checked id; an id missing from the array stores
                // nothing.
                for (int i = 0; i < ENGINE_BUTTONS.length; i++) {
                    if (ENGINE_BUTTONS[i] == checkedId) UserPref.getInstance().setScanType(i);
                }
            }
        });

        setBarSeconds(view);

        etHomePage = view.findViewById(R.id.et_home_page);
        etHomePage.setText(pref.getHomePage());
        // The hint shows the configured home page, which applies while the field is empty.
        etHomePage.setHint(PlistHelper.getInstance().getHomePage());
        etHomePage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done key saves; other editor actions return false and keep their
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveHomePage();
                    return true;
                }
                return false;
            }
        });
        view.findViewById(R.id.btn_save_home_page).setOnClickListener(this);
        view.findViewById(R.id.tv_clear_cache).setOnClickListener(this);
        view.findViewById(R.id.tv_clear_history).setOnClickListener(this);
        view.findViewById(R.id.tv_clear_cookies).setOnClickListener(this);
        return view;
    }

    private void bindSwitch(View view, int id, boolean checked) {
        SwitchCompat switchCompat = view.findViewById(id);
        switchCompat.setChecked(checked);
        switchCompat.setOnCheckedChangeListener(this);
    }

    /**
     * The choices come from the bar_seconds array; the stored value is selected, or the first
     * choice when it is not among them.
     */
    private void setBarSeconds(View view) {
        barSeconds = getResources().getIntArray(R.array.bar_seconds);
        String[] labels = new String[barSeconds.length];
        int selected = 0;
        for (int i = 0; i < barSeconds.length; i++) {
            // A value of 0 gets the "never" label; any other value is formatted as seconds.
            labels[i] = barSeconds[i] == 0 ? getString(R.string.bar_seconds_never) : getString(R.string.bar_seconds_value, barSeconds[i]);
            // If the stored value occurs more than once, the last match is selected.
            if (barSeconds[i] == UserPref.getInstance().getRmSecs()) selected = i;
        }
        Spinner spinner = view.findViewById(R.id.sp_bar_seconds);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The selection is set before the listener is attached.
        spinner.setSelection(selected, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes barSeconds, which has the same order as the labels.
                UserPref.getInstance().setRmSecs(barSeconds[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ids other than the four bound switches are ignored.
        switch (buttonView.getId()) {
            case R.id.switch_private_browsing:
                UserPref.getInstance().setPrivateBrowsing(isChecked);
                break;
            case R.id.switch_safe_scan:
                UserPref.getInstance().setSafeScanEnabled(isChecked);
                break;
            case R.id.switch_audible:
                UserPref.getInstance().setAudable(isChecked);
                break;
            case R.id.switch_tracker:
                UserPref.getInstance().setTracker(isChecked);
                break;
        }
    }

    /**
     * An empty field removes the own home page, so the configured one is used again; anything
     * else must be a web address.
     */
    private void saveHomePage() {
        String homePage = etHomePage.getText().toString().trim();
        // Validation runs on the trimmed text, and empty text skips it so the own home page can be
        // cleared.
        if (!TextUtils.isEmpty(homePage) && !Patterns.WEB_URL.matcher(homePage).matches()) {
            Toast.makeText(getContext(), R.string.please_enter_valid_url, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!TextUtils.isEmpty(homePage) && !homePage.contains("://")) {
            homePage = "http://" + homePage;
        }
        UserPref.getInstance().setHomePage(homePage);
        // The field is rewritten with the stored form, so the added scheme becomes visible.
        etHomePage.setText(homePage);
        Toast.makeText(getContext(), R.string.home_page_add_successfully, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save_home_page:
                saveHomePage();
                break;
            case R.id.tv_clear_cache:
            case R.id.tv_clear_history:
            case R.id.tv_clear_cookies:
                // All three rows go through the confirmation dialog, carrying their id.
                confirmClear(v.getId());
                break;
        }
    }

    private void confirmClear(final int id) {
        // Any id other than cache or history gets the cookies message, matching the else branch of
        // clearData.
        int message = id == R.id.tv_clear_cache ? R.string.clear_cache_msg
                : id == R.id.tv_clear_history ? R.string.clear_history_msg : R.string.clear_cookies_msg;
        new AppEndDialogueBuilder(getActivity())
                .setMessage(getString(message))
                .setPositiveButton(getString(R.string.alert_yes))
                .setNegativeButton(getString(R.string.alert_no))
                .setDialogClickListener(new AppEndDialogueBuilder.PositiveClickListener() {
                    @Override
                    public void onPositivClick() {
                        // Nothing is cleared unless the positive button is pressed.
                        clearData(id);
                    }
                }).show();
    }

    private void clearData(int id) {
        FragmentHome home = GlobalVariables.getInstnace().currentHomeFragment;
        // With no home fragment nothing is cleared and no toast appears.
        if (home == null) return;
        if (id == R.id.tv_clear_cache) {
            home.clearCaches();
        } else if (id == R.id.tv_clear_history) {
            home.clearHistory();
        } else {
            home.clearCookies();
        }
        Toast.makeText(getContext(), R.string.cleared, Toast.LENGTH_SHORT).show();
    }
}
