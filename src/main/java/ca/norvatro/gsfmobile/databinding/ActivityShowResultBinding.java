/*
 * Gives typed access to the views of the activity_show_result layout: a fragment container, a
 * chart view, a map view, buttons, text views and several containers. inflate builds the tree and
 * passes the root to bind. bind resolves every child by id in field order and takes the root by
 * cast. It then builds an instance through the private constructor, whose fields are final, or
 * throws a NullPointerException naming the first id not found. getRoot returns the same root that
 * activityShowMainLayout holds.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmap.GsfMapView;
import ca.norvatro.gsfmobile.R;
import ca.norvatro.gsfmobile.dayActivityChart.DayActivityChartLayoutView;

import com.google.android.material.button.MaterialButton;

public final class ActivityShowResultBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FragmentContainerView activityGraph;

  /**
   * Bound by exact type: a view under activity_graph_not_load that is not a
   * DayActivityChartLayoutView fails with ClassCastException, not with the missing-view error.
   */
  @NonNull
  public final DayActivityChartLayoutView activityGraphNotLoad;

  /**
   * Same object as rootView: bind fills it by casting the root.
   */
  @NonNull
  public final ConstraintLayout activityShowMainLayout;

  @NonNull
  public final MaterialButton btnDayComment;

  @NonNull
  public final MaterialButton closeDialogMap;

  /**
   * Declared as plain View, so any view type under divider3 binds without a cast failure.
   */
  @NonNull
  public final View divider3;

  @NonNull
  public final TextView endTime;

  @NonNull
  public final FrameLayout fullscreenCardview;

  @NonNull
  public final ConstraintLayout fullscreenCardviewContainer;

  @NonNull
  public final LinearLayout linearLayoutTask;

  @NonNull
  public final CardView mapCardView;

  /**
   * As with the chart view, the view under map_track_view must be a GsfMapView for the assignment
   * to succeed.
   */
  @NonNull
  public final GsfMapView mapTrackView;

  @NonNull
  public final FrameLayout resultMapFrame;

  @NonNull
  public final TextView startTime;

  @NonNull
  public final TextView totalTime;

  private ActivityShowResultBinding(@NonNull ConstraintLayout rootView,
      @NonNull FragmentContainerView activityGraph,
      @NonNull DayActivityChartLayoutView activityGraphNotLoad,
      @NonNull ConstraintLayout activityShowMainLayout, @NonNull MaterialButton btnDayComment,
      @NonNull MaterialButton closeDialogMap, @NonNull View divider3, @NonNull TextView endTime,
      @NonNull FrameLayout fullscreenCardview,
      @NonNull ConstraintLayout fullscreenCardviewContainer,
      @NonNull LinearLayout linearLayoutTask, @NonNull CardView mapCardView,
      @NonNull GsfMapView mapTrackView, @NonNull FrameLayout resultMapFrame,
      @NonNull TextView startTime, @NonNull TextView totalTime) {
    this.rootView = rootView;
    this.activityGraph = activityGraph;
    this.activityGraphNotLoad = activityGraphNotLoad;
    this.activityShowMainLayout = activityShowMainLayout;
    this.btnDayComment = btnDayComment;
    this.closeDialogMap = closeDialogMap;
    this.divider3 = divider3;
    this.endTime = endTime;
    this.fullscreenCardview = fullscreenCardview;
    this.fullscreenCardviewContainer = fullscreenCardviewContainer;
    this.linearLayoutTask = linearLayoutTask;
    this.mapCardView = mapCardView;
    this.mapTrackView = mapTrackView;
    this.resultMapFrame = resultMapFrame;
    this.startTime = startTime;
    this.totalTime = totalTime;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShowResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the root detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShowResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root, not the parent, which bind
    // needs. If attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.activity_show_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShowResultBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      // Each lookup stores its id in id before searching, so a break at any step leaves id naming
      // exactly the view that failed.
      id = R.id.activity_graph;
      FragmentContainerView activityGraph = ViewBindings.findChildViewById(rootView, id);
      if (activityGraph == null) {
        break missingId;
      }

      id = R.id.activity_graph_not_load;
      DayActivityChartLayoutView activityGraphNotLoad = ViewBindings.findChildViewById(rootView, id);
      if (activityGraphNotLoad == null) {
        break missingId;
      }

      // The root is cast, not looked up, because findChildViewById searches only below rootView. A
      // root of another type throws ClassCastException.
      ConstraintLayout activityShowMainLayout = (ConstraintLayout) rootView;

      id = R.id.btn_day_comment;
      MaterialButton btnDayComment = ViewBindings.findChildViewById(rootView, id);
      if (btnDayComment == null) {
        break missingId;
      }

      id = R.id.close_dialog_map;
      MaterialButton closeDialogMap = ViewBindings.findChildViewById(rootView, id);
      if (closeDialogMap == null) {
        break missingId;
      }

      id = R.id.divider3;
      View divider3 = ViewBindings.findChildViewById(rootView, id);
      if (divider3 == null) {
        break missingId;
      }

      id = R.id.end_time;
      TextView endTime = ViewBindings.findChildViewById(rootView, id);
      if (endTime == null) {
        break missingId;
      }

      id = R.id.fullscreen_cardview;
      FrameLayout fullscreenCardview = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenCardview == null) {
        break missingId;
      }

      id = R.id.fullscreen_cardview_container;
      // Unlike the root, this ConstraintLayout is a descendant found by id, so it is a different
      // object from activityShowMainLayout.
      ConstraintLayout fullscreenCardviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenCardviewContainer == null) {
        break missingId;
      }

      id = R.id.linear_layout_task;
      LinearLayout linearLayoutTask = ViewBindings.findChildViewById(rootView, id);
      if (linearLayoutTask == null) {
        break missingId;
      }

      id = R.id.map_card_view;
      CardView mapCardView = ViewBindings.findChildViewById(rootView, id);
      if (mapCardView == null) {
        break missingId;
      }

      id = R.id.map_track_view;
      GsfMapView mapTrackView = ViewBindings.findChildViewById(rootView, id);
      if (mapTrackView == null) {
        break missingId;
      }

      id = R.id.result_map_frame;
      FrameLayout resultMapFrame = ViewBindings.findChildViewById(rootView, id);
      if (resultMapFrame == null) {
        break missingId;
      }

      id = R.id.start_time;
      TextView startTime = ViewBindings.findChildViewById(rootView, id);
      if (startTime == null) {
        break missingId;
      }

      id = R.id.total_time;
      TextView totalTime = ViewBindings.findChildViewById(rootView, id);
      if (totalTime == null) {
        break missingId;
      }

      // Arguments are positional, and several share a type: two MaterialButtons, two
      // ConstraintLayouts besides the root, two FrameLayouts and three TextViews. Swapping two of
      // them would still compile but would bind the wrong views.
      return new ActivityShowResultBinding((ConstraintLayout) rootView, activityGraph,
          activityGraphNotLoad, activityShowMainLayout, btnDayComment, closeDialogMap, divider3,
          endTime, fullscreenCardview, fullscreenCardviewContainer, linearLayoutTask, mapCardView,
          mapTrackView, resultMapFrame, startTime, totalTime);
    }
    // Example: with every view present except start_time, id holds R.id.start_time, and the
    // message ends with a name such as <package>:id/start_time.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
