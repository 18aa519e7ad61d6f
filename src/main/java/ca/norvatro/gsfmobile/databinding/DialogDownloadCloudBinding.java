/*
 * Binds the dialog_download_cloud layout to typed references. inflate builds the view tree and
 * hands it to bind. bind looks up fourteen child views by id and passes them, with the root, to
 * the private constructor. Every field is final and set once there, so a binding object exists
 * only when all views were found. The first missing id stops the lookup and is reported by
 * resource name in a NullPointerException.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

public final class DialogDownloadCloudBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. It is the same object that bind also stores in
   * dialogDownloadCloudRoot.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnOk;

  /**
   * Not a child lookup: bind fills this with the root view itself, so this field and getRoot
   * return the same CardView.
   */
  @NonNull
  public final CardView dialogDownloadCloudRoot;

  @NonNull
  public final LinearLayout downloadBtn;

  @NonNull
  public final MaterialTextView lblNoMapsCloud;

  @NonNull
  public final TextView lblProgressStatus;

  @NonNull
  public final ListView lst2downloadFtp;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ProgressBar progressCloudImport;

  @NonNull
  public final RadioButton radioButtonGeopdf;

  @NonNull
  public final RadioButton radioButtonList;

  @NonNull
  public final RadioButton radioButtonMap;

  @NonNull
  public final RadioButton radioButtonTile;

  @NonNull
  public final RadioGroup radioGroup;

  @NonNull
  public final TextView title;

  /**
   * Private, so bind is the only way to build a binding; bind checks every view for null first,
   * and this constructor stores the references without further checks.
   */
  private DialogDownloadCloudBinding(@NonNull CardView rootView, @NonNull MaterialButton btnCancel,
      @NonNull MaterialButton btnOk, @NonNull CardView dialogDownloadCloudRoot,
      @NonNull LinearLayout downloadBtn, @NonNull MaterialTextView lblNoMapsCloud,
      @NonNull TextView lblProgressStatus, @NonNull ListView lst2downloadFtp,
      @NonNull ProgressBar progressBar, @NonNull ProgressBar progressCloudImport,
      @NonNull RadioButton radioButtonGeopdf, @NonNull RadioButton radioButtonList,
      @NonNull RadioButton radioButtonMap, @NonNull RadioButton radioButtonTile,
      @NonNull RadioGroup radioGroup, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnOk = btnOk;
    this.dialogDownloadCloudRoot = dialogDownloadCloudRoot;
    this.downloadBtn = downloadBtn;
    this.lblNoMapsCloud = lblNoMapsCloud;
    this.lblProgressStatus = lblProgressStatus;
    this.lst2downloadFtp = lst2downloadFtp;
    this.progressBar = progressBar;
    this.progressCloudImport = progressCloudImport;
    this.radioButtonGeopdf = radioButtonGeopdf;
    this.radioButtonList = radioButtonList;
    this.radioButtonMap = radioButtonMap;
    this.radioButtonTile = radioButtonTile;
    this.radioGroup = radioGroup;
    this.title = title;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDownloadCloudBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout params from the XML are not applied; the
    // caller adds getRoot to a dialog or container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDownloadCloudBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent so the root's layout params are built for it, but always with attach false.
    // That way inflate returns the layout's own root rather than parent, and bind receives the
    // right view.
    View root = inflater.inflate(R.layout.dialog_download_cloud, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must be non-null, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDownloadCloudBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Labeled block: any break skips the return and falls through to the error path below, with id
    // still holding the id that failed. Example: if btn_ok is absent, btn_cancel passes, id
    // becomes R.id.btn_ok, the break jumps out, and the exception names btn_ok; no later view is
    // checked.
    missingId: {
      id = R.id.btn_cancel;
      // The result takes the type of the variable, so a view of another class under this id fails
      // with ClassCastException here, not with the missing-view message.
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_ok;
      MaterialButton btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      // Taken by cast rather than looked up, because findChildViewById searches below the root. A
      // root that is not a CardView throws ClassCastException here, after the two button checks.
      CardView dialogDownloadCloudRoot = (CardView) rootView;

      id = R.id.download_btn;
      LinearLayout downloadBtn = ViewBindings.findChildViewById(rootView, id);
      if (downloadBtn == null) {
        break missingId;
      }

      id = R.id.lbl_no_maps_cloud;
      MaterialTextView lblNoMapsCloud = ViewBindings.findChildViewById(rootView, id);
      if (lblNoMapsCloud == null) {
        break missingId;
      }

      id = R.id.lbl_progress_status;
      TextView lblProgressStatus = ViewBindings.findChildViewById(rootView, id);
      if (lblProgressStatus == null) {
        break missingId;
      }

      id = R.id.lst2download_ftp;
      ListView lst2downloadFtp = ViewBindings.findChildViewById(rootView, id);
      if (lst2downloadFtp == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_cloud_import;
      ProgressBar progressCloudImport = ViewBindings.findChildViewById(rootView, id);
      if (progressCloudImport == null) {
        break missingId;
      }

      id = R.id.radio_button_geopdf;
      RadioButton radioButtonGeopdf = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonGeopdf == null) {
        break missingId;
      }

      id = R.id.radio_button_list;
      RadioButton radioButtonList = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonList == null) {
        break missingId;
      }

      id = R.id.radio_button_map;
      RadioButton radioButtonMap = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonMap == null) {
        break missingId;
      }

      id = R.id.radio_button_tile;
      RadioButton radioButtonTile = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonTile == null) {
        break missingId;
      }

      id = R.id.radio_group;
      RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, id);
      if (radioGroup == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups found a view. The root is cast again for the
      // private rootView field.
      return new DialogDownloadCloudBinding((CardView) rootView, btnCancel, btnOk,
          dialogDownloadCloudRoot, downloadBtn, lblNoMapsCloud, lblProgressStatus, lst2downloadFtp,
          progressBar, progressCloudImport, radioButtonGeopdf, radioButtonList, radioButtonMap,
          radioButtonTile, radioGroup, title);
    }
    // getResourceName returns the id's full package:type/entry name, which is what the exception
    // message below carries.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
