/*
 * Binds the dialog_edit_capture layout, whose root is a FrameLayout, to thirteen typed child
 * views. inflate builds the tree and passes it to bind. bind finds each child by id in a fixed
 * order and, only if every one is present, hands them to the private constructor, which stores
 * them in final fields. A missing view ends the search at that id and throws a
 * NullPointerException naming it, so later ids are never checked.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class DialogEditCaptureBinding implements ViewBinding {
  /**
   * Kept private; getRoot returns it typed as FrameLayout rather than as plain View.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnCancelEditWaypoint;

  @NonNull
  public final MaterialButton btnColorName;

  @NonNull
  public final MaterialButton btnConfirmEditWaypoint;

  /**
   * Typed as plain Button, so any Button subclass placed under this id is accepted by bind.
   */
  @NonNull
  public final Button btnGoto;

  @NonNull
  public final Button btnShowInMap;

  @NonNull
  public final RelativeLayout captureType;

  @NonNull
  public final TextInputLayout commentName;

  @NonNull
  public final MaterialButton deleteWaypoint;

  @NonNull
  public final TextInputLayout labelName;

  @NonNull
  public final Spinner spinnerCaptureType;

  @NonNull
  public final TextView titleIdentify;

  @NonNull
  public final TextInputEditText txtCommentName;

  @NonNull
  public final TextInputEditText txtLabelName;

  /**
   * Private, so instances come only from bind, after each view has been checked for null.
   */
  private DialogEditCaptureBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnCancelEditWaypoint, @NonNull MaterialButton btnColorName,
      @NonNull MaterialButton btnConfirmEditWaypoint, @NonNull Button btnGoto,
      @NonNull Button btnShowInMap, @NonNull RelativeLayout captureType,
      @NonNull TextInputLayout commentName, @NonNull MaterialButton deleteWaypoint,
      @NonNull TextInputLayout labelName, @NonNull Spinner spinnerCaptureType,
      @NonNull TextView titleIdentify, @NonNull TextInputEditText txtCommentName,
      @NonNull TextInputEditText txtLabelName) {
    this.rootView = rootView;
    this.btnCancelEditWaypoint = btnCancelEditWaypoint;
    this.btnColorName = btnColorName;
    this.btnConfirmEditWaypoint = btnConfirmEditWaypoint;
    this.btnGoto = btnGoto;
    this.btnShowInMap = btnShowInMap;
    this.captureType = captureType;
    this.commentName = commentName;
    this.deleteWaypoint = deleteWaypoint;
    this.labelName = labelName;
    this.spinnerCaptureType = spinnerCaptureType;
    this.titleIdentify = titleIdentify;
    this.txtCommentName = txtCommentName;
    this.txtLabelName = txtLabelName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so root layout params from the XML are dropped; the caller
    // attaches getRoot wherever the dialog needs it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout params; attach is always false so bind gets the
    // layout's root rather than parent.
    View root = inflater.inflate(R.layout.dialog_edit_capture, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, or addView throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditCaptureBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Labeled block: a break leaves it with id set to the failing lookup. Example: if
    // spinner_capture_type is absent, the first nine lookups succeed, id becomes
    // R.id.spinner_capture_type, and the exception names it; title_identify and the two text
    // fields are not checked.
    missingId: {
      id = R.id.btn_cancel_edit_waypoint;
      // The found view is cast to the variable's type, so a different widget class under this id
      // throws ClassCastException instead of the missing-view error.
      MaterialButton btnCancelEditWaypoint = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelEditWaypoint == null) {
        break missingId;
      }

      id = R.id.btn_color_name;
      MaterialButton btnColorName = ViewBindings.findChildViewById(rootView, id);
      if (btnColorName == null) {
        break missingId;
      }

      id = R.id.btn_confirm_edit_waypoint;
      MaterialButton btnConfirmEditWaypoint = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmEditWaypoint == null) {
        break missingId;
      }

      id = R.id.btn_goto;
      Button btnGoto = ViewBindings.findChildViewById(rootView, id);
      if (btnGoto == null) {
        break missingId;
      }

      id = R.id.btn_show_in_map;
      Button btnShowInMap = ViewBindings.findChildViewById(rootView, id);
      if (btnShowInMap == null) {
        break missingId;
      }

      id = R.id.capture_type;
      RelativeLayout captureType = ViewBindings.findChildViewById(rootView, id);
      if (captureType == null) {
        break missingId;
      }

      id = R.id.comment_name;
      TextInputLayout commentName = ViewBindings.findChildViewById(rootView, id);
      if (commentName == null) {
        break missingId;
      }

      id = R.id.delete_waypoint;
      MaterialButton deleteWaypoint = ViewBindings.findChildViewById(rootView, id);
      if (deleteWaypoint == null) {
        break missingId;
      }

      id = R.id.label_name;
      TextInputLayout labelName = ViewBindings.findChildViewById(rootView, id);
      if (labelName == null) {
        break missingId;
      }

      id = R.id.spinner_capture_type;
      Spinner spinnerCaptureType = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCaptureType == null) {
        break missingId;
      }

      id = R.id.title_identify;
      TextView titleIdentify = ViewBindings.findChildViewById(rootView, id);
      if (titleIdentify == null) {
        break missingId;
      }

      id = R.id.txt_comment_name;
      TextInputEditText txtCommentName = ViewBindings.findChildViewById(rootView, id);
      if (txtCommentName == null) {
        break missingId;
      }

      id = R.id.txt_label_name;
      TextInputEditText txtLabelName = ViewBindings.findChildViewById(rootView, id);
      if (txtLabelName == null) {
        break missingId;
      }

      // The root cast happens only after every child was found; a root that is not a FrameLayout
      // throws ClassCastException here.
      return new DialogEditCaptureBinding((FrameLayout) rootView, btnCancelEditWaypoint,
          btnColorName, btnConfirmEditWaypoint, btnGoto, btnShowInMap, captureType, commentName,
          deleteWaypoint, labelName, spinnerCaptureType, titleIdentify, txtCommentName,
          txtLabelName);
    }
    // Turns the failing numeric id into its package:type/entry resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
