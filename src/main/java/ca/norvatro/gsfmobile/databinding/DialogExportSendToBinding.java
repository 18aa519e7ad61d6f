/*
 * Binds the dialog_export_send_to layout, rooted in a CardView, to typed fields: five buttons, an
 * EditText, a CheckBox and two TextViews. Callers either inflate the layout through one of the
 * inflate overloads or hand an inflated view to bind; both paths end in bind. bind resolves every
 * view by id in a fixed order and throws NullPointerException naming the first one missing. The
 * binding holds only view references; reading the checkbox state or the text entered is left to
 * the caller. The private constructor runs only after all nine lookups succeed.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;

public final class DialogExportSendToBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the view passed to bind, cast to CardView.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnCancelExport;

  @NonNull
  public final MaterialButton btnCloudExport;

  @NonNull
  public final MaterialButton btnGsflogExport;

  @NonNull
  public final MaterialButton btnGsfmobileExport;

  @NonNull
  public final MaterialButton btnGsfnavExport;

  /**
   * Holds the EditText itself, not its value; any parsing of the entered text happens outside this
   * class.
   */
  @NonNull
  public final EditText bufferDist;

  /**
   * The CheckBox found under the checkBuffer id, whose name keeps its camel case unlike the other
   * ids.
   */
  @NonNull
  public final CheckBox checkBuffer;

  @NonNull
  public final TextView lblUnit;

  @NonNull
  public final TextView title;

  private DialogExportSendToBinding(@NonNull CardView rootView,
      @NonNull MaterialButton btnCancelExport, @NonNull MaterialButton btnCloudExport,
      @NonNull MaterialButton btnGsflogExport, @NonNull MaterialButton btnGsfmobileExport,
      @NonNull MaterialButton btnGsfnavExport, @NonNull EditText bufferDist,
      @NonNull CheckBox checkBuffer, @NonNull TextView lblUnit, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnCancelExport = btnCancelExport;
    this.btnCloudExport = btnCloudExport;
    this.btnGsflogExport = btnGsflogExport;
    this.btnGsfmobileExport = btnGsfmobileExport;
    this.btnGsfnavExport = btnGsfnavExport;
    this.bufferDist = bufferDist;
    this.checkBuffer = checkBuffer;
    this.lblUnit = lblUnit;
    this.title = title;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogExportSendToBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the returned root is detached and has no container layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogExportSendToBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded to the inflater; the root is added by hand below, which
    // throws NullPointerException if parent is null while attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_export_send_to, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogExportSendToBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by name.
    int id;
    // Each null result breaks out with id unchanged; e.g. if only buffer_dist is missing, the five
    // buttons are found, id is set to R.id.buffer_dist, the last three lookups are skipped and the
    // exception names buffer_dist.
    missingId: {
      id = R.id.btn_cancel_export;
      MaterialButton btnCancelExport = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelExport == null) {
        break missingId;
      }

      id = R.id.btn_cloud_export;
      MaterialButton btnCloudExport = ViewBindings.findChildViewById(rootView, id);
      if (btnCloudExport == null) {
        break missingId;
      }

      id = R.id.btn_gsflog_export;
      MaterialButton btnGsflogExport = ViewBindings.findChildViewById(rootView, id);
      if (btnGsflogExport == null) {
        break missingId;
      }

      id = R.id.btn_gsfmobile_export;
      MaterialButton btnGsfmobileExport = ViewBindings.findChildViewById(rootView, id);
      if (btnGsfmobileExport == null) {
        break missingId;
      }

      id = R.id.btn_gsfnav_export;
      MaterialButton btnGsfnavExport = ViewBindings.findChildViewById(rootView, id);
      if (btnGsfnavExport == null) {
        break missingId;
      }

      id = R.id.buffer_dist;
      EditText bufferDist = ViewBindings.findChildViewById(rootView, id);
      if (bufferDist == null) {
        break missingId;
      }

      id = R.id.checkBuffer;
      CheckBox checkBuffer = ViewBindings.findChildViewById(rootView, id);
      if (checkBuffer == null) {
        break missingId;
      }

      id = R.id.lbl_unit;
      TextView lblUnit = ViewBindings.findChildViewById(rootView, id);
      if (lblUnit == null) {
        break missingId;
      }

      // The search covers only views under rootView, so a title id used in other layouts cannot
      // match a view outside this dialog.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new DialogExportSendToBinding((CardView) rootView, btnCancelExport, btnCloudExport,
          btnGsflogExport, btnGsfmobileExport, btnGsfnavExport, bufferDist, checkBuffer, lblUnit,
          title);
    }
    // Only a break reaches here; the resource name of the last id assigned becomes the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
