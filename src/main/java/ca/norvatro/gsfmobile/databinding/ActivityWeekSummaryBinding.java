/*
 * Binds the activity_week_summary layout, exposing its ConstraintLayout root both as the root and
 * as the field main, plus a FragmentContainerView. inflate builds the view tree and passes it to
 * bind, which checks that the fragment container exists before building the binding.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

public final class ActivityWeekSummaryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FragmentContainerView liteSummaryFragment;

  /**
   * Refers to the same object as rootView: bind never looks it up, but reuses the root view cast
   * to ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout main;

  private ActivityWeekSummaryBinding(@NonNull ConstraintLayout rootView,
      @NonNull FragmentContainerView liteSummaryFragment, @NonNull ConstraintLayout main) {
    this.rootView = rootView;
    this.liteSummaryFragment = liteSummaryFragment;
    this.main = main;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWeekSummaryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWeekSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the layout params fit it; the addView call does the attaching
    // and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_week_summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWeekSummaryBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Only the fragment container is looked up; if it is absent, id still holds
      // lite_summary_fragment and the exception below names it.
      id = R.id.lite_summary_fragment;
      FragmentContainerView liteSummaryFragment = ViewBindings.findChildViewById(rootView, id);
      if (liteSummaryFragment == null) {
        break missingId;
      }

      ConstraintLayout main = (ConstraintLayout) rootView;

      return new ActivityWeekSummaryBinding((ConstraintLayout) rootView, liteSummaryFragment, main);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
