package com.talretor.securebrowser.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talretor.securebrowser.R;
import com.talretor.securebrowser.helpers.ToastHelper;
import com.talretor.securebrowser.vpn.ui.main.MenuDrawerFragment;

/**
 * Screen form of the redeem dialog: the user enters (or confirms the prefilled, extra
 * "redeemcode") promotion code, which is redeemed as in MenuDrawerFragment: checked by the server,
 * given as a promo subscription, and the licence is fetched again.
 */
public class RedeemActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.menu_redeem_offer);
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        final EditText code = findViewById(R.id.et_redeem_code);
        if (savedInstanceState == null && !TextUtils.isEmpty(getIntent().getStringExtra("redeemcode"))) {
            code.setText(getIntent().getStringExtra("redeemcode"));
        }
        findViewById(R.id.btn_redeem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String entered = code.getText().toString().trim();
                if (TextUtils.isEmpty(entered)) {
                    ToastHelper.showToast(RedeemActivity.this, getString(R.string.redeem_code_empty), Toast.LENGTH_SHORT);
                } else {
                    MenuDrawerFragment.redeem(RedeemActivity.this, entered);
                }
            }
        });
    }
}
