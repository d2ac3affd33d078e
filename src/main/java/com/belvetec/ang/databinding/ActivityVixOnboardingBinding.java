/*
 * Gives typed access to the views of the activity_vix_onboarding layout, whose root is a
 * NestedScrollView. inflate creates the tree and hands it to bind. bind looks up twelve descendant
 * views by id, takes the root itself as the scroll view, and then calls the private constructor,
 * so every field of a returned instance is non-null. The root ends up stored twice: as the private
 * rootView behind getRoot and as the public vixOnboardingScroll.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belvetec.ang.R;

public final class ActivityVixOnboardingBinding implements ViewBinding {
  /**
   * Same object as vixOnboardingScroll; getRoot returns it from here.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton vixCheckUpdate;

  @NonNull
  public final MaterialButton vixContinue;

  @NonNull
  public final TextView vixHelp;

  @NonNull
  public final TextView vixInputLabel;

  @NonNull
  public final TextInputLayout vixInputLayout;

  @NonNull
  public final TextInputEditText vixInputUrl;

  @NonNull
  public final ImageView vixMascot;

  @NonNull
  public final LinearLayout vixOnboardingRoot;

  /**
   * Not found by an id lookup: bind fills it with the root view cast to NestedScrollView.
   */
  @NonNull
  public final NestedScrollView vixOnboardingScroll;

  @NonNull
  public final MaterialButton vixOpenBot;

  @NonNull
  public final MaterialButton vixPaste;

  @NonNull
  public final TextView vixTagline;

  @NonNull
  public final TextView vixTitle;

  /**
   * Called only from bind once every lookup has passed; it stores its arguments without checks.
   */
  private ActivityVixOnboardingBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton vixCheckUpdate, @NonNull MaterialButton vixContinue,
      @NonNull TextView vixHelp, @NonNull TextView vixInputLabel,
      @NonNull TextInputLayout vixInputLayout, @NonNull TextInputEditText vixInputUrl,
      @NonNull ImageView vixMascot, @NonNull LinearLayout vixOnboardingRoot,
      @NonNull NestedScrollView vixOnboardingScroll, @NonNull MaterialButton vixOpenBot,
      @NonNull MaterialButton vixPaste, @NonNull TextView vixTagline, @NonNull TextView vixTitle) {
    this.rootView = rootView;
    this.vixCheckUpdate = vixCheckUpdate;
    this.vixContinue = vixContinue;
    this.vixHelp = vixHelp;
    this.vixInputLabel = vixInputLabel;
    this.vixInputLayout = vixInputLayout;
    this.vixInputUrl = vixInputUrl;
    this.vixMascot = vixMascot;
    this.vixOnboardingRoot = vixOnboardingRoot;
    this.vixOnboardingScroll = vixOnboardingScroll;
    this.vixOpenBot = vixOpenBot;
    this.vixPaste = vixPaste;
    this.vixTagline = vixTagline;
    this.vixTitle = vixTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Leaves the root unattached, for callers that will place the returned view themselves.
   */
  @NonNull
  public static ActivityVixOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVixOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only shapes the root's LayoutParams; passing false keeps the return
    // value equal to the layout root that bind expects, and attachment happens through addView
    // below.
    View root = inflater.inflate(R.layout.activity_vix_onboarding, parent, false);
    // Asking to attach with a null parent throws NullPointerException at addView, before any view
    // is bound.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVixOnboardingBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported in the exception below.
    int id;
    missingId: {
      id = R.id.vix_check_update;
      MaterialButton vixCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (vixCheckUpdate == null) {
        break missingId;
      }

      id = R.id.vix_continue;
      MaterialButton vixContinue = ViewBindings.findChildViewById(rootView, id);
      if (vixContinue == null) {
        break missingId;
      }

      id = R.id.vix_help;
      TextView vixHelp = ViewBindings.findChildViewById(rootView, id);
      if (vixHelp == null) {
        break missingId;
      }

      id = R.id.vix_input_label;
      TextView vixInputLabel = ViewBindings.findChildViewById(rootView, id);
      if (vixInputLabel == null) {
        break missingId;
      }

      id = R.id.vix_input_layout;
      TextInputLayout vixInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (vixInputLayout == null) {
        break missingId;
      }

      id = R.id.vix_input_url;
      TextInputEditText vixInputUrl = ViewBindings.findChildViewById(rootView, id);
      if (vixInputUrl == null) {
        break missingId;
      }

      id = R.id.vix_mascot;
      ImageView vixMascot = ViewBindings.findChildViewById(rootView, id);
      if (vixMascot == null) {
        break missingId;
      }

      id = R.id.vix_onboarding_root;
      LinearLayout vixOnboardingRoot = ViewBindings.findChildViewById(rootView, id);
      if (vixOnboardingRoot == null) {
        break missingId;
      }

      // The scroll view is the root itself, so it is taken by cast instead of by lookup. If the
      // root is some other type, this throws ClassCastException here, before vix_open_bot and the
      // lookups after it are checked.
      NestedScrollView vixOnboardingScroll = (NestedScrollView) rootView;

      id = R.id.vix_open_bot;
      MaterialButton vixOpenBot = ViewBindings.findChildViewById(rootView, id);
      if (vixOpenBot == null) {
        break missingId;
      }

      id = R.id.vix_paste;
      MaterialButton vixPaste = ViewBindings.findChildViewById(rootView, id);
      if (vixPaste == null) {
        break missingId;
      }

      id = R.id.vix_tagline;
      TextView vixTagline = ViewBindings.findChildViewById(rootView, id);
      if (vixTagline == null) {
        break missingId;
      }

      id = R.id.vix_title;
      TextView vixTitle = ViewBindings.findChildViewById(rootView, id);
      if (vixTitle == null) {
        break missingId;
      }

      // Casting the same root again cannot fail at this point, since the cast above has already
      // succeeded.
      return new ActivityVixOnboardingBinding((NestedScrollView) rootView, vixCheckUpdate,
          vixContinue, vixHelp, vixInputLabel, vixInputLayout, vixInputUrl, vixMascot,
          vixOnboardingRoot, vixOnboardingScroll, vixOpenBot, vixPaste, vixTagline, vixTitle);
    }
    // Example: if vix_paste is the first view that cannot be found, id still holds R.id.vix_paste,
    // and the message carries that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
