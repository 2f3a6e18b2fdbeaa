package com.talretor.securebrowser.fragment;

import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talretor.securebrowser.R;

/**
 * Warning page shown before a dangerous page (safety result) or a page with a bad certificate
 * (SSL error) is loaded. "Proceed" and "back" both close the page and tell the callback; pressing
 * back counts as "back".
 */
public class FragmentWarning extends ParentFragment implements View.OnClickListener {

    public interface WarningCallback {
        void continuePage(boolean proceed);
    }

    private SslError sslError;
    private WarningCallback warningCallback;
    private boolean answered;

    public FragmentWarning() {
    }

    public void setSslError(SslError sslError) {
        this.sslError = sslError;
    }

    public void setWarningCallback(WarningCallback warningCallback) {
        this.warningCallback = warningCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_warning, container, false);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String url = args.getString("BKEY_URL", "");
        boolean isSsl = "warning_type_ssl".equals(args.getString("warning_type"));
        boolean fromNavigation = args.getBoolean("warning_from_navigation", false);

        TextView tvTitle = view.findViewById(R.id.tv_warning_title);
        TextView tvMessage = view.findViewById(R.id.tv_warning_message);
        TextView tvUrl = view.findViewById(R.id.tv_warning_url);
        TextView btnBack = view.findViewById(R.id.btn_warning_back);
        TextView btnProceed = view.findViewById(R.id.btn_warning_proceed);

        tvTitle.setText(isSsl ? R.string.warning_ssl_title : R.string.warning_danger_title);
        tvMessage.setText(isSsl ? getSslMessage(sslError) : getString(R.string.warning_danger_message));
        tvUrl.setText(url);
        tvUrl.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
        // A page reached with back/forward is left by going back again, a newly opened one by
        // going to a safe page.
        btnBack.setText(fromNavigation ? R.string.warning_go_back : R.string.warning_back_to_safety);
        btnBack.setOnClickListener(this);
        btnProceed.setOnClickListener(this);
        return view;
    }

    /**
     * Names the certificate problem. A null error or an unknown code gives the general text.
     */
    private String getSslMessage(SslError error) {
        int code = error == null ? SslError.SSL_INVALID : error.getPrimaryError();
        switch (code) {
            case SslError.SSL_UNTRUSTED:
                return getString(R.string.ssl_untrusted);
            case SslError.SSL_EXPIRED:
                return getString(R.string.ssl_expired);
            case SslError.SSL_IDMISMATCH:
                return getString(R.string.ssl_idmismatch);
            case SslError.SSL_NOTYETVALID:
                return getString(R.string.ssl_notyetvalid);
            case SslError.SSL_DATE_INVALID:
                return getString(R.string.ssl_date_invalid);
            default:
                return getString(R.string.ssl_invalid);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_warning_proceed:
                answer(true);
                break;
            case R.id.btn_warning_back:
                answer(false);
                break;
        }
    }

    /**
     * The callback is told once: the page is popped first so the tab underneath can load.
     */
    private void answer(boolean proceed) {
        if (answered) return;
        answered = true;
        popCurrentFragment();
        if (warningCallback != null) {
            warningCallback.continuePage(proceed);
        }
    }

    public void onClickBack() {
        answer(false);
    }
}
