/*
 * Keeps typed references to the views of the activity_android_transfer_send layout. Both inflate
 * overloads build the layout and pass the root to bind, which looks up six child views by id in a
 * fixed order and passes them to the private constructor. A binding exists only if every lookup
 * succeeds and the root is a FrameLayout; otherwise bind throws, and no partial binding is
 * returned.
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

public final class ActivityAndroidTransferSendBinding implements ViewBinding {
  /**
   * Root of the layout, exposed through getRoot as a FrameLayout.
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

  @NonNull
  public final TextView txtWarning;

  /**
   * Only bind calls this constructor, after confirming that each argument is non-null.
   */
  private ActivityAndroidTransferSendBinding(@NonNull FrameLayout rootView,
      @NonNull Button btnAjouter, @NonNull TextView lblErreur, @NonNull TextView lblStatut,
      @NonNull ProgressBar progressBar, @NonNull TextView textView8,
      @NonNull TextView txtWarning) {
    this.rootView = rootView;
    this.btnAjouter = btnAjouter;
    this.lblErreur = lblErreur;
    this.lblStatut = lblStatut;
    this.progressBar = progressBar;
    this.textView8 = textView8;
    this.txtWarning = txtWarning;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAndroidTransferSendBinding inflate(@NonNull LayoutInflater inflater) {
    // This shortcut passes a null parent and no attachment, so the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAndroidTransferSendBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is false so that attaching is done by hand below, only when asked; a true
    // attachToParent with a null parent makes addView throw.
    View root = inflater.inflate(R.layout.activity_android_transfer_send, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAndroidTransferSendBinding bind(@NonNull View rootView) {
    // Looks up each required view; leaves the block with the id of the first missing one.
    int id;
    missingId: {
      id = R.id.btnAjouter;
      // A view under this id of a type other than Button makes this assignment throw
      // ClassCastException instead of reporting it as missing.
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

      id = R.id.txtWarning;
      TextView txtWarning = ViewBindings.findChildViewById(rootView, id);
      if (txtWarning == null) {
        break missingId;
      }

      // The root is cast to FrameLayout here, so a layout with a different root type fails only
      // after all six lookups succeed.
      return new ActivityAndroidTransferSendBinding((FrameLayout) rootView, btnAjouter, lblErreur,
          lblStatut, progressBar, textView8, txtWarning);
    }
    // Because id is updated before each lookup, it names the view that broke out. If only
    // txtWarning is absent, the message names txtWarning.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
