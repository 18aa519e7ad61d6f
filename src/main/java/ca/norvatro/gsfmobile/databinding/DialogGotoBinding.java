/*
 * Binds the dialog_goto layout, a CardView with three plain Button children and a title TextView,
 * to typed fields. The inflate overloads inflate the layout and pass it to bind, which finds each
 * view by id in order and throws NullPointerException naming the first one missing. The binding
 * exposes the views and its root; click handling is set up by callers.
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

public final class DialogGotoBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * Typed as Button, so a MaterialButton in the layout still binds, since it is a Button subclass.
   */
  @NonNull
  public final Button btnCoordinate;

  @NonNull
  public final Button btnMap;

  @NonNull
  public final Button btnWaypoint;

  @NonNull
  public final TextView title;

  private DialogGotoBinding(@NonNull CardView rootView, @NonNull Button btnCoordinate,
      @NonNull Button btnMap, @NonNull Button btnWaypoint, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnCoordinate = btnCoordinate;
    this.btnMap = btnMap;
    this.btnWaypoint = btnWaypoint;
    this.title = title;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGotoBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attach, so the returned root is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled here rather than by the inflater, so parent must be non-null when
    // it is true.
    View root = inflater.inflate(R.layout.dialog_goto, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGotoBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by name.
    int id;
    // A null lookup breaks out with id still naming that view; e.g. with btn_map missing, only
    // btn_coordinate has been found and the exception names btn_map.
    missingId: {
      id = R.id.btn_coordinate;
      Button btnCoordinate = ViewBindings.findChildViewById(rootView, id);
      if (btnCoordinate == null) {
        break missingId;
      }

      id = R.id.btn_map;
      Button btnMap = ViewBindings.findChildViewById(rootView, id);
      if (btnMap == null) {
        break missingId;
      }

      id = R.id.btn_waypoint;
      Button btnWaypoint = ViewBindings.findChildViewById(rootView, id);
      if (btnWaypoint == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new DialogGotoBinding((CardView) rootView, btnCoordinate, btnMap, btnWaypoint, title);
    }
    // Reached only by a break, so id is always the id of the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
