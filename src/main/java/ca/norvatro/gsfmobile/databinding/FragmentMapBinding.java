/*
 * Holds typed references to the views of the fragment_map layout, so callers can reach each one
 * without doing their own id lookups. A caller either inflates the layout through one of the
 * inflate methods, which end in bind, or passes an already inflated root to bind directly. bind
 * looks up 39 views by id under the root. It stops at the first one it cannot find and throws,
 * naming that id. Otherwise it hands every view to the private constructor. All references are
 * final and set once, so a binding always reflects the single view tree it was built from.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmap.GsfMapView;
import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;

/**
 * Every public field is non-null once construction succeeds, because bind refuses to build a
 * binding while any required view is missing.
 */
public final class FragmentMapBinding implements ViewBinding {
  /**
   * The top-level view of the layout. bind casts the root it receives to FrameLayout only after
   * all lookups succeed, so a root of another class fails with ClassCastException at that point.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView addPinTarget;

  @NonNull
  public final TextView bearingInfo;

  @NonNull
  public final MaterialButton btnAddLine;

  @NonNull
  public final MaterialButton btnAddWaypoint;

  @NonNull
  public final MaterialButton btnAutoPan;

  @NonNull
  public final MaterialButton btnConfirmGotoScreen;

  @NonNull
  public final MaterialButton btnDraw;

  @NonNull
  public final MaterialButton btnExpand;

  @NonNull
  public final MaterialButton btnGoTo;

  @NonNull
  public final MaterialButton btnInfo;

  /**
   * Declared as Button rather than MaterialButton, so only Button members are reachable through
   * this field without a cast.
   */
  @NonNull
  public final Button btnLock;

  @NonNull
  public final MaterialButton btnMeasure;

  @NonNull
  public final MaterialButton btnShowCompass;

  @NonNull
  public final MaterialButton btnZoomIn;

  @NonNull
  public final MaterialButton btnZoomOut;

  @NonNull
  public final MaterialButton cancelGotoScreen;

  @NonNull
  public final MaterialButton cancelOnScreen;

  @NonNull
  public final TextView captureInfo;

  @NonNull
  public final LinearLayout captureInfoCardview;

  @NonNull
  public final LinearLayout gotoLayout;

  @NonNull
  public final ImageView gotoTarget;

  @NonNull
  public final LinearLayout hiddenButton;

  @NonNull
  public final ConstraintLayout layoutCapture;

  @NonNull
  public final LinearLayout layoutGotoScreen;

  @NonNull
  public final LinearLayout layoutWaypointScreen;

  @NonNull
  public final TextView lblEhe;

  @NonNull
  public final TextView lblGpsName;

  @NonNull
  public final TextView lblPdop;

  @NonNull
  public final TextView lblSat;

  /**
   * Like btnLock, this is a plain Button, not a MaterialButton.
   */
  @NonNull
  public final Button legendBtn;

  @NonNull
  public final LinearLayout legendView;

  /**
   * The lookup in bind assigns its result to a GsfMapView variable, so a view of another class
   * under this id makes bind fail with ClassCastException instead of the missing-view exception.
   */
  @NonNull
  public final GsfMapView mapView;

  @NonNull
  public final ImageView measureTarget;

  @NonNull
  public final MaterialButton pauseCapture;

  @NonNull
  public final MaterialButton savedOnScreen;

  @NonNull
  public final ConstraintLayout signalInfoCardview;

  @NonNull
  public final CardView startGoto;

  @NonNull
  public final MaterialButton stopCapture;

  @NonNull
  public final MaterialButton undoCapture;

  /**
   * Private, so every instance comes from bind, which guarantees that no argument is null. It only
   * stores the references and does no lookup itself.
   */
  private FragmentMapBinding(@NonNull FrameLayout rootView, @NonNull ImageView addPinTarget,
      @NonNull TextView bearingInfo, @NonNull MaterialButton btnAddLine,
      @NonNull MaterialButton btnAddWaypoint, @NonNull MaterialButton btnAutoPan,
      @NonNull MaterialButton btnConfirmGotoScreen, @NonNull MaterialButton btnDraw,
      @NonNull MaterialButton btnExpand, @NonNull MaterialButton btnGoTo,
      @NonNull MaterialButton btnInfo, @NonNull Button btnLock, @NonNull MaterialButton btnMeasure,
      @NonNull MaterialButton btnShowCompass, @NonNull MaterialButton btnZoomIn,
      @NonNull MaterialButton btnZoomOut, @NonNull MaterialButton cancelGotoScreen,
      @NonNull MaterialButton cancelOnScreen, @NonNull TextView captureInfo,
      @NonNull LinearLayout captureInfoCardview, @NonNull LinearLayout gotoLayout,
      @NonNull ImageView gotoTarget, @NonNull LinearLayout hiddenButton,
      @NonNull ConstraintLayout layoutCapture, @NonNull LinearLayout layoutGotoScreen,
      @NonNull LinearLayout layoutWaypointScreen, @NonNull TextView lblEhe,
      @NonNull TextView lblGpsName, @NonNull TextView lblPdop, @NonNull TextView lblSat,
      @NonNull Button legendBtn, @NonNull LinearLayout legendView, @NonNull GsfMapView mapView,
      @NonNull ImageView measureTarget, @NonNull MaterialButton pauseCapture,
      @NonNull MaterialButton savedOnScreen, @NonNull ConstraintLayout signalInfoCardview,
      @NonNull CardView startGoto, @NonNull MaterialButton stopCapture,
      @NonNull MaterialButton undoCapture) {
    this.rootView = rootView;
    this.addPinTarget = addPinTarget;
    this.bearingInfo = bearingInfo;
    this.btnAddLine = btnAddLine;
    this.btnAddWaypoint = btnAddWaypoint;
    this.btnAutoPan = btnAutoPan;
    this.btnConfirmGotoScreen = btnConfirmGotoScreen;
    this.btnDraw = btnDraw;
    this.btnExpand = btnExpand;
    this.btnGoTo = btnGoTo;
    this.btnInfo = btnInfo;
    this.btnLock = btnLock;
    this.btnMeasure = btnMeasure;
    this.btnShowCompass = btnShowCompass;
    this.btnZoomIn = btnZoomIn;
    this.btnZoomOut = btnZoomOut;
    this.cancelGotoScreen = cancelGotoScreen;
    this.cancelOnScreen = cancelOnScreen;
    this.captureInfo = captureInfo;
    this.captureInfoCardview = captureInfoCardview;
    this.gotoLayout = gotoLayout;
    this.gotoTarget = gotoTarget;
    this.hiddenButton = hiddenButton;
    this.layoutCapture = layoutCapture;
    this.layoutGotoScreen = layoutGotoScreen;
    this.layoutWaypointScreen = layoutWaypointScreen;
    this.lblEhe = lblEhe;
    this.lblGpsName = lblGpsName;
    this.lblPdop = lblPdop;
    this.lblSat = lblSat;
    this.legendBtn = legendBtn;
    this.legendView = legendView;
    this.mapView = mapView;
    this.measureTarget = measureTarget;
    this.pauseCapture = pauseCapture;
    this.savedOnScreen = savedOnScreen;
    this.signalInfoCardview = signalInfoCardview;
    this.startGoto = startGoto;
    this.stopCapture = stopCapture;
    this.undoCapture = undoCapture;
  }

  /**
   * Returns the root that was passed to bind, typed as FrameLayout. On the inflate paths this is
   * the freshly inflated layout root.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating with no parent and no attach. Without a parent, LayoutInflater has no
   * ViewGroup to build layout parameters from, so the root's layout attributes are not applied.
   */
  @NonNull
  public static FragmentMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToParent forced to false, so the inflater returns the layout root itself
   * rather than the parent, and then adds the root by hand when asked. A true attachToParent needs
   * a non-null parent, because addView is called on it directly.
   */
  @NonNull
  public static FragmentMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent here, even when not attaching, lets the inflater build layout parameters for
    // the root that suit the parent's type.
    View root = inflater.inflate(R.layout.fragment_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding the inflated root rather than the parent keeps the lookups scoped to this layout's
    // own views.
    return bind(root);
  }

  /**
   * Builds a binding from an existing view tree. Each required id is looked up in a fixed order,
   * and the first absent one aborts with a NullPointerException that names that resource.
   */
  @NonNull
  public static FragmentMapBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress. Each step assigns it before searching, so a break
    // leaves it set to the id that was not found, and the code after the block turns that id into
    // a name.
    int id;
    // A labelled block used as an early exit. Any break skips the constructor call and falls
    // through to the throw, while reaching the return exits normally, so the throw runs only when
    // a view was missing.
    missingId: {
      id = R.id.add_pin_target;
      // ViewBindings.findChildViewById searches the children of rootView and their descendants for
      // the id and returns null when nothing matches. The result is cast to the declared type, so
      // a match of another class fails with ClassCastException.
      ImageView addPinTarget = ViewBindings.findChildViewById(rootView, id);
      if (addPinTarget == null) {
        break missingId;
      }

      id = R.id.bearing_info;
      TextView bearingInfo = ViewBindings.findChildViewById(rootView, id);
      if (bearingInfo == null) {
        break missingId;
      }

      id = R.id.btn_add_line;
      MaterialButton btnAddLine = ViewBindings.findChildViewById(rootView, id);
      if (btnAddLine == null) {
        break missingId;
      }

      id = R.id.btn_add_waypoint;
      MaterialButton btnAddWaypoint = ViewBindings.findChildViewById(rootView, id);
      if (btnAddWaypoint == null) {
        break missingId;
      }

      id = R.id.btn_auto_pan;
      MaterialButton btnAutoPan = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoPan == null) {
        break missingId;
      }

      id = R.id.btn_confirm_goto_screen;
      MaterialButton btnConfirmGotoScreen = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmGotoScreen == null) {
        break missingId;
      }

      id = R.id.btn_draw;
      MaterialButton btnDraw = ViewBindings.findChildViewById(rootView, id);
      if (btnDraw == null) {
        break missingId;
      }

      id = R.id.btn_expand;
      MaterialButton btnExpand = ViewBindings.findChildViewById(rootView, id);
      if (btnExpand == null) {
        break missingId;
      }

      id = R.id.btn_go_to;
      MaterialButton btnGoTo = ViewBindings.findChildViewById(rootView, id);
      if (btnGoTo == null) {
        break missingId;
      }

      id = R.id.btn_info;
      MaterialButton btnInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnInfo == null) {
        break missingId;
      }

      // Looked up as a plain Button to match the field type.
      id = R.id.btn_lock;
      Button btnLock = ViewBindings.findChildViewById(rootView, id);
      if (btnLock == null) {
        break missingId;
      }

      id = R.id.btn_measure;
      MaterialButton btnMeasure = ViewBindings.findChildViewById(rootView, id);
      if (btnMeasure == null) {
        break missingId;
      }

      id = R.id.btn_show_compass;
      MaterialButton btnShowCompass = ViewBindings.findChildViewById(rootView, id);
      if (btnShowCompass == null) {
        break missingId;
      }

      id = R.id.btn_zoom_in;
      MaterialButton btnZoomIn = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomIn == null) {
        break missingId;
      }

      id = R.id.btn_zoom_out;
      MaterialButton btnZoomOut = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomOut == null) {
        break missingId;
      }

      id = R.id.cancel_goto_screen;
      MaterialButton cancelGotoScreen = ViewBindings.findChildViewById(rootView, id);
      if (cancelGotoScreen == null) {
        break missingId;
      }

      id = R.id.cancel_on_screen;
      MaterialButton cancelOnScreen = ViewBindings.findChildViewById(rootView, id);
      if (cancelOnScreen == null) {
        break missingId;
      }

      id = R.id.capture_info;
      TextView captureInfo = ViewBindings.findChildViewById(rootView, id);
      if (captureInfo == null) {
        break missingId;
      }

      id = R.id.capture_info_cardview;
      LinearLayout captureInfoCardview = ViewBindings.findChildViewById(rootView, id);
      if (captureInfoCardview == null) {
        break missingId;
      }

      id = R.id.goto_layout;
      LinearLayout gotoLayout = ViewBindings.findChildViewById(rootView, id);
      if (gotoLayout == null) {
        break missingId;
      }

      id = R.id.goto_target;
      ImageView gotoTarget = ViewBindings.findChildViewById(rootView, id);
      if (gotoTarget == null) {
        break missingId;
      }

      id = R.id.hidden_button;
      LinearLayout hiddenButton = ViewBindings.findChildViewById(rootView, id);
      if (hiddenButton == null) {
        break missingId;
      }

      id = R.id.layout_capture;
      ConstraintLayout layoutCapture = ViewBindings.findChildViewById(rootView, id);
      if (layoutCapture == null) {
        break missingId;
      }

      id = R.id.layout_goto_screen;
      LinearLayout layoutGotoScreen = ViewBindings.findChildViewById(rootView, id);
      if (layoutGotoScreen == null) {
        break missingId;
      }

      id = R.id.layout_waypoint_screen;
      LinearLayout layoutWaypointScreen = ViewBindings.findChildViewById(rootView, id);
      if (layoutWaypointScreen == null) {
        break missingId;
      }

      id = R.id.lbl_ehe;
      TextView lblEhe = ViewBindings.findChildViewById(rootView, id);
      if (lblEhe == null) {
        break missingId;
      }

      id = R.id.lbl_gps_name;
      TextView lblGpsName = ViewBindings.findChildViewById(rootView, id);
      if (lblGpsName == null) {
        break missingId;
      }

      id = R.id.lbl_pdop;
      TextView lblPdop = ViewBindings.findChildViewById(rootView, id);
      if (lblPdop == null) {
        break missingId;
      }

      id = R.id.lbl_sat;
      TextView lblSat = ViewBindings.findChildViewById(rootView, id);
      if (lblSat == null) {
        break missingId;
      }

      id = R.id.legend_btn;
      Button legendBtn = ViewBindings.findChildViewById(rootView, id);
      if (legendBtn == null) {
        break missingId;
      }

      id = R.id.legend_view;
      LinearLayout legendView = ViewBindings.findChildViewById(rootView, id);
      if (legendView == null) {
        break missingId;
      }

      // Example: if the layout lacked map_view, every lookup up to legend_view would succeed. The
      // break would then leave id at R.id.map_view, and the message would read "Missing required
      // view with ID: " followed by that resource's full name in package:id/map_view form.
      id = R.id.map_view;
      GsfMapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.measure_target;
      ImageView measureTarget = ViewBindings.findChildViewById(rootView, id);
      if (measureTarget == null) {
        break missingId;
      }

      id = R.id.pause_capture;
      MaterialButton pauseCapture = ViewBindings.findChildViewById(rootView, id);
      if (pauseCapture == null) {
        break missingId;
      }

      id = R.id.saved_on_screen;
      MaterialButton savedOnScreen = ViewBindings.findChildViewById(rootView, id);
      if (savedOnScreen == null) {
        break missingId;
      }

      id = R.id.signal_info_cardview;
      ConstraintLayout signalInfoCardview = ViewBindings.findChildViewById(rootView, id);
      if (signalInfoCardview == null) {
        break missingId;
      }

      // This id name keeps its capital G, so R.id.start_Goto is the constant the layout must
      // define.
      id = R.id.start_Goto;
      CardView startGoto = ViewBindings.findChildViewById(rootView, id);
      if (startGoto == null) {
        break missingId;
      }

      id = R.id.stop_capture;
      MaterialButton stopCapture = ViewBindings.findChildViewById(rootView, id);
      if (stopCapture == null) {
        break missingId;
      }

      id = R.id.undo_capture;
      MaterialButton undoCapture = ViewBindings.findChildViewById(rootView, id);
      if (undoCapture == null) {
        break missingId;
      }

      // Reached only after all 39 lookups have succeeded. The cast of rootView to FrameLayout
      // happens only here, so a missing view is always reported before a wrong root type.
      return new FragmentMapBinding((FrameLayout) rootView, addPinTarget, bearingInfo, btnAddLine,
          btnAddWaypoint, btnAutoPan, btnConfirmGotoScreen, btnDraw, btnExpand, btnGoTo, btnInfo,
          btnLock, btnMeasure, btnShowCompass, btnZoomIn, btnZoomOut, cancelGotoScreen,
          cancelOnScreen, captureInfo, captureInfoCardview, gotoLayout, gotoTarget, hiddenButton,
          layoutCapture, layoutGotoScreen, layoutWaypointScreen, lblEhe, lblGpsName, lblPdop,
          lblSat, legendBtn, legendView, mapView, measureTarget, pauseCapture, savedOnScreen,
          signalInfoCardview, startGoto, stopCapture, undoCapture);
    }
    // Turns the numeric id left by the failed step into its resource name, so the message says
    // which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
