/*
 * Binds the fragment_day_activity_chart layout: a FrameLayout root containing a MaterialCardView,
 * a DayActivityChartView and six TextViews. inflate creates the layout and delegates to bind,
 * which looks each child up by ID below the root. bind builds the binding only when all eight
 * children are present. The private constructor just stores them, so the final fields are fixed
 * once bind returns.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;
import ca.norvatro.gsfmobile.dayActivityChart.DayActivityChartView;

import com.google.android.material.card.MaterialCardView;

public final class FragmentDayActivityChartBinding implements ViewBinding {
  /**
   * The view handed to bind, cast to FrameLayout. A root of another type throws ClassCastException
   * before any binding exists.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialCardView card;

  /**
   * Found by ID like the other children. ViewBindings.findChildViewById is generic, so a view with
   * this ID but another class would fail with ClassCastException at the assignment in bind.
   */
  @NonNull
  public final DayActivityChartView dayActivityChartView;

  @NonNull
  public final TextView lblDate;

  @NonNull
  public final TextView lblDay;

  @NonNull
  public final TextView lblEnd;

  @NonNull
  public final TextView lblMachineName;

  @NonNull
  public final TextView lblStart;

  @NonNull
  public final TextView lblTotal;

  private FragmentDayActivityChartBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialCardView card, @NonNull DayActivityChartView dayActivityChartView,
      @NonNull TextView lblDate, @NonNull TextView lblDay, @NonNull TextView lblEnd,
      @NonNull TextView lblMachineName, @NonNull TextView lblStart, @NonNull TextView lblTotal) {
    this.rootView = rootView;
    this.card = card;
    this.dayActivityChartView = dayActivityChartView;
    this.lblDate = lblDate;
    this.lblDay = lblDay;
    this.lblEnd = lblEnd;
    this.lblMachineName = lblMachineName;
    this.lblStart = lblStart;
    this.lblTotal = lblTotal;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDayActivityChartBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, the only combination for which the three-argument overload
    // never calls addView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDayActivityChartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, only shapes the root's LayoutParams during inflation. Attaching is a
    // separate addView step that requires parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_day_activity_chart, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDayActivityChartBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Views are checked in the order card, day_activity_chart_view, lbl_date, lbl_day, lbl_end,
    // lbl_machine_name, lbl_start, lbl_total. The first null ends the block with id holding that
    // ID, so later views are never searched.
    missingId: {
      id = R.id.card;
      MaterialCardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.day_activity_chart_view;
      DayActivityChartView dayActivityChartView = ViewBindings.findChildViewById(rootView, id);
      if (dayActivityChartView == null) {
        break missingId;
      }

      id = R.id.lbl_date;
      TextView lblDate = ViewBindings.findChildViewById(rootView, id);
      if (lblDate == null) {
        break missingId;
      }

      id = R.id.lbl_day;
      TextView lblDay = ViewBindings.findChildViewById(rootView, id);
      if (lblDay == null) {
        break missingId;
      }

      id = R.id.lbl_end;
      TextView lblEnd = ViewBindings.findChildViewById(rootView, id);
      if (lblEnd == null) {
        break missingId;
      }

      id = R.id.lbl_machine_name;
      TextView lblMachineName = ViewBindings.findChildViewById(rootView, id);
      if (lblMachineName == null) {
        break missingId;
      }

      id = R.id.lbl_start;
      TextView lblStart = ViewBindings.findChildViewById(rootView, id);
      if (lblStart == null) {
        break missingId;
      }

      id = R.id.lbl_total;
      TextView lblTotal = ViewBindings.findChildViewById(rootView, id);
      if (lblTotal == null) {
        break missingId;
      }

      return new FragmentDayActivityChartBinding((FrameLayout) rootView, card, dayActivityChartView,
          lblDate, lblDay, lblEnd, lblMachineName, lblStart, lblTotal);
    }
    // The ID is turned into its resource name for the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
