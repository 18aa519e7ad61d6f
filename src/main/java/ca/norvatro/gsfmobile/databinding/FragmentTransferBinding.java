/*
 * Gives typed access to the three buttons of the fragment_transfer layout, found under a
 * ConstraintLayout root. inflate creates the layout and delegates to bind. bind looks up the
 * buttons in order and then either builds the binding or throws, naming the first id it did not
 * find.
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

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;

public final class FragmentTransferBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnReceive;

  @NonNull
  public final MaterialButton btnSend;

  @NonNull
  public final MaterialButton btnSendSupervisorApproaching;

  /**
   * Private. bind is its only caller and passes only non-null views.
   */
  private FragmentTransferBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnReceive, @NonNull MaterialButton btnSend,
      @NonNull MaterialButton btnSendSupervisorApproaching) {
    this.rootView = rootView;
    this.btnReceive = btnReceive;
    this.btnSend = btnSend;
    this.btnSendSupervisorApproaching = btnSendSupervisorApproaching;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTransferBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, so root is the layout root itself. It is added to parent
    // only when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_transfer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTransferBinding bind(@NonNull View rootView) {
    int id;
    // A break from any step skips the constructor and leaves id at the failed lookup, which the
    // throw below turns into a resource name. For example, a missing btn_send gives a message
    // ending in that id's full name.
    missingId: {
      id = R.id.btn_receive;
      MaterialButton btnReceive = ViewBindings.findChildViewById(rootView, id);
      if (btnReceive == null) {
        break missingId;
      }

      id = R.id.btn_send;
      MaterialButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btn_send_supervisor_approaching;
      MaterialButton btnSendSupervisorApproaching = ViewBindings.findChildViewById(rootView, id);
      if (btnSendSupervisorApproaching == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast fails with ClassCastException.
      return new FragmentTransferBinding((ConstraintLayout) rootView, btnReceive, btnSend,
          btnSendSupervisorApproaching);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
