/*
 * Binds the views of the activity_vix_settings layout, rooted in a ConstraintLayout, to typed
 * fields. inflate builds the tree without having the inflater attach it, optionally adds it to the
 * parent, and passes it to bind. bind resolves eleven descendants by id in a fixed order, stops at
 * the first absent one, and otherwise hands all of them to the private constructor. An instance
 * therefore exists only when every field refers to a found view.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.belvetec.ang.R;

public final class ActivityVixSettingsBinding implements ViewBinding {
  /**
   * Holds the root after bind has cast it to ConstraintLayout; getRoot returns it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton vixSettingsCheckUpdate;

  @NonNull
  public final MaterialButton vixSettingsCopyDebug;

  @NonNull
  public final TextView vixSettingsCurrentVersion;

  /**
   * Typed only as View, so a view of any class with this id satisfies bind, and callers get no
   * widget-specific methods through this field.
   */
  @NonNull
  public final View vixSettingsDivider;

  @NonNull
  public final TextView vixSettingsFooter;

  @NonNull
  public final MaterialButton vixSettingsReonboard;

  @NonNull
  public final TextView vixSettingsSectionBody;

  @NonNull
  public final TextView vixSettingsSectionTitle;

  @NonNull
  public final TextView vixSettingsSupportHelper;

  @NonNull
  public final MaterialToolbar vixSettingsToolbar;

  @NonNull
  public final TextView vixSettingsUpdatesTitle;

  /**
   * Reachable only through bind, which has already rejected every null, so the constructor just
   * stores its arguments.
   */
  private ActivityVixSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton vixSettingsCheckUpdate,
      @NonNull MaterialButton vixSettingsCopyDebug,
      @NonNull TextView vixSettingsCurrentVersion, @NonNull View vixSettingsDivider,
      @NonNull TextView vixSettingsFooter, @NonNull MaterialButton vixSettingsReonboard,
      @NonNull TextView vixSettingsSectionBody, @NonNull TextView vixSettingsSectionTitle,
      @NonNull TextView vixSettingsSupportHelper, @NonNull MaterialToolbar vixSettingsToolbar,
      @NonNull TextView vixSettingsUpdatesTitle) {
    this.rootView = rootView;
    this.vixSettingsCheckUpdate = vixSettingsCheckUpdate;
    this.vixSettingsCopyDebug = vixSettingsCopyDebug;
    this.vixSettingsCurrentVersion = vixSettingsCurrentVersion;
    this.vixSettingsDivider = vixSettingsDivider;
    this.vixSettingsFooter = vixSettingsFooter;
    this.vixSettingsReonboard = vixSettingsReonboard;
    this.vixSettingsSectionBody = vixSettingsSectionBody;
    this.vixSettingsSectionTitle = vixSettingsSectionTitle;
    this.vixSettingsSupportHelper = vixSettingsSupportHelper;
    this.vixSettingsToolbar = vixSettingsToolbar;
    this.vixSettingsUpdatesTitle = vixSettingsUpdatesTitle;
  }

  /**
   * Returns the root as ConstraintLayout, narrowing the View type that ViewBinding declares.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVixSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, so the returned root carries no parent-derived
    // LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVixSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is always passed so that the inflater returns the layout root rather than the parent;
    // when attachToParent is true, the root is added by addView below, which needs a non-null
    // parent or throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_vix_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVixSettingsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported in the exception below.
    int id;
    // id is reassigned before each lookup so that, on a break, it names the view that failed.
    // Views already found before it are simply dropped along with the unfinished result.
    missingId: {
      id = R.id.vix_settings_check_update;
      // A found view of the wrong class makes this typed assignment throw ClassCastException; only
      // a null result, meaning no such id in the tree, leads to the break.
      MaterialButton vixSettingsCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (vixSettingsCheckUpdate == null) {
        break missingId;
      }

      id = R.id.vix_settings_copy_debug;
      MaterialButton vixSettingsCopyDebug = ViewBindings.findChildViewById(rootView, id);
      if (vixSettingsCopyDebug == null) {
        break missingId;
      }

      id = R.id.vix_settings_current_version;
      TextView vixSettingsCurrentVersion = ViewBindings.findChildViewById(rootView, id);
      if (vixSettingsCurrentVersion == null) {
        break missingId;
      }

      id = R.id.vix_settings_divider;
      View vixSettingsDivider = ViewBindings.findChildViewById(rootView, id);
      if (vixSettingsDivider == null) {
        break missingId;
      }

      id = R.id.vix_settings_footer;
      TextView vixSettingsFooter = ViewBindings.findChildViewById(rootView, id);
      if (vixSettingsFooter == null) {
        break missingId;
      }

      id = R.id.vix_settings_reonboard;
      MaterialButton vixSettingsReonboard = ViewBindings.findChildViewById(rootView, id);
      if (vixSettingsReonboard == null) {
        break missingId;
      }

      id = R.id.vix_settings_section_body;
      TextView vixSettingsSectionBody = ViewBindings.findChildViewById(rootView, id);
      if (vixSettingsSectionBody == null) {
        break missingId;
      }

      id = R.id.vix_settings_section_title;
      TextView vixSettingsSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (vixSettingsSectionTitle == null) {
        break missingId;
      }

      id = R.id.vix_settings_support_helper;
      TextView vixSettingsSupportHelper = ViewBindings.findChildViewById(rootView, id);
      if (vixSettingsSupportHelper == null) {
        break missingId;
      }

      id = R.id.vix_settings_toolbar;
      MaterialToolbar vixSettingsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (vixSettingsToolbar == null) {
        break missingId;
      }

      id = R.id.vix_settings_updates_title;
      TextView vixSettingsUpdatesTitle = ViewBindings.findChildViewById(rootView, id);
      if (vixSettingsUpdatesTitle == null) {
        break missingId;
      }

      // The ConstraintLayout cast runs only after all eleven lookups succeed, so a wrongly typed
      // root is reported as ClassCastException, not as a missing view.
      return new ActivityVixSettingsBinding((ConstraintLayout) rootView, vixSettingsCheckUpdate,
          vixSettingsCopyDebug, vixSettingsCurrentVersion, vixSettingsDivider, vixSettingsFooter,
          vixSettingsReonboard, vixSettingsSectionBody, vixSettingsSectionTitle,
          vixSettingsSupportHelper, vixSettingsToolbar, vixSettingsUpdatesTitle);
    }
    // getResourceName gives the id's package:type/entry form, making the failing view identifiable
    // from the message alone.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
