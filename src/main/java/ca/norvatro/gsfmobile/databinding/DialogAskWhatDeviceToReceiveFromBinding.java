package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

/**
 * A view binding class for the layout "dialog_ask_what_device_to_receive_from".
 *
 * This class contains direct references to each view defined in the layout file that has an
 * ID attribute.
 */
public final class DialogAskWhatDeviceToReceiveFromBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonLog;

  @NonNull
  public final Button buttonMobile;

  @NonNull
  public final TextView dialogMessage;

  @NonNull
  public final TextView dialogTitle;

  private DialogAskWhatDeviceToReceiveFromBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonLog, @NonNull Button buttonMobile, @NonNull TextView dialogMessage,
      @NonNull TextView dialogTitle) {
    this.rootView = rootView;
    this.buttonLog = buttonLog;
    this.buttonMobile = buttonMobile;
    this.dialogMessage = dialogMessage;
    this.dialogTitle = dialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflate a new view hierarchy from the layout resource file without attaching it to a parent.
   *
   * @return A new instance of the binding class.
   */
  @NonNull
  public static DialogAskWhatDeviceToReceiveFromBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflate a new view hierarchy from the layout resource file, adding it to the parent
   * if attachToParent is true.
   *
   * @return A new instance of the binding class.
   */
  @NonNull
  public static DialogAskWhatDeviceToReceiveFromBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the root gets layout params suited to it; attaching is left to
    // addView below, never to the inflater.
    View root = inflater.inflate(R.layout.dialog_ask_what_device_to_receive_from, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the views in the specified view hierarchy to a new instance of the binding class.
   *
   * @return A new instance of the binding class.
   */
  @NonNull
  public static DialogAskWhatDeviceToReceiveFromBinding bind(
      @NonNull View rootView) {
    int id;
    // Each failed lookup breaks out with id still holding the ID that was not found, so the
    // exception below names the first missing view in this check order.
    missingId: {
      id = R.id.button_log;
      Button buttonLog = ViewBindings.findChildViewById(rootView, id);
      if (buttonLog == null) {
        break missingId;
      }

      id = R.id.button_mobile;
      Button buttonMobile = ViewBindings.findChildViewById(rootView, id);
      if (buttonMobile == null) {
        break missingId;
      }

      id = R.id.dialog_message;
      TextView dialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (dialogMessage == null) {
        break missingId;
      }

      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other root type makes this cast throw
      // ClassCastException.
      return new DialogAskWhatDeviceToReceiveFromBinding((LinearLayout) rootView, buttonLog,
          buttonMobile, dialogMessage, dialogTitle);
    }
    // A hierarchy lacking any of the four IDs fails here instead of producing a binding with a
    // null field.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
