/*
 * Binds the dialog_export_gsflog layout, rooted in a ConstraintLayout, to typed fields for two
 * buttons, a ListView, a ProgressBar and the root itself. The inflate overloads inflate the layout
 * and pass it to bind, which finds each child by id and throws NullPointerException naming the
 * first one missing. The private constructor is reached only from bind, so every field is set once
 * and is non-null. getRoot and dialogExportLogRoot return the same object.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;

public final class DialogExportGsflogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnFilter;

  @NonNull
  public final MaterialButton btnSend;

  /**
   * Same object as rootView: bind takes it from the root view itself, not from a child lookup.
   */
  @NonNull
  public final ConstraintLayout dialogExportLogRoot;

  @NonNull
  public final ListView lst2downloadFtp;

  @NonNull
  public final ProgressBar progressCloudImport;

  private DialogExportGsflogBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnFilter, @NonNull MaterialButton btnSend,
      @NonNull ConstraintLayout dialogExportLogRoot, @NonNull ListView lst2downloadFtp,
      @NonNull ProgressBar progressCloudImport) {
    this.rootView = rootView;
    this.btnFilter = btnFilter;
    this.btnSend = btnSend;
    this.dialogExportLogRoot = dialogExportLogRoot;
    this.lst2downloadFtp = lst2downloadFtp;
    this.progressCloudImport = progressCloudImport;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogExportGsflogBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, leaving the inflated root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogExportGsflogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never left to the inflater; when attachToParent is true the root is added by
    // hand below, so parent must then be non-null or addView throws.
    View root = inflater.inflate(R.layout.dialog_export_gsflog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogExportGsflogBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by name.
    int id;
    // Lookups run in this order and stop at the first null; if lst2download_ftp is missing, the
    // buttons are found, id is set to R.id.lst2download_ftp, and the progress bar is never looked
    // up.
    missingId: {
      id = R.id.btn_filter;
      MaterialButton btnFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnFilter == null) {
        break missingId;
      }

      id = R.id.btn_send;
      MaterialButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      // No lookup or null check is needed because this is the root cast, so it can never be the
      // view reported as missing; a root that is not a ConstraintLayout throws ClassCastException
      // here.
      ConstraintLayout dialogExportLogRoot = (ConstraintLayout) rootView;

      id = R.id.lst2download_ftp;
      ListView lst2downloadFtp = ViewBindings.findChildViewById(rootView, id);
      if (lst2downloadFtp == null) {
        break missingId;
      }

      id = R.id.progress_cloud_import;
      ProgressBar progressCloudImport = ViewBindings.findChildViewById(rootView, id);
      if (progressCloudImport == null) {
        break missingId;
      }

      return new DialogExportGsflogBinding((ConstraintLayout) rootView, btnFilter, btnSend,
          dialogExportLogRoot, lst2downloadFtp, progressCloudImport);
    }
    // id still holds the value set just before the failed lookup, so the message names that view's
    // resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
