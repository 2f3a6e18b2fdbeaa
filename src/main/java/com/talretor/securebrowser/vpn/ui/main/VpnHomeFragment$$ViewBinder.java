/*
 * Wires up click handling for the VPN home screen. bind looks up each required view in the source
 * and attaches a debouncing listener that calls a method on the target fragment. Three views share
 * one connect listener and three share one location listener, so a tap on any of them reaches the
 * same fragment method. Upgrade, trial and login each get their own listener.
 */
package com.talretor.securebrowser.vpn.ui.main;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.talretor.securebrowser.R;

public class VpnHomeFragment$$ViewBinder<T extends VpnHomeFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // One listener instance is reused for all three connect views, and its debouncing base drops
    // rapid repeat clicks, so a quick double tap calls onButtonConnectClick once.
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
    // findRequiredView fails when the id is absent from the layout; the string names the bound
    // method for that error message.
    view = finder.findRequiredView(source, R.id.imgVpnStatus_2, "method 'onButtonConnectClick'");
    view.setOnClickListener(connect);
    view = finder.findRequiredView(source, R.id.iv_vpn_btn_holder, "method 'onButtonConnectClick'");
    view.setOnClickListener(connect);
    view = finder.findRequiredView(source, R.id.rl_lottie, "method 'onButtonConnectClick'");
    view.setOnClickListener(connect);
    view = finder.findRequiredView(source, R.id.txtVpnLocationDescriptionValue, "method 'onLocationTitleClick'");
    view.setOnClickListener(location);
    view = finder.findRequiredView(source, R.id.iv_flag, "method 'onLocationTitleClick'");
    view.setOnClickListener(location);
    view = finder.findRequiredView(source, R.id.iv_arrow_down, "method 'onLocationTitleClick'");
    view.setOnClickListener(location);
    view = finder.findRequiredView(source, R.id.buttonUpgradeVpn, "method 'onClickUpgrade'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickUpgrade();
      }
    });
    view = finder.findRequiredView(source, R.id.tv_start_trial, "method 'onClickTrial'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTrial();
      }
    });
    view = finder.findRequiredView(source, R.id.buttonLogin_or_register, "method 'onButtonLoginOrRegister'");
    view.setOnClickListener(new DebouncingOnClickListener() {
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
