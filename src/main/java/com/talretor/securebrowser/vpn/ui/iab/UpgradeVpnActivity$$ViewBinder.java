/*
 * Fills the activity's nine view fields from its inflated layout and empties them again, as the
 * ButterKnife binder for UpgradeVpnActivity. bind looks up each required view by resource id in
 * the given source, casts it to the field's type and assigns it. unbind sets the same fields back
 * to null. The layout must be set before binding so that every id resolves, and the fields are
 * only usable between bind and unbind.
 */
package com.talretor.securebrowser.vpn.ui.iab;

import android.view.View;

import butterknife.ButterKnife;

import com.talretor.securebrowser.R;

public class UpgradeVpnActivity$$ViewBinder<T extends UpgradeVpnActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * The source is what ButterKnife.bind received; UpgradeVpnActivity binds itself right after
   * setContentView.
   */
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup; each found view is cast and stored before the next
    // lookup replaces it.
    View view;
    // findRequiredView throws with the quoted field description if the id is absent from source,
    // so binding stops at the first id the layout lacks.
    view = finder.findRequiredView(source, R.id.tv_pro_title, "field 'tvTitle'");
    target.tvTitle = finder.castView(view, R.id.tv_pro_title, "field 'tvTitle'");
    view = finder.findRequiredView(source, R.id.ll_monthly, "field 'll_monthly'");
    target.ll_monthly = finder.castView(view, R.id.ll_monthly, "field 'll_monthly'");
    view = finder.findRequiredView(source, R.id.tv_click_here_if_have_promotional_code, "field 'tv_click_here_if_have_promotional_code'");
    target.tv_click_here_if_have_promotional_code = finder.castView(view, R.id.tv_click_here_if_have_promotional_code, "field 'tv_click_here_if_have_promotional_code'");
    view = finder.findRequiredView(source, R.id.tv_seven_day_back_guarantee, "field 'tv_seven_day_back_guarantee'");
    target.tv_seven_day_back_guarantee = finder.castView(view, R.id.tv_seven_day_back_guarantee, "field 'tv_seven_day_back_guarantee'");
    // lottiegreatprice is filled from the txtgreatprice id, so the view with that id must be
    // castable to LottieAnimationView.
    view = finder.findRequiredView(source, R.id.txtgreatprice, "field 'lottiegreatprice'");
    target.lottiegreatprice = finder.castView(view, R.id.txtgreatprice, "field 'lottiegreatprice'");
    view = finder.findRequiredView(source, R.id.tv_seven_day_back_guarantee_2, "field 'tv_seven_day_back_guarantee_2'");
    target.tv_seven_day_back_guarantee_2 = finder.castView(view, R.id.tv_seven_day_back_guarantee_2, "field 'tv_seven_day_back_guarantee_2'");
    view = finder.findRequiredView(source, R.id.ll_annually, "field 'll_annually'");
    target.ll_annually = finder.castView(view, R.id.ll_annually, "field 'll_annually'");
    view = finder.findRequiredView(source, R.id.tv_restore, "field 'tv_restore'");
    target.tv_restore = finder.castView(view, R.id.tv_restore, "field 'tv_restore'");
    view = finder.findRequiredView(source, R.id.vg_loader, "field 'vg_loader'");
    target.vg_loader = finder.castView(view, R.id.vg_loader, "field 'vg_loader'");
  }

  @Override
  public void unbind(T target) {
    // After unbind the fields read as null; the loader helpers in the activity check vg_loader
    // before using it.
    target.tvTitle = null;
    target.ll_monthly = null;
    target.tv_click_here_if_have_promotional_code = null;
    target.tv_seven_day_back_guarantee = null;
    target.lottiegreatprice = null;
    target.tv_seven_day_back_guarantee_2 = null;
    target.ll_annually = null;
    target.tv_restore = null;
    target.vg_loader = null;
  }
}
