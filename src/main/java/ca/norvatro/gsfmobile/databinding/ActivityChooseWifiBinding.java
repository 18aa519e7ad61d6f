/*
 * Keeps typed references to the activity_choose_wifi layout, whose root is a RelativeLayout.
 * inflate builds the layout and passes the root to bind, which looks up one button, two
 * LinearLayouts and one ListView by id in that order. The binding is returned only when all four
 * are found; otherwise bind throws naming the first missing id.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

public final class ActivityChooseWifiBinding implements ViewBinding {
  /**
   * Root of the layout, returned by getRoot and cast from the view given to bind.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnDeleteImport;

  @NonNull
  public final LinearLayout footerTiges;

  @NonNull
  public final LinearLayout layoutScanning;

  @NonNull
  public final ListView lstWifi;

  /**
   * Reachable only from bind, which has already checked each view against null.
   */
  private ActivityChooseWifiBinding(@NonNull RelativeLayout rootView,
      @NonNull Button btnDeleteImport, @NonNull LinearLayout footerTiges,
      @NonNull LinearLayout layoutScanning, @NonNull ListView lstWifi) {
    this.rootView = rootView;
    this.btnDeleteImport = btnDeleteImport;
    this.footerTiges = footerTiges;
    this.layoutScanning = layoutScanning;
    this.lstWifi = lstWifi;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChooseWifiBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is inflated without a parent, so it has no layout parameters from a container until
    // someone adds it to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChooseWifiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is deferred to the explicit addView below. It needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_choose_wifi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChooseWifiBinding bind(@NonNull View rootView) {
    // Looks up each required view; leaves the block with the id of the first missing one.
    int id;
    missingId: {
      id = R.id.btnDeleteImport;
      Button btnDeleteImport = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteImport == null) {
        break missingId;
      }

      id = R.id.footerTiges;
      // Both footerTiges and layoutScanning must be LinearLayouts, or the typed assignment throws
      // ClassCastException.
      LinearLayout footerTiges = ViewBindings.findChildViewById(rootView, id);
      if (footerTiges == null) {
        break missingId;
      }

      id = R.id.layoutScanning;
      LinearLayout layoutScanning = ViewBindings.findChildViewById(rootView, id);
      if (layoutScanning == null) {
        break missingId;
      }

      id = R.id.lstWifi;
      ListView lstWifi = ViewBindings.findChildViewById(rootView, id);
      if (lstWifi == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout fails on this cast with ClassCastException.
      return new ActivityChooseWifiBinding((RelativeLayout) rootView, btnDeleteImport, footerTiges,
          layoutScanning, lstWifi);
    }
    // id still holds the id whose lookup returned null. For example, if lstWifi alone is missing,
    // the message names lstWifi.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
