/*
 * Holds typed references to the views of the send-target dialog: a card with three send buttons, a
 * title and a cancel button. The inflate methods build the layout and pass its root to bind. bind
 * finds each child by id, reuses the root card as btnReceive, and builds the instance. A missing
 * child makes bind throw, naming the first view not found, so an instance never holds an
 * unresolved reference.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;

public final class DialogSelectSendBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnCancel;

  /**
   * Refers to the root card itself, not to a child, so it is the same object getRoot returns.
   */
  @NonNull
  public final CardView btnReceive;

  @NonNull
  public final MaterialButton sendCloudBtn;

  @NonNull
  public final MaterialButton sendGsflogBtn;

  @NonNull
  public final MaterialButton sendGsfnavWindowsBtn;

  @NonNull
  public final TextView title;

  private DialogSelectSendBinding(@NonNull CardView rootView, @NonNull MaterialButton btnCancel,
      @NonNull CardView btnReceive, @NonNull MaterialButton sendCloudBtn,
      @NonNull MaterialButton sendGsflogBtn, @NonNull MaterialButton sendGsfnavWindowsBtn,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnReceive = btnReceive;
    this.sendCloudBtn = sendCloudBtn;
    this.sendGsflogBtn = sendGsflogBtn;
    this.sendGsfnavWindowsBtn = sendGsfnavWindowsBtn;
    this.title = title;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSelectSendBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSelectSendBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to derive layout params here; it is added to parent on the next line
    // only when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_select_send, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSelectSendBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // Each lookup first stores its id, so when a break exits the block, id identifies the failed
    // view.
    missingId: {
      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      // Taken straight from the root with no lookup, so it can never trigger the missing-view
      // error.
      CardView btnReceive = (CardView) rootView;

      id = R.id.send_cloud_btn;
      MaterialButton sendCloudBtn = ViewBindings.findChildViewById(rootView, id);
      if (sendCloudBtn == null) {
        break missingId;
      }

      id = R.id.send_gsflog_btn;
      MaterialButton sendGsflogBtn = ViewBindings.findChildViewById(rootView, id);
      if (sendGsflogBtn == null) {
        break missingId;
      }

      id = R.id.send_gsfnav_windows_btn;
      MaterialButton sendGsfnavWindowsBtn = ViewBindings.findChildViewById(rootView, id);
      if (sendGsfnavWindowsBtn == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the top view is not a CardView, and only runs after
      // all five lookups pass.
      return new DialogSelectSendBinding((CardView) rootView, btnCancel, btnReceive, sendCloudBtn,
          sendGsflogBtn, sendGsfnavWindowsBtn, title);
    }
    // Example: with send_cloud_btn missing, btn_cancel passes, id is left at R.id.send_cloud_btn,
    // and the message ends with "id/send_cloud_btn".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
