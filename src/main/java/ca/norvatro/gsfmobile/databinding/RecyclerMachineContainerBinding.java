/*
 * Binds a LinearLayout row for a machine entry: the root itself, a TextView, a plain View and a
 * CheckBox. inflate produces the view from recycler_machine_container and delegates to bind. bind
 * checks the three children in a fixed order and builds the binding only when all are found;
 * otherwise it throws, naming the first absent one.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

public final class RecyclerMachineContainerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Refers to the root view itself, not a child, so it is the same object that getRoot returns.
   */
  @NonNull
  public final LinearLayout machineElement;

  @NonNull
  public final TextView machineIdTxt;

  /**
   * Typed as a plain View, so any view type with this ID is accepted.
   */
  @NonNull
  public final View machineTracklineColor;

  @NonNull
  public final CheckBox visibilityCheckbox;

  private RecyclerMachineContainerBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout machineElement, @NonNull TextView machineIdTxt,
      @NonNull View machineTracklineColor, @NonNull CheckBox visibilityCheckbox) {
    this.rootView = rootView;
    this.machineElement = machineElement;
    this.machineIdTxt = machineIdTxt;
    this.machineTracklineColor = machineTracklineColor;
    this.visibilityCheckbox = visibilityCheckbox;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerMachineContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerMachineContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is used for layout params only; attaching happens in addView below, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.recycler_machine_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerMachineContainerBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing child view can be reported by name.
    int id;
    missingId: {
      // A root that is not a LinearLayout throws ClassCastException here, before any child lookup.
      LinearLayout machineElement = (LinearLayout) rootView;

      id = R.id.machine_id_txt;
      TextView machineIdTxt = ViewBindings.findChildViewById(rootView, id);
      if (machineIdTxt == null) {
        break missingId;
      }

      id = R.id.machine_trackline_color;
      View machineTracklineColor = ViewBindings.findChildViewById(rootView, id);
      if (machineTracklineColor == null) {
        break missingId;
      }

      id = R.id.visibility_checkbox;
      // A view with this ID that is not a CheckBox throws ClassCastException at this assignment.
      CheckBox visibilityCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (visibilityCheckbox == null) {
        break missingId;
      }

      return new RecyclerMachineContainerBinding((LinearLayout) rootView, machineElement,
          machineIdTxt, machineTracklineColor, visibilityCheckbox);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
