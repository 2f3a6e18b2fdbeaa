package com.talretor.securebrowser.vpn.ui.main;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.talretor.securebrowser.R;

public class VpnHomeFragment$$ViewBinder<T extends VpnHomeFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    DebouncingOnClickListener connect = new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonConnectClick();
      }
    };
    DebouncingOnClickListener location = new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLocationTitleClick();
      }
    };
    finder.findRequiredView(source, R.id.imgVpnStatus_2, "method 'onButtonConnectClick'").setOnClickListener(connect);
    finder.findRequiredView(source, R.id.iv_vpn_btn_holder, "method 'onButtonConnectClick'").setOnClickListener(connect);
    finder.findRequiredView(source, R.id.rl_lottie, "method 'onButtonConnectClick'").setOnClickListener(connect);
    finder.findRequiredView(source, R.id.txtVpnLocationDescriptionValue, "method 'onLocationTitleClick'").setOnClickListener(location);
    finder.findRequiredView(source, R.id.iv_flag, "method 'onLocationTitleClick'").setOnClickListener(location);
    finder.findRequiredView(source, R.id.iv_arrow_down, "method 'onLocationTitleClick'").setOnClickListener(location);
    finder.findRequiredView(source, R.id.buttonUpgradeVpn, "method 'onClickUpgrade'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickUpgrade();
      }
    });
    finder.findRequiredView(source, R.id.tv_start_trial, "method 'onClickTrial'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTrial();
      }
    });
    finder.findRequiredView(source, R.id.buttonLogin_or_register, "method 'onButtonLoginOrRegister'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonLoginOrRegister();
      }
    });
  }

  @Override
  public void unbind(T target) {
  }
}
