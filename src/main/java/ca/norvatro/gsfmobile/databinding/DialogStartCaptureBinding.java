/*
 * Holds typed references to the views of the start-capture confirmation dialog: a card with a
 * title and confirm and cancel buttons. The inflate methods create the layout and pass its root to
 * bind. bind finds the three children by id and builds the instance, or throws and names the first
 * one it cannot find.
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

public final class DialogStartCaptureBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnCancelCapturing;

  @NonNull
  public final MaterialButton btnConfirmCapturing;

  @NonNull
  public final TextView title;

  private DialogStartCaptureBinding(@NonNull CardView rootView,
      @NonNull MaterialButton btnCancelCapturing, @NonNull MaterialButton btnConfirmCapturing,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.btnCancelCapturing = btnCancelCapturing;
    this.btnConfirmCapturing = btnConfirmCapturing;
    this.title = title;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogStartCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the card gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogStartCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; the card is added to it on the next line only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_start_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogStartCaptureBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // Each lookup stores its id first, so after a break id names the missing view.
    missingId: {
      id = R.id.btn_cancel_capturing;
      MaterialButton btnCancelCapturing = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelCapturing == null) {
        break missingId;
      }

      id = R.id.btn_confirm_capturing;
      MaterialButton btnConfirmCapturing = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmCapturing == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached after all three lookups pass; the cast throws ClassCastException if the top view
      // is not a CardView.
      return new DialogStartCaptureBinding((CardView) rootView, btnCancelCapturing,
          btnConfirmCapturing, title);
    }
    // Example: with btn_confirm_capturing missing, the cancel button passes, id stays at
    // R.id.btn_confirm_capturing, and the message ends with "id/btn_confirm_capturing".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
