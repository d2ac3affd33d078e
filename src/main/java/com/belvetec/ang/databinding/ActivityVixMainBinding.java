/*
 * Holds typed references to the views of the activity_vix_main layout so callers need not look
 * each one up by id. A caller either inflates the layout through inflate, which leads into bind,
 * or passes an existing view tree straight to bind. bind resolves fifteen descendant views by id
 * and stops at the first one that is absent; only when all are found does it run the private
 * constructor. Because the constructor is private and bind checks every lookup, each public field
 * of a returned instance refers to a real view, and the root must be a CoordinatorLayout.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.belvetec.ang.R;

public final class ActivityVixMainBinding implements ViewBinding {
  /**
   * Top of the inflated tree, kept private and exposed through getRoot; bind casts it to
   * CoordinatorLayout before it is stored here.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout vixAppbar;

  @NonNull
  public final MaterialButton vixConnect;

  /**
   * Typed only as View, so bind accepts any kind of view carrying this id, while the narrower
   * fields fail with ClassCastException if their id belongs to a different widget type.
   */
  @NonNull
  public final View vixConnectGlow;

  @NonNull
  public final TextView vixFooter;

  @NonNull
  public final LinearLayout vixHelpFooter;

  @NonNull
  public final LinearLayout vixLiveGroup;

  @NonNull
  public final MaterialButton vixMainCheckUpdateBtn;

  @NonNull
  public final MaterialButton vixMainSupportBtn;

  @NonNull
  public final TextView vixStatus;

  @NonNull
  public final LinearLayout vixStatusGroup;

  @NonNull
  public final TextView vixStatusSub;

  @NonNull
  public final TextView vixTimer;

  @NonNull
  public final MaterialToolbar vixToolbar;

  @NonNull
  public final TextView vixTrafficRate;

  @NonNull
  public final TextView vixTrafficSession;

  /**
   * Reached only from bind after every lookup has succeeded, so no argument arrives null; it
   * stores them without checks of its own.
   */
  private ActivityVixMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout vixAppbar, @NonNull MaterialButton vixConnect,
      @NonNull View vixConnectGlow, @NonNull TextView vixFooter,
      @NonNull LinearLayout vixHelpFooter, @NonNull LinearLayout vixLiveGroup,
      @NonNull MaterialButton vixMainCheckUpdateBtn, @NonNull MaterialButton vixMainSupportBtn,
      @NonNull TextView vixStatus, @NonNull LinearLayout vixStatusGroup,
      @NonNull TextView vixStatusSub, @NonNull TextView vixTimer, @NonNull MaterialToolbar vixToolbar,
      @NonNull TextView vixTrafficRate, @NonNull TextView vixTrafficSession) {
    this.rootView = rootView;
    this.vixAppbar = vixAppbar;
    this.vixConnect = vixConnect;
    this.vixConnectGlow = vixConnectGlow;
    this.vixFooter = vixFooter;
    this.vixHelpFooter = vixHelpFooter;
    this.vixLiveGroup = vixLiveGroup;
    this.vixMainCheckUpdateBtn = vixMainCheckUpdateBtn;
    this.vixMainSupportBtn = vixMainSupportBtn;
    this.vixStatus = vixStatus;
    this.vixStatusGroup = vixStatusGroup;
    this.vixStatusSub = vixStatusSub;
    this.vixTimer = vixTimer;
    this.vixToolbar = vixToolbar;
    this.vixTrafficRate = vixTrafficRate;
    this.vixTrafficSession = vixTrafficSession;
  }

  /**
   * Narrows the View return type of ViewBinding to CoordinatorLayout, so callers get the concrete
   * root without a cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVixMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, nothing is attached and the inflater has no parent from which to build
    // LayoutParams for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVixMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed on as false even when the caller asks for attachment, because an
    // attaching inflate returns the parent instead of the layout root that bind needs; the parent,
    // if given, only supplies LayoutParams, and attachment is done by hand below.
    View root = inflater.inflate(R.layout.activity_vix_main, parent, false);
    // Asking to attach requires a non-null parent: with parent null and attachToParent true,
    // addView throws NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVixMainBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported in the exception below.
    int id;
    // Lookups run in a fixed order and id is overwritten before each one, so after a break it
    // names the first absent view. For example, if both vix_status and vix_timer were missing,
    // only vix_status would be reported.
    missingId: {
      id = R.id.vix_appbar;
      AppBarLayout vixAppbar = ViewBindings.findChildViewById(rootView, id);
      if (vixAppbar == null) {
        break missingId;
      }

      id = R.id.vix_connect;
      MaterialButton vixConnect = ViewBindings.findChildViewById(rootView, id);
      if (vixConnect == null) {
        break missingId;
      }

      id = R.id.vix_connect_glow;
      View vixConnectGlow = ViewBindings.findChildViewById(rootView, id);
      if (vixConnectGlow == null) {
        break missingId;
      }

      id = R.id.vix_footer;
      TextView vixFooter = ViewBindings.findChildViewById(rootView, id);
      if (vixFooter == null) {
        break missingId;
      }

      id = R.id.vix_help_footer;
      LinearLayout vixHelpFooter = ViewBindings.findChildViewById(rootView, id);
      if (vixHelpFooter == null) {
        break missingId;
      }

      id = R.id.vix_live_group;
      LinearLayout vixLiveGroup = ViewBindings.findChildViewById(rootView, id);
      if (vixLiveGroup == null) {
        break missingId;
      }

      id = R.id.vix_main_check_update_btn;
      MaterialButton vixMainCheckUpdateBtn = ViewBindings.findChildViewById(rootView, id);
      if (vixMainCheckUpdateBtn == null) {
        break missingId;
      }

      id = R.id.vix_main_support_btn;
      MaterialButton vixMainSupportBtn = ViewBindings.findChildViewById(rootView, id);
      if (vixMainSupportBtn == null) {
        break missingId;
      }

      id = R.id.vix_status;
      TextView vixStatus = ViewBindings.findChildViewById(rootView, id);
      if (vixStatus == null) {
        break missingId;
      }

      id = R.id.vix_status_group;
      LinearLayout vixStatusGroup = ViewBindings.findChildViewById(rootView, id);
      if (vixStatusGroup == null) {
        break missingId;
      }

      id = R.id.vix_status_sub;
      TextView vixStatusSub = ViewBindings.findChildViewById(rootView, id);
      if (vixStatusSub == null) {
        break missingId;
      }

      id = R.id.vix_timer;
      TextView vixTimer = ViewBindings.findChildViewById(rootView, id);
      if (vixTimer == null) {
        break missingId;
      }

      id = R.id.vix_toolbar;
      MaterialToolbar vixToolbar = ViewBindings.findChildViewById(rootView, id);
      if (vixToolbar == null) {
        break missingId;
      }

      id = R.id.vix_traffic_rate;
      TextView vixTrafficRate = ViewBindings.findChildViewById(rootView, id);
      if (vixTrafficRate == null) {
        break missingId;
      }

      id = R.id.vix_traffic_session;
      TextView vixTrafficSession = ViewBindings.findChildViewById(rootView, id);
      if (vixTrafficSession == null) {
        break missingId;
      }

      // The root cast comes after all lookups, so a tree whose children all exist but whose root
      // is not a CoordinatorLayout fails with ClassCastException rather than with the missing-view
      // exception.
      return new ActivityVixMainBinding((CoordinatorLayout) rootView, vixAppbar, vixConnect,
          vixConnectGlow, vixFooter, vixHelpFooter, vixLiveGroup, vixMainCheckUpdateBtn,
          vixMainSupportBtn, vixStatus, vixStatusGroup, vixStatusSub, vixTimer, vixToolbar,
          vixTrafficRate, vixTrafficSession);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message
    // carries a readable resource name instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here means callers never receive a partly bound instance with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
