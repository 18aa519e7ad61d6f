/*
 * Keeps typed references to the activity_license layout, whose root is a ConstraintLayout. inflate
 * builds the layout and passes the root to bind. bind looks up six views, takes the root itself as
 * main, then looks up the four licence text fields, all in a fixed order, before calling the
 * private constructor. A binding is returned only when every lookup succeeds; otherwise bind
 * throws, naming the first missing id. main and rootView end up referring to the same object.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;

public final class ActivityLicenseBinding implements ViewBinding {
  /**
   * Root of the layout, returned by getRoot. The main field holds this same view.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView appTitle;

  @NonNull
  public final MaterialButton btnNext;

  @NonNull
  public final ImageView gifUnlockView;

  @NonNull
  public final TextView lblOpenLite;

  @NonNull
  public final TextView licenseTitle;

  @NonNull
  public final ImageView logoImg;

  /**
   * Not looked up as a child: bind assigns it the root view itself, so it can never be missing.
   */
  @NonNull
  public final ConstraintLayout main;

  /**
   * The four licence fields are separate EditTexts, resolved in the order 1 to 4.
   */
  @NonNull
  public final EditText txtLicence1;

  @NonNull
  public final EditText txtLicence2;

  @NonNull
  public final EditText txtLicence3;

  @NonNull
  public final EditText txtLicence4;

  /**
   * This constructor is only reached from bind, after every looked-up view has been checked
   * against null.
   */
  private ActivityLicenseBinding(@NonNull ConstraintLayout rootView, @NonNull TextView appTitle,
      @NonNull MaterialButton btnNext, @NonNull ImageView gifUnlockView,
      @NonNull TextView lblOpenLite, @NonNull TextView licenseTitle, @NonNull ImageView logoImg,
      @NonNull ConstraintLayout main, @NonNull EditText txtLicence1, @NonNull EditText txtLicence2,
      @NonNull EditText txtLicence3, @NonNull EditText txtLicence4) {
    this.rootView = rootView;
    this.appTitle = appTitle;
    this.btnNext = btnNext;
    this.gifUnlockView = gifUnlockView;
    this.lblOpenLite = lblOpenLite;
    this.licenseTitle = licenseTitle;
    this.logoImg = logoImg;
    this.main = main;
    this.txtLicence1 = txtLicence1;
    this.txtLicence2 = txtLicence2;
    this.txtLicence3 = txtLicence3;
    this.txtLicence4 = txtLicence4;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLicenseBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload passes no parent, so the root is returned detached and without container
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLicenseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is false here so that attaching happens only through the addView below. That
    // call needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_license, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLicenseBinding bind(@NonNull View rootView) {
    // Looks up each required view; leaves the block with the id of the first missing one.
    int id;
    missingId: {
      id = R.id.app_title;
      TextView appTitle = ViewBindings.findChildViewById(rootView, id);
      if (appTitle == null) {
        break missingId;
      }

      id = R.id.btn_next;
      // This lookup must resolve to a MaterialButton; any other view type under btn_next throws
      // ClassCastException on assignment.
      MaterialButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.gif_unlock_view;
      ImageView gifUnlockView = ViewBindings.findChildViewById(rootView, id);
      if (gifUnlockView == null) {
        break missingId;
      }

      id = R.id.lbl_open_lite;
      TextView lblOpenLite = ViewBindings.findChildViewById(rootView, id);
      if (lblOpenLite == null) {
        break missingId;
      }

      id = R.id.license_title;
      TextView licenseTitle = ViewBindings.findChildViewById(rootView, id);
      if (licenseTitle == null) {
        break missingId;
      }

      id = R.id.logo_img;
      ImageView logoImg = ViewBindings.findChildViewById(rootView, id);
      if (logoImg == null) {
        break missingId;
      }

      // main is the root cast to ConstraintLayout, with no lookup and no null check. A root of
      // another type throws ClassCastException here, before the licence fields are searched.
      ConstraintLayout main = (ConstraintLayout) rootView;

      // The licence field lookups come after main, so a wrong root type is reported as
      // ClassCastException even if a licence field is also missing.
      id = R.id.txt_licence_1;
      EditText txtLicence1 = ViewBindings.findChildViewById(rootView, id);
      if (txtLicence1 == null) {
        break missingId;
      }

      id = R.id.txt_licence_2;
      EditText txtLicence2 = ViewBindings.findChildViewById(rootView, id);
      if (txtLicence2 == null) {
        break missingId;
      }

      id = R.id.txt_licence_3;
      EditText txtLicence3 = ViewBindings.findChildViewById(rootView, id);
      if (txtLicence3 == null) {
        break missingId;
      }

      id = R.id.txt_licence_4;
      EditText txtLicence4 = ViewBindings.findChildViewById(rootView, id);
      if (txtLicence4 == null) {
        break missingId;
      }

      return new ActivityLicenseBinding((ConstraintLayout) rootView, appTitle, btnNext,
          gifUnlockView, lblOpenLite, licenseTitle, logoImg, main, txtLicence1, txtLicence2,
          txtLicence3, txtLicence4);
    }
    // id names the lookup that failed. For example, if txt_licence_3 is absent, the first two
    // licence fields pass and the message names txt_licence_3.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
