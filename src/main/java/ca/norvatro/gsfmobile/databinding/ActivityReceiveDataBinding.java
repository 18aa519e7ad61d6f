/*
 * Gives typed access to the activity_receive_data layout: a button, a list, a progress indicator,
 * a text view, a LinearLayout and the root itself. inflate builds the tree and passes the root to
 * bind. bind resolves each child by id in field order, takes the root by cast, and throws a
 * NullPointerException naming the first id it cannot find. All fields are final and set once, in
 * the private constructor that bind calls.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class ActivityReceiveDataBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnImport;

  /**
   * Filled from the view with id R.id.layout; the field name does not follow that id.
   */
  @NonNull
  public final LinearLayout layout_2;

  @NonNull
  public final ListView lstReceived;

  /**
   * The same object as rootView, taken by casting the root rather than by lookup.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final LinearProgressIndicator progressBarReceived;

  @NonNull
  public final TextView waitingString;

  private ActivityReceiveDataBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnImport, @NonNull LinearLayout layout_2,
      @NonNull ListView lstReceived, @NonNull ConstraintLayout main,
      @NonNull LinearProgressIndicator progressBarReceived, @NonNull TextView waitingString) {
    this.rootView = rootView;
    this.btnImport = btnImport;
    this.layout_2 = layout_2;
    this.lstReceived = lstReceived;
    this.main = main;
    this.progressBarReceived = progressBarReceived;
    this.waitingString = waitingString;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReceiveDataBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root has no parent layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReceiveDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false gives the root its layout params yet returns the root
    // itself, which bind needs. If attachToParent is true, parent must not be null or addView
    // throws.
    View root = inflater.inflate(R.layout.activity_receive_data, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReceiveDataBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      id = R.id.btn_import;
      MaterialButton btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
        break missingId;
      }

      // The local layout2 carries the view found under R.id.layout into the layout_2 field.
      id = R.id.layout;
      LinearLayout layout2 = ViewBindings.findChildViewById(rootView, id);
      if (layout2 == null) {
        break missingId;
      }

      id = R.id.lstReceived;
      ListView lstReceived = ViewBindings.findChildViewById(rootView, id);
      if (lstReceived == null) {
        break missingId;
      }

      // The root is cast here because findChildViewById looks only at descendants of rootView. A
      // root of another type throws ClassCastException.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.progressBar_received;
      LinearProgressIndicator progressBarReceived = ViewBindings.findChildViewById(rootView, id);
      if (progressBarReceived == null) {
        break missingId;
      }

      id = R.id.waiting_string;
      TextView waitingString = ViewBindings.findChildViewById(rootView, id);
      if (waitingString == null) {
        break missingId;
      }

      return new ActivityReceiveDataBinding((ConstraintLayout) rootView, btnImport, layout2,
          lstReceived, main, progressBarReceived, waitingString);
    }
    // Example: if btn_import and layout exist but lstReceived does not, id holds R.id.lstReceived,
    // and only that name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
