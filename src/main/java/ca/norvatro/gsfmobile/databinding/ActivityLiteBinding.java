/*
 * Keeps typed references to the eight MaterialButtons of the activity_lite layout, under a
 * LinearLayout root. inflate builds the layout and passes the root to bind, which looks up the
 * buttons by id one after another and hands them to the private constructor. bind returns a
 * binding only when all eight are found and the root is a LinearLayout; otherwise it throws.
 * Callers reach each button directly through the public final fields.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;

public final class ActivityLiteBinding implements ViewBinding {
  /**
   * Root of the layout, returned by getRoot; its type follows from the cast in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * All eight public fields are MaterialButtons, and each is assigned once in the constructor and
   * never changed.
   */
  @NonNull
  public final MaterialButton btnAndroidReception;

  @NonNull
  public final MaterialButton btnAndroidSent;

  @NonNull
  public final MaterialButton btnFtpTransfer;

  @NonNull
  public final MaterialButton btnListManager;

  @NonNull
  public final MaterialButton btnReceiveGsfnav;

  @NonNull
  public final MaterialButton btnSendSupervisorApproaching;

  @NonNull
  public final MaterialButton btnSettings;

  @NonNull
  public final MaterialButton btnWeekStats;

  /**
   * Private, so bind is the only creator, and none of the eight buttons can be null.
   */
  private ActivityLiteBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAndroidReception, @NonNull MaterialButton btnAndroidSent,
      @NonNull MaterialButton btnFtpTransfer, @NonNull MaterialButton btnListManager,
      @NonNull MaterialButton btnReceiveGsfnav,
      @NonNull MaterialButton btnSendSupervisorApproaching, @NonNull MaterialButton btnSettings,
      @NonNull MaterialButton btnWeekStats) {
    this.rootView = rootView;
    this.btnAndroidReception = btnAndroidReception;
    this.btnAndroidSent = btnAndroidSent;
    this.btnFtpTransfer = btnFtpTransfer;
    this.btnListManager = btnListManager;
    this.btnReceiveGsfnav = btnReceiveGsfnav;
    this.btnSendSupervisorApproaching = btnSendSupervisorApproaching;
    this.btnSettings = btnSettings;
    this.btnWeekStats = btnWeekStats;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLiteBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the root comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; the addView below does so only when attachToParent is true, and
    // then parent must be non-null.
    View root = inflater.inflate(R.layout.activity_lite, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLiteBinding bind(@NonNull View rootView) {
    // Looks up each required view; leaves the block with the id of the first missing one.
    int id;
    missingId: {
      id = R.id.btn_android_reception;
      // Each lookup expects a MaterialButton; a view of another type under one of these ids throws
      // ClassCastException rather than being reported as missing.
      MaterialButton btnAndroidReception = ViewBindings.findChildViewById(rootView, id);
      if (btnAndroidReception == null) {
        break missingId;
      }

      id = R.id.btn_android_sent;
      MaterialButton btnAndroidSent = ViewBindings.findChildViewById(rootView, id);
      if (btnAndroidSent == null) {
        break missingId;
      }

      id = R.id.btn_ftp_transfer;
      MaterialButton btnFtpTransfer = ViewBindings.findChildViewById(rootView, id);
      if (btnFtpTransfer == null) {
        break missingId;
      }

      id = R.id.btn_list_manager;
      MaterialButton btnListManager = ViewBindings.findChildViewById(rootView, id);
      if (btnListManager == null) {
        break missingId;
      }

      id = R.id.btn_receive_gsfnav;
      MaterialButton btnReceiveGsfnav = ViewBindings.findChildViewById(rootView, id);
      if (btnReceiveGsfnav == null) {
        break missingId;
      }

      id = R.id.btn_send_supervisor_approaching;
      MaterialButton btnSendSupervisorApproaching = ViewBindings.findChildViewById(rootView, id);
      if (btnSendSupervisorApproaching == null) {
        break missingId;
      }

      id = R.id.btn_settings;
      MaterialButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btn_week_stats;
      MaterialButton btnWeekStats = ViewBindings.findChildViewById(rootView, id);
      if (btnWeekStats == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all eight buttons are found, so a wrong root
      // type shows up as ClassCastException at this point.
      return new ActivityLiteBinding((LinearLayout) rootView, btnAndroidReception, btnAndroidSent,
          btnFtpTransfer, btnListManager, btnReceiveGsfnav, btnSendSupervisorApproaching,
          btnSettings, btnWeekStats);
    }
    // id holds the first id whose lookup returned null. For example, with the first five buttons
    // present and btn_send_supervisor_approaching absent, the message names that id, and
    // btn_settings and btn_week_stats are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
