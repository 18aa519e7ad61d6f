/*
 * Binds the dialog_identify layout, rooted in a FrameLayout, to eleven typed fields: four
 * MaterialButtons, two ImageButtons, container layouts, a TableLayout, a ScrollView and a title
 * TextView. Both inflate overloads end in bind, which looks up each view by id in a fixed order
 * and throws NullPointerException naming the first missing one. The private constructor is reached
 * only after every lookup succeeds, so all fields are non-null. The binding only holds references;
 * filling the table, scrolling and wiring the buttons are done by callers.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;

public final class DialogIdentifyBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to FrameLayout and returned by getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnGoto;

  @NonNull
  public final MaterialButton btnIdentifyClose;

  /**
   * A ConstraintLayout container, not a button; it is bound as a ViewGroup so callers can reach it
   * directly.
   */
  @NonNull
  public final ConstraintLayout btnsIdentify;

  @NonNull
  public final MaterialButton editWaypoint;

  @NonNull
  public final MaterialButton exportWaypoint;

  @NonNull
  public final ImageButton identifyLeft;

  @NonNull
  public final ImageButton identifyRight;

  /**
   * A TableLayout, not a TextView; callers add rows to it rather than setting text.
   */
  @NonNull
  public final TableLayout identifyText;

  /**
   * Bound separately from the buttons it may contain, so callers can act on the container as a
   * whole.
   */
  @NonNull
  public final LinearLayout layoutSmallButtons;

  @NonNull
  public final ScrollView scrollable;

  @NonNull
  public final TextView titleIdentify;

  private DialogIdentifyBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnGoto,
      @NonNull MaterialButton btnIdentifyClose, @NonNull ConstraintLayout btnsIdentify,
      @NonNull MaterialButton editWaypoint, @NonNull MaterialButton exportWaypoint,
      @NonNull ImageButton identifyLeft, @NonNull ImageButton identifyRight,
      @NonNull TableLayout identifyText, @NonNull LinearLayout layoutSmallButtons,
      @NonNull ScrollView scrollable, @NonNull TextView titleIdentify) {
    this.rootView = rootView;
    this.btnGoto = btnGoto;
    this.btnIdentifyClose = btnIdentifyClose;
    this.btnsIdentify = btnsIdentify;
    this.editWaypoint = editWaypoint;
    this.exportWaypoint = exportWaypoint;
    this.identifyLeft = identifyLeft;
    this.identifyRight = identifyRight;
    this.identifyText = identifyText;
    this.layoutSmallButtons = layoutSmallButtons;
    this.scrollable = scrollable;
    this.titleIdentify = titleIdentify;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogIdentifyBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogIdentifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; the addView below does so when asked and then needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.dialog_identify, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogIdentifyBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by name.
    int id;
    // Eleven lookups run in the order below, and the first null breaks out with id holding that
    // view's id; e.g. if identify_text is missing, the first seven views are found, id becomes
    // R.id.identify_text, and the remaining three lookups are skipped.
    missingId: {
      id = R.id.btn_goto;
      MaterialButton btnGoto = ViewBindings.findChildViewById(rootView, id);
      if (btnGoto == null) {
        break missingId;
      }

      id = R.id.btn_identify_close;
      MaterialButton btnIdentifyClose = ViewBindings.findChildViewById(rootView, id);
      if (btnIdentifyClose == null) {
        break missingId;
      }

      id = R.id.btns_identify;
      ConstraintLayout btnsIdentify = ViewBindings.findChildViewById(rootView, id);
      if (btnsIdentify == null) {
        break missingId;
      }

      id = R.id.edit_waypoint;
      MaterialButton editWaypoint = ViewBindings.findChildViewById(rootView, id);
      if (editWaypoint == null) {
        break missingId;
      }

      id = R.id.export_waypoint;
      MaterialButton exportWaypoint = ViewBindings.findChildViewById(rootView, id);
      if (exportWaypoint == null) {
        break missingId;
      }

      id = R.id.identify_left;
      ImageButton identifyLeft = ViewBindings.findChildViewById(rootView, id);
      if (identifyLeft == null) {
        break missingId;
      }

      id = R.id.identify_right;
      ImageButton identifyRight = ViewBindings.findChildViewById(rootView, id);
      if (identifyRight == null) {
        break missingId;
      }

      // Expected as a TableLayout; a view of another class under this id throws ClassCastException
      // at this assignment rather than being reported as missing.
      id = R.id.identify_text;
      TableLayout identifyText = ViewBindings.findChildViewById(rootView, id);
      if (identifyText == null) {
        break missingId;
      }

      id = R.id.layout_small_buttons;
      LinearLayout layoutSmallButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutSmallButtons == null) {
        break missingId;
      }

      // The search covers only views below rootView, so the root itself is never matched even if
      // it carries this id.
      id = R.id.scrollable;
      ScrollView scrollable = ViewBindings.findChildViewById(rootView, id);
      if (scrollable == null) {
        break missingId;
      }

      id = R.id.title_identify;
      TextView titleIdentify = ViewBindings.findChildViewById(rootView, id);
      if (titleIdentify == null) {
        break missingId;
      }

      // Reached only when all eleven lookups returned non-null; the root cast to FrameLayout can
      // still throw ClassCastException here.
      return new DialogIdentifyBinding((FrameLayout) rootView, btnGoto, btnIdentifyClose,
          btnsIdentify, editWaypoint, exportWaypoint, identifyLeft, identifyRight, identifyText,
          layoutSmallButtons, scrollable, titleIdentify);
    }
    // Only a break leads here, so id names the first view whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
