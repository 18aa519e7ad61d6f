/*
 * Holds typed references to the views of the supervisor-approaching dialog: a card with two choice
 * buttons, a title and a cancel button. The inflate methods create the layout and pass its root to
 * bind, which finds each child by id. btnReceive is set to the root card rather than found by
 * lookup, so it is the object getRoot returns. bind either returns a complete instance or throws,
 * naming the first missing view.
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

import com.google.android.material.button.MaterialButton;

public final class DialogSelectSupervisorApproachingBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnGsflog;

  @NonNull
  public final MaterialButton btnGsfnav;

  /**
   * Same object as rootView, not a child view.
   */
  @NonNull
  public final CardView btnReceive;

  @NonNull
  public final TextView title;

  private DialogSelectSupervisorApproachingBinding(@NonNull CardView rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnGsflog,
      @NonNull MaterialButton btnGsfnav, @NonNull CardView btnReceive, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnGsflog = btnGsflog;
    this.btnGsfnav = btnGsfnav;
    this.btnReceive = btnReceive;
    this.title = title;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSelectSupervisorApproachingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the card receives no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSelectSupervisorApproachingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, parent only supplies layout params; the add happens on the next
    // line when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_select_supervisor_approaching, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSelectSupervisorApproachingBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // id is updated before every lookup, so after a break it still holds the id that failed.
    missingId: {
      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_gsflog;
      MaterialButton btnGsflog = ViewBindings.findChildViewById(rootView, id);
      if (btnGsflog == null) {
        break missingId;
      }

      id = R.id.btn_gsfnav;
      MaterialButton btnGsfnav = ViewBindings.findChildViewById(rootView, id);
      if (btnGsfnav == null) {
        break missingId;
      }

      // Made with no lookup, so this step never breaks out of the block.
      CardView btnReceive = (CardView) rootView;

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the top view is not a CardView, after all four
      // lookups have passed.
      return new DialogSelectSupervisorApproachingBinding((CardView) rootView, btnCancel, btnGsflog,
          btnGsfnav, btnReceive, title);
    }
    // Example: with btn_gsfnav missing, btn_cancel and btn_gsflog pass, id stays R.id.btn_gsfnav,
    // and the message ends with "id/btn_gsfnav".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
