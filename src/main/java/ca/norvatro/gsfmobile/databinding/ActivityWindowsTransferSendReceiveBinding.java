/*
 * Binds the activity_windows_transfer_send_receive layout: a LinearLayout root holding a
 * MaterialButton, two text views, a ListView and a progress bar. Both inflate overloads create the
 * tree and call bind. bind resolves the five children in a fixed order and throws a
 * NullPointerException naming the first one it cannot find, so a returned binding has every field
 * set.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;

public final class ActivityWindowsTransferSendReceiveBinding implements ViewBinding {
  /**
   * bind casts the passed view to LinearLayout, so this layout's root must be of that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAjouter;

  @NonNull
  public final TextView lblErreur;

  @NonNull
  public final TextView lblFiles;

  @NonNull
  public final ListView lstFilesSentReceived;

  @NonNull
  public final ProgressBar progressBar;

  private ActivityWindowsTransferSendReceiveBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAjouter, @NonNull TextView lblErreur, @NonNull TextView lblFiles,
      @NonNull ListView lstFilesSentReceived, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.btnAjouter = btnAjouter;
    this.lblErreur = lblErreur;
    this.lblFiles = lblFiles;
    this.lstFilesSentReceived = lstFilesSentReceived;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWindowsTransferSendReceiveBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and no attach; the caller decides where the root
    // goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWindowsTransferSendReceiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Using parent only for layout params and then calling addView separately keeps one path for
    // both cases; parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_windows_transfer_send_receive, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWindowsTransferSendReceiveBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // id is assigned ahead of each lookup so it names the failing view after a break. For
      // example, if lblFiles is absent, the message names lblFiles and neither the ListView nor
      // the progress bar is looked up.
      id = R.id.btnAjouter;
      MaterialButton btnAjouter = ViewBindings.findChildViewById(rootView, id);
      if (btnAjouter == null) {
        break missingId;
      }

      id = R.id.lblErreur;
      TextView lblErreur = ViewBindings.findChildViewById(rootView, id);
      if (lblErreur == null) {
        break missingId;
      }

      id = R.id.lblFiles;
      TextView lblFiles = ViewBindings.findChildViewById(rootView, id);
      if (lblFiles == null) {
        break missingId;
      }

      id = R.id.lstFilesSentReceived;
      ListView lstFilesSentReceived = ViewBindings.findChildViewById(rootView, id);
      if (lstFilesSentReceived == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      return new ActivityWindowsTransferSendReceiveBinding((LinearLayout) rootView, btnAjouter,
          lblErreur, lblFiles, lstFilesSentReceived, progressBar);
    }
    // getResourceName expands the numeric id into its readable package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
