/*
 * Binds the dialog_create_waypoint_from_coordinates layout to an object with public final fields
 * for its views. These are two MaterialButtons, the app's own CoordinatesInputView and three
 * TextViews, all inside a CardView root. inflate creates the view tree and hands the root to bind.
 * bind resolves each child by id in order and builds the instance only when every view is present.
 * Otherwise it throws with the name of the first absent id, so a layout edit that drops or renames
 * a view fails at binding time rather than later at use.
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

public final class DialogCreateWaypointFromCoordinatesBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnConfirm;

  /**
   * Typed as the custom CoordinatesInputView, so the element at coordinates_input in the layout
   * must be that class or a subclass.
   */
  @NonNull
  public final CoordinatesInputView coordinatesInput;

  @NonNull
  public final TextView emptyCoodinate;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView txtLatlngError;

  private DialogCreateWaypointFromCoordinatesBinding(@NonNull CardView rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnConfirm,
      @NonNull CoordinatesInputView coordinatesInput, @NonNull TextView emptyCoodinate,
      @NonNull TextView title, @NonNull TextView txtLatlngError) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.coordinatesInput = coordinatesInput;
    this.emptyCoodinate = emptyCoodinate;
    this.title = title;
    this.txtLatlngError = txtLatlngError;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCreateWaypointFromCoordinatesBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching; the caller places the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCreateWaypointFromCoordinatesBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params. The view is attached below, and only when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_create_waypoint_from_coordinates, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCreateWaypointFromCoordinatesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each block step sets id before its lookup, so when a break leaves the block, id names the
    // view that was not found.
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

      id = R.id.coordinates_input;
      // The generic lookup result is cast to CoordinatesInputView on assignment. A different view
      // class under this id throws ClassCastException here instead of being treated as missing.
      CoordinatesInputView coordinatesInput = ViewBindings.findChildViewById(rootView, id);
      if (coordinatesInput == null) {
        break missingId;
      }

      // The id is used exactly as the layout declares it, so renaming it in the layout requires
      // the matching change here.
      id = R.id.empty_coodinate;
      TextView emptyCoodinate = ViewBindings.findChildViewById(rootView, id);
      if (emptyCoodinate == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.txt_latlng_error;
      TextView txtLatlngError = ViewBindings.findChildViewById(rootView, id);
      if (txtLatlngError == null) {
        break missingId;
      }

      // The unchecked CardView cast fails if the layout root is changed to another type.
      return new DialogCreateWaypointFromCoordinatesBinding((CardView) rootView, btnCancel,
          btnConfirm, coordinatesInput, emptyCoodinate, title, txtLatlngError);
    }
    // Resolves the id to its full resource name so the message identifies the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
