/*
 * Keeps typed references to the views of the activity_android_transfer_receive layout, so callers
 * reach them without repeated id lookups. Both inflate overloads build the layout and pass its
 * root to bind, which finds each child by id in a fixed order and hands them all to the private
 * constructor. bind can also be called on a root inflated elsewhere. It is all-or-nothing: it
 * returns a binding only when all seven child views exist and the root is a FrameLayout, and
 * otherwise it throws.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

public final class ActivityAndroidTransferReceiveBinding implements ViewBinding {
  /**
   * Root of the layout, returned by getRoot; it is typed FrameLayout because bind casts the root
   * to that class.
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
  public final ListView lstFilesReceived;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView textView22;

  @NonNull
  public final TextView textView8;

  /**
   * The constructor is private, so bind is the only way to get an instance, and every field has
   * passed a null check there.
   */
  private ActivityAndroidTransferReceiveBinding(@NonNull FrameLayout rootView,
      @NonNull Button btnAjouter, @NonNull TextView lblErreur, @NonNull TextView lblStatut,
      @NonNull ListView lstFilesReceived, @NonNull ProgressBar progressBar,
      @NonNull TextView textView22, @NonNull TextView textView8) {
    this.rootView = rootView;
    this.btnAjouter = btnAjouter;
    this.lblErreur = lblErreur;
    this.lblStatut = lblStatut;
    this.lstFilesReceived = lstFilesReceived;
    this.progressBar = progressBar;
    this.textView22 = textView22;
    this.textView8 = textView8;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAndroidTransferReceiveBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAndroidTransferReceiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build the root's layout parameters, and attaching happens just
    // below, so bind receives the same root either way. When attachToParent is true, parent must
    // be non-null, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_android_transfer_receive, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAndroidTransferReceiveBinding bind(@NonNull View rootView) {
    // Looks up each required view; leaves the block with the id of the first missing one.
    int id;
    missingId: {
      id = R.id.btnAjouter;
      // If the view found under this id is not a Button, the assignment throws ClassCastException
      // rather than breaking out.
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

      id = R.id.lstFilesReceived;
      ListView lstFilesReceived = ViewBindings.findChildViewById(rootView, id);
      if (lstFilesReceived == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.textView22;
      TextView textView22 = ViewBindings.findChildViewById(rootView, id);
      if (textView22 == null) {
        break missingId;
      }

      id = R.id.textView8;
      TextView textView8 = ViewBindings.findChildViewById(rootView, id);
      if (textView8 == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the layout root is not a FrameLayout, even if
      // every child was found.
      return new ActivityAndroidTransferReceiveBinding((FrameLayout) rootView, btnAjouter,
          lblErreur, lblStatut, lstFilesReceived, progressBar, textView22, textView8);
    }
    // This is reached only through a break, so id holds the first id not found. For example, with
    // btnAjouter present and lblErreur absent, the message ends with the lblErreur resource name
    // in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
