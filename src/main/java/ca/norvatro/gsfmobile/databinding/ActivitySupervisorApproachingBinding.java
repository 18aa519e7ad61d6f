/*
 * Holds typed references to the views of the activity_supervisor_approaching layout: its
 * ConstraintLayout root, a circular progress indicator, an image view and two text views. Both
 * inflate overloads end in bind, which can also be called on a view inflated elsewhere. bind
 * resolves every child once and fails fast if any of them is absent.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class ActivitySupervisorApproachingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CircularProgressIndicator circularProgress;

  @NonNull
  public final ImageView imageViewAcknowledged;

  @NonNull
  public final TextView txtError;

  @NonNull
  public final TextView txtStatus;

  private ActivitySupervisorApproachingBinding(@NonNull ConstraintLayout rootView,
      @NonNull CircularProgressIndicator circularProgress,
      @NonNull ImageView imageViewAcknowledged, @NonNull TextView txtError,
      @NonNull TextView txtStatus) {
    this.rootView = rootView;
    this.circularProgress = circularProgress;
    this.imageViewAcknowledged = imageViewAcknowledged;
    this.txtError = txtError;
    this.txtStatus = txtStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySupervisorApproachingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySupervisorApproachingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params suited to that
    // parent, while the addView below does the attaching; when attachToParent is true, parent must
    // not be null.
    View root = inflater.inflate(R.layout.activity_supervisor_approaching, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySupervisorApproachingBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // id is set before each search so that, after a break, it names the view that was absent: if
    // circular_progress is found but image_view_acknowledged is not, the exception names
    // image_view_acknowledged and the two text views are never looked up.
    missingId: {
      id = R.id.circular_progress;
      CircularProgressIndicator circularProgress = ViewBindings.findChildViewById(rootView, id);
      if (circularProgress == null) {
        break missingId;
      }

      id = R.id.image_view_acknowledged;
      ImageView imageViewAcknowledged = ViewBindings.findChildViewById(rootView, id);
      if (imageViewAcknowledged == null) {
        break missingId;
      }

      id = R.id.txt_error;
      TextView txtError = ViewBindings.findChildViewById(rootView, id);
      if (txtError == null) {
        break missingId;
      }

      id = R.id.txt_status;
      TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtStatus == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException.
      return new ActivitySupervisorApproachingBinding((ConstraintLayout) rootView, circularProgress,
          imageViewAcknowledged, txtError, txtStatus);
    }
    // getResourceName turns the integer id into its readable package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
