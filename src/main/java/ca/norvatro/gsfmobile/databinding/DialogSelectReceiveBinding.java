/*
 * Holds typed references to the views of the receive-source dialog: a card with four source
 * buttons, a title and a cancel button. The inflate methods create the layout and pass its root to
 * bind, which finds each button and the title by id and builds the instance. btnReceive is not a
 * child view; bind sets it to the root card itself, so it and getRoot return the same object. A
 * missing child stops bind with an exception naming that view.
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

public final class DialogSelectReceiveBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnCancel;

  /**
   * Same object as rootView; a click listener set here applies to the whole card.
   */
  @NonNull
  public final CardView btnReceive;

  @NonNull
  public final MaterialButton gsfMobileBtn;

  @NonNull
  public final MaterialButton gsflogBtn;

  @NonNull
  public final MaterialButton gsfnavWindowsBtn;

  @NonNull
  public final MaterialButton receiveCloudBtn;

  @NonNull
  public final TextView title;

  private DialogSelectReceiveBinding(@NonNull CardView rootView, @NonNull MaterialButton btnCancel,
      @NonNull CardView btnReceive, @NonNull MaterialButton gsfMobileBtn,
      @NonNull MaterialButton gsflogBtn, @NonNull MaterialButton gsfnavWindowsBtn,
      @NonNull MaterialButton receiveCloudBtn, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnReceive = btnReceive;
    this.gsfMobileBtn = gsfMobileBtn;
    this.gsflogBtn = gsflogBtn;
    this.gsfnavWindowsBtn = gsfnavWindowsBtn;
    this.receiveCloudBtn = receiveCloudBtn;
    this.title = title;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSelectReceiveBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the card gets no layout params from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSelectReceiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while not attaching lets the inflater derive the card's layout params; it is
    // added to parent on the next line only when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_select_receive, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSelectReceiveBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // id is set before each lookup, so after a break it names the view that was not found.
    missingId: {
      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      // No lookup is made here, so this step never causes a break and never appears in the error
      // message.
      CardView btnReceive = (CardView) rootView;

      id = R.id.gsf_mobile_btn;
      MaterialButton gsfMobileBtn = ViewBindings.findChildViewById(rootView, id);
      if (gsfMobileBtn == null) {
        break missingId;
      }

      id = R.id.gsflog_btn;
      MaterialButton gsflogBtn = ViewBindings.findChildViewById(rootView, id);
      if (gsflogBtn == null) {
        break missingId;
      }

      id = R.id.gsfnav_windows_btn;
      MaterialButton gsfnavWindowsBtn = ViewBindings.findChildViewById(rootView, id);
      if (gsfnavWindowsBtn == null) {
        break missingId;
      }

      id = R.id.receive_cloud_btn;
      MaterialButton receiveCloudBtn = ViewBindings.findChildViewById(rootView, id);
      if (receiveCloudBtn == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout's top view is not a CardView; it
      // runs only after all five lookups pass.
      return new DialogSelectReceiveBinding((CardView) rootView, btnCancel, btnReceive,
          gsfMobileBtn, gsflogBtn, gsfnavWindowsBtn, receiveCloudBtn, title);
    }
    // Example: with gsflog_btn missing, btn_cancel and gsf_mobile_btn pass, id is left at
    // R.id.gsflog_btn, and the message ends with "id/gsflog_btn".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
