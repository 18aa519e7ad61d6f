/*
 * Binds the activity_windows_transfer_send layout, whose FrameLayout root contains a button, three
 * text views and a progress bar. inflate produces the view tree and passes it to bind. bind can
 * also wrap a tree created elsewhere, and it finds each child once so callers read fields rather
 * than searching the tree again.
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

public final class ActivityWindowsTransferSendBinding implements ViewBinding {
  /**
   * Returned by getRoot; typed as FrameLayout because bind casts the passed view to that type.
   */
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

  private ActivityWindowsTransferSendBinding(@NonNull FrameLayout rootView,
      @NonNull Button btnAjouter, @NonNull TextView lblErreur, @NonNull TextView lblStatut,
      @NonNull ProgressBar progressBar, @NonNull TextView textView8) {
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
  public static ActivityWindowsTransferSendBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWindowsTransferSendBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given to the inflater only for layout params; the view joins parent through
    // addView, so attachToParent true with a null parent throws.
    View root = inflater.inflate(R.layout.activity_windows_transfer_send, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWindowsTransferSendBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Before each search id takes the next view's id, so the break leaves id pointing at the
      // first absent child: a tree lacking only textView8 passes four checks and the message names
      // textView8.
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

      return new ActivityWindowsTransferSendBinding((FrameLayout) rootView, btnAjouter, lblErreur,
          lblStatut, progressBar, textView8);
    }
    // Converts the id to its package:id/name string so the exception shows which view was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
