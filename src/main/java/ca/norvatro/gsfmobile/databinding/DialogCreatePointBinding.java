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

/**
 * A view binding class for the layout "dialog_create_point".
 *
 * This class contains direct references to each view defined in the layout file that has an
 * ID attribute.
 */
public final class DialogCreatePointBinding implements ViewBinding {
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

  private DialogCreatePointBinding(@NonNull CardView rootView, @NonNull Button btnCoordinate,
      @NonNull Button btnWaypoint, @NonNull Button btnWaypointScreen, @NonNull TextView title) {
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

  /**
   * Inflate a new view hierarchy from the layout resource file without attaching it to a parent.
   *
   * @return A new instance of the binding class.
   */
  @NonNull
  public static DialogCreatePointBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflate a new view hierarchy from the layout resource file, adding it to the parent
   * if attachToParent is true.
   *
   * @return A new instance of the binding class.
   */
  @NonNull
  public static DialogCreatePointBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the root gets layout params suited to it; attaching is left to
    // addView below, never to the inflater.
    View root = inflater.inflate(R.layout.dialog_create_point, parent, false);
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
  public static DialogCreatePointBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out with id still holding the ID that was not found, so the
    // exception below names the first missing view in this check order.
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

      // The root must be a CardView; any other root type makes this cast throw ClassCastException.
      return new DialogCreatePointBinding((CardView) rootView, btnCoordinate, btnWaypoint,
          btnWaypointScreen, title);
    }
    // A hierarchy lacking any of the four IDs fails here instead of producing a binding with a
    // null field.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
