package com.talretor.securebrowser.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talretor.securebrowser.R;
import com.talretor.securebrowser.helpers.GlobalVariables;
import com.talretor.securebrowser.helpers.SearchHelper;
import com.talretor.securebrowser.model.SafetyResult;

import java.util.ArrayList;

/**
 * Safety report of one page: its verdict, how many scanners flagged it, when it was last seen,
 * and one row per scanner with its verdict (names and verdicts from SearchHelper, in the order the
 * home fragment grouped them). "Rescan" closes the report and rescans the page.
 */
public class FragmentReport extends ParentFragment implements View.OnClickListener {

    private SafetyResult safetyResult;
    private String url;

    public FragmentReport() {
    }

    public void setFragmentData(SafetyResult safetyResult, String url) {
        this.safetyResult = safetyResult;
        this.url = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report, container, false);
        TextView tvUrl = view.findViewById(R.id.tv_report_url);
        TextView tvVerdict = view.findViewById(R.id.tv_report_verdict);
        TextView tvRatio = view.findViewById(R.id.tv_report_ratio);
        TextView tvLastSeen = view.findViewById(R.id.tv_report_lastseen);
        LinearLayout llScans = view.findViewById(R.id.ll_report_scans);
        view.findViewById(R.id.btn_report_rescan).setOnClickListener(this);

        tvUrl.setText(!TextUtils.isEmpty(url) ? url : (safetyResult != null ? safetyResult.getUrl() : ""));
        if (safetyResult != null) {
            tvVerdict.setText(safetyResult.getButtonString());
            if (safetyResult.getColor() > 0) {
                tvVerdict.setTextColor(ContextCompat.getColor(inflater.getContext(), safetyResult.getColor()));
            }
            tvRatio.setText(getString(R.string.report_ratio, String.valueOf(safetyResult.getPositive()), String.valueOf(safetyResult.getTotal())));
            String lastSeen = safetyResult.getLastSeen();
            tvLastSeen.setText(getString(R.string.report_last_seen, TextUtils.isEmpty(lastSeen) ? "-" : lastSeen));
        }
        addScanRows(inflater, llScans);
        return view;
    }

    private void addScanRows(LayoutInflater inflater, LinearLayout llScans) {
        ArrayList<String> keys = SearchHelper.getInstance().getKeyArrayList();
        ArrayList<String> values = SearchHelper.getInstance().getValueArrayList();
        llScans.removeAllViews();
        for (int i = 0; i < keys.size() && i < values.size(); i++) {
            View row = inflater.inflate(R.layout.item_report_scan, llScans, false);
            TextView tvName = row.findViewById(R.id.tv_scan_name);
            TextView tvResult = row.findViewById(R.id.tv_scan_result);
            String verdict = stripQuotes(values.get(i));
            tvName.setText(keys.get(i));
            tvResult.setText(verdict);
            tvResult.setTextColor(ContextCompat.getColor(inflater.getContext(), getVerdictColor(verdict)));
            llScans.addView(row);
        }
    }

    /**
     * Verdicts are JSON text, so a string verdict arrives in quotes: "\"clean site\"" shows as
     * clean site.
     */
    static String stripQuotes(String value) {
        if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * The same groups as the report: malicious, malware and phishing are red, suspicious is
     * yellow, clean is green, anything else keeps the plain text colour.
     */
    static int getVerdictColor(String verdict) {
        String v = verdict == null ? "" : verdict.toLowerCase();
        if (v.contains("mali") || v.contains("malw") || v.contains("phi")) return R.color.red_1;
        if (v.contains("sus")) return R.color.yellow_1;
        if (v.contains("clean")) return R.color.green_colour_1;
        return R.color.report_text;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_report_rescan) {
            popCurrentFragment();
            if (GlobalVariables.getInstnace().currentHomeFragment != null) {
                GlobalVariables.getInstnace().currentHomeFragment.onVirusScanClick();
            }
        }
    }
}
