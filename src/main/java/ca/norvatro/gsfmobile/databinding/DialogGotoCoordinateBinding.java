/*
 * Binds the dialog_goto_coordinate layout, rooted in a CardView, to typed fields: two buttons, two
 * TextViews and a CoordinatesInputView. The inflate overloads inflate the layout and pass it to
 * bind, which looks up each view by id and throws NullPointerException naming the first missing
 * one. Only bind calls the private constructor, so every field is non-null once a binding exists.
 * The class holds view references only; input handling and error display are left to the caller.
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
import ca.norvatro.gsfmobile.ui.custom.CoordinatesInputView;

import com.google.android.material.button.MaterialButton;

public final class DialogGotoCoordinateBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnConfirm;

  @NonNull
  public final TextView coordinateError;

  /**
   * Typed as CoordinatesInputView; the lookup result is cast to that class at assignment, so a
   * view of another class under this id throws ClassCastException in bind.
   */
  @NonNull
  public final CoordinatesInputView coordinatesInput;

  @NonNull
  public final TextView dialogTitle;

  private DialogGotoCoordinateBinding(@NonNull CardView rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnConfirm,
      @NonNull TextView coordinateError, @NonNull CoordinatesInputView coordinatesInput,
      @NonNull TextView dialogTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.coordinateError = coordinateError;
    this.coordinatesInput = coordinatesInput;
    this.dialogTitle = dialogTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGotoCoordinateBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, returning a detached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGotoCoordinateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets false for attach, and attaching happens below only when requested; a null
    // parent with attachToParent true makes addView throw.
    View root = inflater.inflate(R.layout.dialog_goto_coordinate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGotoCoordinateBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by name.
    int id;
    // Lookups stop at the first null by breaking out with id still holding that view's id; if
    // coordinate_error is missing, both buttons are found, id is R.id.coordinate_error, and the
    // last two lookups never run.
    missingId: {
      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      MaterialButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.coordinate_error;
      TextView coordinateError = ViewBindings.findChildViewById(rootView, id);
      if (coordinateError == null) {
        break missingId;
      }

      // A missing view is reported as a NullPointerException below, while a wrong class here
      // throws ClassCastException.
      id = R.id.coordinates_input;
      CoordinatesInputView coordinatesInput = ViewBindings.findChildViewById(rootView, id);
      if (coordinatesInput == null) {
        break missingId;
      }

      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      return new DialogGotoCoordinateBinding((CardView) rootView, btnCancel, btnConfirm,
          coordinateError, coordinatesInput, dialogTitle);
    }
    // The resource name of the failing id becomes the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
