/*
 * Holds typed references for the activity_wifi_message layout: a FrameLayout root with one button,
 * three text views and a progress bar. Either inflate overload creates the tree and hands it to
 * bind. bind looks up the five children in a fixed order and throws at the first one that is
 * missing.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

public final class ActivityWifiMessageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnAjouter;

  @NonNull
  public final TextView lblErreur;

  @NonNull
  public final TextView lblStatut;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView textView8;

  private ActivityWifiMessageBinding(@NonNull FrameLayout rootView, @NonNull Button btnAjouter,
      @NonNull TextView lblErreur, @NonNull TextView lblStatut, @NonNull ProgressBar progressBar,
      @NonNull TextView textView8) {
    this.rootView = rootView;
    this.btnAjouter = btnAjouter;
    this.lblErreur = lblErreur;
    this.lblStatut = lblStatut;
    this.progressBar = progressBar;
    this.textView8 = textView8;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWifiMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach, so the root gets no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWifiMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root fitting layout params; the attach
    // is done separately below and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_wifi_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWifiMessageBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run in field order, and id is updated before each one so a break reports the right
      // view. For example, with btnAjouter and lblErreur present but lblStatut missing, the
      // message names lblStatut, and progressBar and textView8 are skipped.
      id = R.id.btnAjouter;
      Button btnAjouter = ViewBindings.findChildViewById(rootView, id);
      if (btnAjouter == null) {
        break missingId;
      }

      id = R.id.lblErreur;
      TextView lblErreur = ViewBindings.findChildViewById(rootView, id);
      if (lblErreur == null) {
        break missingId;
      }

      id = R.id.lblStatut;
      TextView lblStatut = ViewBindings.findChildViewById(rootView, id);
      if (lblStatut == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.textView8;
      TextView textView8 = ViewBindings.findChildViewById(rootView, id);
      if (textView8 == null) {
        break missingId;
      }

      // Requires a FrameLayout at the layout root, else the cast throws ClassCastException.
      return new ActivityWifiMessageBinding((FrameLayout) rootView, btnAjouter, lblErreur, lblStatut,
          progressBar, textView8);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
