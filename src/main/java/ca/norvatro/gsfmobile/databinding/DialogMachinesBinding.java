/*
 * Gives typed access to the six named views of the dialog_machines layout: a close button, a
 * bottom LinearLayout, a label, a RecyclerView, a select-all checkbox and a title. inflate creates
 * the view tree and hands its root to bind. bind resolves each view by id in declaration order,
 * then builds the holder through the private constructor. Any view not found aborts the build with
 * an exception naming that id, so a holder exists only when all six were present.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;

public final class DialogMachinesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnClose;

  @NonNull
  public final LinearLayout layoutBottom;

  @NonNull
  public final TextView lblNoMachines;

  @NonNull
  public final RecyclerView otherMachineList;

  @NonNull
  public final CheckBox selectAllCheckbox;

  @NonNull
  public final TextView title;

  private DialogMachinesBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnClose,
      @NonNull LinearLayout layoutBottom, @NonNull TextView lblNoMachines,
      @NonNull RecyclerView otherMachineList, @NonNull CheckBox selectAllCheckbox,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.layoutBottom = layoutBottom;
    this.lblNoMachines = lblNoMachines;
    this.otherMachineList = otherMachineList;
    this.selectAllCheckbox = selectAllCheckbox;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMachinesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMachinesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so the result is the dialog's own FrameLayout root, not
    // the parent. When the flag is true, the root is added by hand below, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.dialog_machines, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMachinesBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    missingId: {
      // The order of these checks decides which id is reported when several are missing. For
      // example, with both lbl_no_machines and title absent, the block exits at lbl_no_machines.
      id = R.id.btn_close;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.layout_bottom;
      LinearLayout layoutBottom = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottom == null) {
        break missingId;
      }

      id = R.id.lbl_no_machines;
      TextView lblNoMachines = ViewBindings.findChildViewById(rootView, id);
      if (lblNoMachines == null) {
        break missingId;
      }

      id = R.id.other_machine_list;
      RecyclerView otherMachineList = ViewBindings.findChildViewById(rootView, id);
      if (otherMachineList == null) {
        break missingId;
      }

      id = R.id.select_all_checkbox;
      CheckBox selectAllCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (selectAllCheckbox == null) {
        break missingId;
      }

      // ViewBindings.findChildViewById searches only the views below rootView. The shared id name
      // title therefore resolves to this layout's own title, not to one elsewhere on screen.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new DialogMachinesBinding((FrameLayout) rootView, btnClose, layoutBottom, lblNoMachines,
          otherMachineList, selectAllCheckbox, title);
    }
    // Reached only through a break, when id holds the value of the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
