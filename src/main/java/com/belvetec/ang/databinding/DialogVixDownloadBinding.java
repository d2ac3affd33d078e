/*
 * Wraps the four views of the dialog_vix_download layout in typed fields, with a LinearLayout as
 * the root. inflate creates the tree and feeds it to bind, which looks up each view by id. bind
 * either returns a fully populated instance through the private constructor or throws an exception
 * naming the first missing id.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belvetec.ang.R;

public final class DialogVixDownloadBinding implements ViewBinding {
  /**
   * The root, cast to LinearLayout in bind and returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView vixDownloadHint;

  @NonNull
  public final LinearProgressIndicator vixDownloadProgressBar;

  @NonNull
  public final TextView vixDownloadProgressText;

  @NonNull
  public final TextView vixDownloadTitle;

  /**
   * Only bind calls this, after all four lookups have succeeded, so every stored field is
   * non-null.
   */
  private DialogVixDownloadBinding(@NonNull LinearLayout rootView,
      @NonNull TextView vixDownloadHint,
      @NonNull LinearProgressIndicator vixDownloadProgressBar,
      @NonNull TextView vixDownloadProgressText, @NonNull TextView vixDownloadTitle) {
    this.rootView = rootView;
    this.vixDownloadHint = vixDownloadHint;
    this.vixDownloadProgressBar = vixDownloadProgressBar;
    this.vixDownloadProgressText = vixDownloadProgressText;
    this.vixDownloadTitle = vixDownloadTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVixDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVixDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so it returns the layout root itself; a non-null
    // parent only supplies LayoutParams.
    View root = inflater.inflate(R.layout.dialog_vix_download, parent, false);
    // attachToParent true with a null parent throws NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVixDownloadBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported in the exception below.
    int id;
    // Lookups go hint, progress bar, progress text, title. If the layout lacked
    // vix_download_progress_text, the first two would succeed, the third would break out, and the
    // exception would name vix_download_progress_text while never checking the title.
    missingId: {
      id = R.id.vix_download_hint;
      TextView vixDownloadHint = ViewBindings.findChildViewById(rootView, id);
      if (vixDownloadHint == null) {
        break missingId;
      }

      id = R.id.vix_download_progress_bar;
      LinearProgressIndicator vixDownloadProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (vixDownloadProgressBar == null) {
        break missingId;
      }

      id = R.id.vix_download_progress_text;
      TextView vixDownloadProgressText = ViewBindings.findChildViewById(rootView, id);
      if (vixDownloadProgressText == null) {
        break missingId;
      }

      id = R.id.vix_download_title;
      TextView vixDownloadTitle = ViewBindings.findChildViewById(rootView, id);
      if (vixDownloadTitle == null) {
        break missingId;
      }

      // The LinearLayout cast runs last, so a root of another type throws ClassCastException only
      // after every child was found.
      return new DialogVixDownloadBinding((LinearLayout) rootView, vixDownloadHint,
          vixDownloadProgressBar, vixDownloadProgressText, vixDownloadTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
