/*
 * Binds the dialog_create_waypoint layout, a CardView with three Buttons and a title TextView, to
 * one object with a public final field per view. inflate creates the tree and passes its root to
 * bind. bind resolves each child by id, stops at the first missing one, and otherwise constructs
 * the binding. This lets the caller attach click handlers to the three buttons without looking the
 * views up again.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

public final class DialogCreateWaypointBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final Button btnCoordinate;

  @NonNull
  public final Button btnWaypoint;

  @NonNull
  public final Button btnWaypointScreen;

  @NonNull
  public final TextView title;

  private DialogCreateWaypointBinding(@NonNull CardView rootView,
      @NonNull Button btnCoordinate, @NonNull Button btnWaypoint,
      @NonNull Button btnWaypointScreen, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnCoordinate = btnCoordinate;
    this.btnWaypoint = btnWaypoint;
    this.btnWaypointScreen = btnWaypointScreen;
    this.title = title;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCreateWaypointBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload has no parent, so the root is neither attached nor given parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCreateWaypointBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so the inflater returns the layout root itself. Attaching
    // is done manually afterwards, and that step requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_create_waypoint, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCreateWaypointBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // A lookup that returns null breaks out of the labelled block with id still holding that
    // view's id. This skips the constructor and falls through to the exception.
    missingId: {
      id = R.id.btn_coordinate;
      Button btnCoordinate = ViewBindings.findChildViewById(rootView, id);
      if (btnCoordinate == null) {
        break missingId;
      }

      id = R.id.btn_waypoint;
      Button btnWaypoint = ViewBindings.findChildViewById(rootView, id);
      if (btnWaypoint == null) {
        break missingId;
      }

      id = R.id.btn_waypoint_screen;
      Button btnWaypointScreen = ViewBindings.findChildViewById(rootView, id);
      if (btnWaypointScreen == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The unchecked cast requires the layout's root to be a CardView.
      return new DialogCreateWaypointBinding((CardView) rootView, btnCoordinate, btnWaypoint,
          btnWaypointScreen, title);
    }
    // The missing view is reported by resource name, not by the raw integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
