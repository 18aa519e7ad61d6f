/*
 * Gives typed access to the activity_send_data layout: a send button, a list and a progress
 * indicator. inflate builds the tree and hands the root to bind. bind finds the three children by
 * id in that order and returns a binding holding them with the root. If one is absent, it throws a
 * NullPointerException naming the first absent id.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class ActivitySendDataBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnSendFile;

  @NonNull
  public final ListView lstSent;

  @NonNull
  public final LinearProgressIndicator progressBarSend;

  private ActivitySendDataBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnSendFile, @NonNull ListView lstSent,
      @NonNull LinearProgressIndicator progressBarSend) {
    this.rootView = rootView;
    this.btnSendFile = btnSendFile;
    this.lstSent = lstSent;
    this.progressBarSend = progressBarSend;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySendDataBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is detached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySendDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root, which bind expects. Attaching
    // happens only through addView, which fails on a null parent.
    View root = inflater.inflate(R.layout.activity_send_data, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySendDataBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      // Order matters for errors: if btn_send_file and lstSent are both missing, only
      // btn_send_file is reported.
      id = R.id.btn_send_file;
      MaterialButton btnSendFile = ViewBindings.findChildViewById(rootView, id);
      if (btnSendFile == null) {
        break missingId;
      }

      id = R.id.lstSent;
      ListView lstSent = ViewBindings.findChildViewById(rootView, id);
      if (lstSent == null) {
        break missingId;
      }

      id = R.id.progressBar_send;
      LinearProgressIndicator progressBarSend = ViewBindings.findChildViewById(rootView, id);
      if (progressBarSend == null) {
        break missingId;
      }

      // The root is never looked up, only cast. A root that is not a ConstraintLayout throws
      // ClassCastException here.
      return new ActivitySendDataBinding((ConstraintLayout) rootView, btnSendFile, lstSent,
          progressBarSend);
    }
    // The id of the failed lookup becomes a full resource name, such as
    // <package>:id/progressBar_send, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
