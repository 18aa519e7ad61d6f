/*
 * Binds the layout_day_activity layout, whose views are inflated straight into a caller-supplied
 * parent rather than under a root of their own. For that reason inflate requires a parent and
 * binds that parent. bind looks up seven views (a card, a chart view and five labels) and throws,
 * naming the first id it cannot find.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;
import ca.norvatro.gsfmobile.dayActivityChart.DayActivityChartView;

import com.google.android.material.card.MaterialCardView;

public final class LayoutDayActivityBinding implements ViewBinding {
  /**
   * Typed as a plain View and never cast, so bind accepts any view whose subtree holds the seven
   * ids.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final MaterialCardView card;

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

  private LayoutDayActivityBinding(@NonNull View rootView, @NonNull MaterialCardView card,
      @NonNull DayActivityChartView dayActivityChartView, @NonNull TextView lblDate,
      @NonNull TextView lblDay, @NonNull TextView lblEnd, @NonNull TextView lblMachineName,
      @NonNull TextView lblStart) {
    this.rootView = rootView;
    this.card = card;
    this.dayActivityChartView = dayActivityChartView;
    this.lblDate = lblDate;
    this.lblDay = lblDay;
    this.lblEnd = lblEnd;
    this.lblMachineName = lblMachineName;
    this.lblStart = lblStart;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * This class has no parentless overload and takes no attach flag, so a parent is mandatory.
   */
  @NonNull
  public static LayoutDayActivityBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // An explicit check, so a null parent fails at once with the message "parent" instead of
    // failing somewhere inside the inflater.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null root and no attach flag, LayoutInflater attaches the inflated views to
    // parent, so they become part of the parent's own tree.
    inflater.inflate(R.layout.layout_day_activity, parent);
    // The parent itself is bound, so the lookups search every child of parent, including any views
    // it held before this call.
    return bind(parent);
  }

  @NonNull
  public static LayoutDayActivityBinding bind(@NonNull View rootView) {
    int id;
    // Every step sets id before it searches, so a break leaves the id of the missing view for the
    // message built after the block.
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

      // No cast is needed here because the root field is a plain View, unlike the other bindings.
      return new LayoutDayActivityBinding(rootView, card, dayActivityChartView, lblDate, lblDay,
          lblEnd, lblMachineName, lblStart);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
