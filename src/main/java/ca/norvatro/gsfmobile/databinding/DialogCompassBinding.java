/*
 * Holds typed references for the dialog_compass layout: a CardView root containing a close button,
 * a CompassView, a ConstraintLayout footer and two text views. Both inflate overloads create the
 * tree and call bind. bind resolves the five children in order and throws a NullPointerException
 * naming the first one it cannot find.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;
import ca.norvatro.gsfmobile.ui.CompassView;

import com.google.android.material.button.MaterialButton;

public final class DialogCompassBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnClose;

  /**
   * Declared as the app's CompassView; a view of another class under compass_view would make the
   * typed assignment in bind throw ClassCastException.
   */
  @NonNull
  public final CompassView compassView;

  @NonNull
  public final ConstraintLayout footer;

  @NonNull
  public final TextView txtGoto;

  @NonNull
  public final TextView txtHeading;

  private DialogCompassBinding(@NonNull CardView rootView, @NonNull MaterialButton btnClose,
      @NonNull CompassView compassView, @NonNull ConstraintLayout footer, @NonNull TextView txtGoto,
      @NonNull TextView txtHeading) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.compassView = compassView;
    this.footer = footer;
    this.txtGoto = txtGoto;
    this.txtHeading = txtHeading;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCompassBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCompassBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the root get layout params suited to parent;
    // the addView below then attaches it, which requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_compass, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCompassBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // id moves to each view's id before its search, so the break leaves it on the missing one. A
      // tree with btn_close, compass_view and footer but no txt_goto produces a message naming
      // txt_goto, and txt_heading is not searched.
      id = R.id.btn_close;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.compass_view;
      CompassView compassView = ViewBindings.findChildViewById(rootView, id);
      if (compassView == null) {
        break missingId;
      }

      id = R.id.footer;
      ConstraintLayout footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.txt_goto;
      TextView txtGoto = ViewBindings.findChildViewById(rootView, id);
      if (txtGoto == null) {
        break missingId;
      }

      id = R.id.txt_heading;
      TextView txtHeading = ViewBindings.findChildViewById(rootView, id);
      if (txtHeading == null) {
        break missingId;
      }

      // The cast requires the layout root to be a CardView.
      return new DialogCompassBinding((CardView) rootView, btnClose, compassView, footer, txtGoto,
          txtHeading);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
