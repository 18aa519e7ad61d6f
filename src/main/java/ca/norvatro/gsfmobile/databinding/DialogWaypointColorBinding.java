/*
 * Holds typed references to the views of the waypoint-color dialog, whose root is a
 * ConstraintLayout holding a WaypointColorGridView and a cancel button. The inflate methods create
 * the layout and pass its root to bind. bind finds both children by id and reuses the root as
 * container, so container and getRoot return the same object. If a child is missing, bind throws
 * and names it.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsflog.Feature.WaypointColorGridView;
import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;

public final class DialogWaypointColorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  /**
   * Same object as rootView, not a separate child.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final WaypointColorGridView gridView;

  private DialogWaypointColorBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull ConstraintLayout container,
      @NonNull WaypointColorGridView gridView) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.container = container;
    this.gridView = gridView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWaypointColorBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWaypointColorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params; it receives the root on the next line only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_waypoint_color, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWaypointColorBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // id is set before each lookup, so after a break it names the view that was not found.
    missingId: {
      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      // The cast happens before gridView's lookup, so a root that is not a ConstraintLayout throws
      // ClassCastException even if gridView is also missing.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.gridView;
      WaypointColorGridView gridView = ViewBindings.findChildViewById(rootView, id);
      if (gridView == null) {
        break missingId;
      }

      return new DialogWaypointColorBinding((ConstraintLayout) rootView, btnCancel, container,
          gridView);
    }
    // Example: with gridView missing, btn_cancel passes, id stays at R.id.gridView, and the
    // message ends with "id/gridView".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
