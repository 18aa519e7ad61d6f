/*
 * Gives typed access to the activity_sky_view layout: a group of text views, two nested layouts
 * and a PolarView. inflate builds the tree and passes the root to bind. bind looks up each child
 * by id in field order and takes the root by cast. It returns an instance whose final fields hold
 * the views, or throws a NullPointerException naming the first id it could not find.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;
import ca.norvatro.gsfmobile.skyView.PolarView;

public final class ActivitySkyViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Ten of the fields from here down are TextViews. Their ids match the field names exactly, and
   * bind is the only place that pairs each id with its field.
   */
  @NonNull
  public final TextView BEDNbr;

  @NonNull
  public final TextView GALNbr;

  @NonNull
  public final TextView GLONbr;

  @NonNull
  public final TextView GPSName;

  @NonNull
  public final TextView GPSNbr;

  @NonNull
  public final TextView SatNbr;

  @NonNull
  public final TextView TxtLat;

  @NonNull
  public final TextView TxtLatDMS;

  @NonNull
  public final TextView TxtLong;

  @NonNull
  public final TextView TxtLongDMS;

  /**
   * Same object as rootView: bind takes it by casting the root, not by lookup.
   */
  @NonNull
  public final ConstraintLayout coordinatorLayout;

  /**
   * A ConstraintLayout found below the root by id, so it is a separate object from
   * coordinatorLayout.
   */
  @NonNull
  public final ConstraintLayout corrdinateLayout;

  @NonNull
  public final TextView labelTxtLat;

  @NonNull
  public final TextView labelTxtLong;

  @NonNull
  public final LinearLayout linearView;

  /**
   * Bound by exact type: a view under polarView of another class throws ClassCastException rather
   * than the missing-view error.
   */
  @NonNull
  public final PolarView polarView;

  private ActivitySkyViewBinding(@NonNull ConstraintLayout rootView, @NonNull TextView BEDNbr,
      @NonNull TextView GALNbr, @NonNull TextView GLONbr, @NonNull TextView GPSName,
      @NonNull TextView GPSNbr, @NonNull TextView SatNbr, @NonNull TextView TxtLat,
      @NonNull TextView TxtLatDMS, @NonNull TextView TxtLong, @NonNull TextView TxtLongDMS,
      @NonNull ConstraintLayout coordinatorLayout, @NonNull ConstraintLayout corrdinateLayout,
      @NonNull TextView labelTxtLat, @NonNull TextView labelTxtLong,
      @NonNull LinearLayout linearView, @NonNull PolarView polarView) {
    this.rootView = rootView;
    this.BEDNbr = BEDNbr;
    this.GALNbr = GALNbr;
    this.GLONbr = GLONbr;
    this.GPSName = GPSName;
    this.GPSNbr = GPSNbr;
    this.SatNbr = SatNbr;
    this.TxtLat = TxtLat;
    this.TxtLatDMS = TxtLatDMS;
    this.TxtLong = TxtLong;
    this.TxtLongDMS = TxtLongDMS;
    this.coordinatorLayout = coordinatorLayout;
    this.corrdinateLayout = corrdinateLayout;
    this.labelTxtLat = labelTxtLat;
    this.labelTxtLong = labelTxtLong;
    this.linearView = linearView;
    this.polarView = polarView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySkyViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is detached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySkyViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so bind receives the layout root itself, while parent still provides
    // layout params. A true attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_sky_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySkyViewBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      // Each step sets id before searching, so a break leaves id on the view that failed. With
      // both BEDNbr and SatNbr missing, only BEDNbr is reported.
      id = R.id.BEDNbr;
      TextView BEDNbr = ViewBindings.findChildViewById(rootView, id);
      if (BEDNbr == null) {
        break missingId;
      }

      id = R.id.GALNbr;
      TextView GALNbr = ViewBindings.findChildViewById(rootView, id);
      if (GALNbr == null) {
        break missingId;
      }

      id = R.id.GLONbr;
      TextView GLONbr = ViewBindings.findChildViewById(rootView, id);
      if (GLONbr == null) {
        break missingId;
      }

      id = R.id.GPSName;
      TextView GPSName = ViewBindings.findChildViewById(rootView, id);
      if (GPSName == null) {
        break missingId;
      }

      id = R.id.GPSNbr;
      TextView GPSNbr = ViewBindings.findChildViewById(rootView, id);
      if (GPSNbr == null) {
        break missingId;
      }

      id = R.id.SatNbr;
      TextView SatNbr = ViewBindings.findChildViewById(rootView, id);
      if (SatNbr == null) {
        break missingId;
      }

      id = R.id.TxtLat;
      TextView TxtLat = ViewBindings.findChildViewById(rootView, id);
      if (TxtLat == null) {
        break missingId;
      }

      id = R.id.TxtLatDMS;
      TextView TxtLatDMS = ViewBindings.findChildViewById(rootView, id);
      if (TxtLatDMS == null) {
        break missingId;
      }

      id = R.id.TxtLong;
      TextView TxtLong = ViewBindings.findChildViewById(rootView, id);
      if (TxtLong == null) {
        break missingId;
      }

      id = R.id.TxtLongDMS;
      TextView TxtLongDMS = ViewBindings.findChildViewById(rootView, id);
      if (TxtLongDMS == null) {
        break missingId;
      }

      // The root is cast because findChildViewById searches only descendants of rootView. A root
      // of another type throws ClassCastException here.
      ConstraintLayout coordinatorLayout = (ConstraintLayout) rootView;

      id = R.id.corrdinateLayout;
      ConstraintLayout corrdinateLayout = ViewBindings.findChildViewById(rootView, id);
      if (corrdinateLayout == null) {
        break missingId;
      }

      id = R.id.labelTxtLat;
      TextView labelTxtLat = ViewBindings.findChildViewById(rootView, id);
      if (labelTxtLat == null) {
        break missingId;
      }

      id = R.id.labelTxtLong;
      TextView labelTxtLong = ViewBindings.findChildViewById(rootView, id);
      if (labelTxtLong == null) {
        break missingId;
      }

      id = R.id.linearView;
      LinearLayout linearView = ViewBindings.findChildViewById(rootView, id);
      if (linearView == null) {
        break missingId;
      }

      id = R.id.polarView;
      PolarView polarView = ViewBindings.findChildViewById(rootView, id);
      if (polarView == null) {
        break missingId;
      }

      // The arguments are positional, and twelve are TextViews, so swapping two would still
      // compile but bind the wrong views. Their order must match the constructor's parameters one
      // for one.
      return new ActivitySkyViewBinding((ConstraintLayout) rootView, BEDNbr, GALNbr, GLONbr, GPSName, GPSNbr, SatNbr, TxtLat, TxtLatDMS, TxtLong, TxtLongDMS, coordinatorLayout, corrdinateLayout, labelTxtLat, labelTxtLong, linearView, polarView);
    }
    // Example: if TxtLat is missing, id holds R.id.TxtLat, and the message ends with a name such
    // as <package>:id/TxtLat.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
