/*
 * Binds the fragment_result layout. inflate creates the layout and calls bind, which finds five
 * views under a ConstraintLayout root and then either builds the binding or throws with the id of
 * the first view it could not find.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TableLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class FragmentResultBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CircularProgressIndicator circularProgress;

  /**
   * Typed only as View, so a view of any class under this id satisfies the lookup.
   */
  @NonNull
  public final View divider2;

  @NonNull
  public final Spinner spinnerMachineSummary;

  @NonNull
  public final Spinner spinnerWeekSummary;

  @NonNull
  public final TableLayout tableWeekData;

  /**
   * Private, and reached only from bind after every lookup has returned a non-null view.
   */
  private FragmentResultBinding(@NonNull ConstraintLayout rootView,
      @NonNull CircularProgressIndicator circularProgress, @NonNull View divider2,
      @NonNull Spinner spinnerMachineSummary, @NonNull Spinner spinnerWeekSummary,
      @NonNull TableLayout tableWeekData) {
    this.rootView = rootView;
    this.circularProgress = circularProgress;
    this.divider2 = divider2;
    this.spinnerMachineSummary = spinnerMachineSummary;
    this.spinnerWeekSummary = spinnerWeekSummary;
    this.tableWeekData = tableWeekData;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root receives no layout parameters from a container until
   * something adds it to one.
   */
  @NonNull
  public static FragmentResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand afterwards, which keeps root as the inflated layout
    // itself. A true flag with a null parent throws at addView.
    View root = inflater.inflate(R.layout.fragment_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentResultBinding bind(@NonNull View rootView) {
    int id;
    // Every step sets id before it searches, so a break leaves id naming the absent view. Only
    // completing the block reaches the return.
    missingId: {
      id = R.id.circular_progress;
      CircularProgressIndicator circularProgress = ViewBindings.findChildViewById(rootView, id);
      if (circularProgress == null) {
        break missingId;
      }

      id = R.id.divider2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.spinner_machine_summary;
      Spinner spinnerMachineSummary = ViewBindings.findChildViewById(rootView, id);
      if (spinnerMachineSummary == null) {
        break missingId;
      }

      id = R.id.spinner_week_summary;
      Spinner spinnerWeekSummary = ViewBindings.findChildViewById(rootView, id);
      if (spinnerWeekSummary == null) {
        break missingId;
      }

      id = R.id.table_week_data;
      TableLayout tableWeekData = ViewBindings.findChildViewById(rootView, id);
      if (tableWeekData == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout. A root of another class throws
      // ClassCastException here, after all the lookups have passed.
      return new FragmentResultBinding((ConstraintLayout) rootView, circularProgress, divider2,
          spinnerMachineSummary, spinnerWeekSummary, tableWeekData);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Example: if spinner_week_summary is missing, the first three lookups pass, id holds
    // R.id.spinner_week_summary, and the message ends with that resource's full name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
