/*
 * Binds the dialog_export_feature layout, rooted in a CardView, to eleven typed child views.
 * inflate builds the view tree and calls bind. bind looks up each view by id in a fixed order and,
 * only if all are present, passes them to the private constructor, which stores them in final
 * fields. The first missing view aborts the lookup with a NullPointerException naming its id.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;

public final class DialogExportFeatureBinding implements ViewBinding {
  /**
   * Private; exposed through getRoot typed as CardView.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnCancelExport;

  @NonNull
  public final MaterialButton btnExportCloud;

  /**
   * A separate id from btnExportCloud and btnExportCloudTextView, so each of these views must
   * exist on its own in the layout.
   */
  @NonNull
  public final LinearLayout btnExportCloudLinearLayout;

  @NonNull
  public final TextView btnExportCloudTextView;

  @NonNull
  public final MaterialButton btnExportGeogsf;

  @NonNull
  public final MaterialButton btnExportGpx;

  @NonNull
  public final MaterialButton btnExportGsflog;

  /**
   * Plain EditText: bind only holds the reference, and any parsing of its text happens elsewhere.
   */
  @NonNull
  public final EditText distBuffer;

  @NonNull
  public final CheckBox generateBuffer;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView unitBuffer;

  /**
   * Private, so instances come only from bind, once every view was found.
   */
  private DialogExportFeatureBinding(@NonNull CardView rootView,
      @NonNull MaterialButton btnCancelExport, @NonNull MaterialButton btnExportCloud,
      @NonNull LinearLayout btnExportCloudLinearLayout, @NonNull TextView btnExportCloudTextView,
      @NonNull MaterialButton btnExportGeogsf, @NonNull MaterialButton btnExportGpx,
      @NonNull MaterialButton btnExportGsflog, @NonNull EditText distBuffer,
      @NonNull CheckBox generateBuffer, @NonNull TextView title, @NonNull TextView unitBuffer) {
    this.rootView = rootView;
    this.btnCancelExport = btnCancelExport;
    this.btnExportCloud = btnExportCloud;
    this.btnExportCloudLinearLayout = btnExportCloudLinearLayout;
    this.btnExportCloudTextView = btnExportCloudTextView;
    this.btnExportGeogsf = btnExportGeogsf;
    this.btnExportGpx = btnExportGpx;
    this.btnExportGsflog = btnExportGsflog;
    this.distBuffer = distBuffer;
    this.generateBuffer = generateBuffer;
    this.title = title;
    this.unitBuffer = unitBuffer;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogExportFeatureBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's XML layout params are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogExportFeatureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; attach stays false so bind receives the inflated root
    // instead of parent.
    View root = inflater.inflate(R.layout.dialog_export_feature, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogExportFeatureBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Labeled block: a break exits with id still set to the lookup that failed. Example: if
    // dist_buffer is absent, the seven button and cloud lookups pass, id becomes R.id.dist_buffer,
    // and the exception names it; generate_buffer, title and unit_buffer are not checked.
    missingId: {
      id = R.id.btn_cancel_export;
      // The view is cast to the variable's type, so a different class under this id throws
      // ClassCastException rather than the missing-view message.
      MaterialButton btnCancelExport = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelExport == null) {
        break missingId;
      }

      id = R.id.btn_export_cloud;
      MaterialButton btnExportCloud = ViewBindings.findChildViewById(rootView, id);
      if (btnExportCloud == null) {
        break missingId;
      }

      id = R.id.btn_export_cloud_linear_layout;
      LinearLayout btnExportCloudLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (btnExportCloudLinearLayout == null) {
        break missingId;
      }

      id = R.id.btn_export_cloud_text_view;
      TextView btnExportCloudTextView = ViewBindings.findChildViewById(rootView, id);
      if (btnExportCloudTextView == null) {
        break missingId;
      }

      id = R.id.btn_export_geogsf;
      MaterialButton btnExportGeogsf = ViewBindings.findChildViewById(rootView, id);
      if (btnExportGeogsf == null) {
        break missingId;
      }

      id = R.id.btn_export_gpx;
      MaterialButton btnExportGpx = ViewBindings.findChildViewById(rootView, id);
      if (btnExportGpx == null) {
        break missingId;
      }

      id = R.id.btn_export_gsflog;
      MaterialButton btnExportGsflog = ViewBindings.findChildViewById(rootView, id);
      if (btnExportGsflog == null) {
        break missingId;
      }

      id = R.id.dist_buffer;
      EditText distBuffer = ViewBindings.findChildViewById(rootView, id);
      if (distBuffer == null) {
        break missingId;
      }

      id = R.id.generate_buffer;
      CheckBox generateBuffer = ViewBindings.findChildViewById(rootView, id);
      if (generateBuffer == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.unit_buffer;
      TextView unitBuffer = ViewBindings.findChildViewById(rootView, id);
      if (unitBuffer == null) {
        break missingId;
      }

      // Reached only after all eleven lookups succeed; a root that is not a CardView fails this
      // cast with ClassCastException.
      return new DialogExportFeatureBinding((CardView) rootView, btnCancelExport, btnExportCloud,
          btnExportCloudLinearLayout, btnExportCloudTextView, btnExportGeogsf, btnExportGpx,
          btnExportGsflog, distBuffer, generateBuffer, title, unitBuffer);
    }
    // Converts the failing id to its package:type/entry name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
