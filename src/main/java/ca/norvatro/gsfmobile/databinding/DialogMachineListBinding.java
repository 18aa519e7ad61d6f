/*
 * Binds the dialog_machine_list layout, a ConstraintLayout root holding one RecyclerView, to a
 * small holder object. inflate builds the layout and passes its root to bind, and bind can also be
 * called on a root built elsewhere. The single lookup either yields the list or throws, so the
 * public field is never null.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

public final class DialogMachineListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView otherMachineList3;

  private DialogMachineListBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView otherMachineList3) {
    this.rootView = rootView;
    this.otherMachineList3 = otherMachineList3;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMachineListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMachineListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the returned view is the layout root that bind later casts. Passing
    // attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_machine_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMachineListBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    missingId: {
      id = R.id.other_machine_list3;
      RecyclerView otherMachineList3 = ViewBindings.findChildViewById(rootView, id);
      if (otherMachineList3 == null) {
        break missingId;
      }

      // The cast succeeds only when the layout's top element is a ConstraintLayout or a subclass
      // of it.
      return new DialogMachineListBinding((ConstraintLayout) rootView, otherMachineList3);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
