/*
 * Binds the fragment_capture_list layout to typed references: a ConstraintLayout root holding an
 * AppBarLayout, a Toolbar, three ImageButtons, a CheckBox, a Spinner and a RecyclerView. inflate
 * builds the layout and passes its root to bind, and bind can also be called on a view inflated
 * elsewhere. bind returns an instance only after finding all eight children among the root's
 * descendants and throws otherwise. Every public field of a returned binding is therefore non-null
 * and fixed for the binding's lifetime.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.appbar.AppBarLayout;

public final class FragmentCaptureListBinding implements ViewBinding {
  /**
   * Typed as ConstraintLayout because bind casts the root to it. getRoot returns this same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout appbarLayout;

  @NonNull
  public final ImageButton btnBatchExport;

  @NonNull
  public final ImageButton btnBatchImportLocal;

  @NonNull
  public final ImageButton btnOpenDeleteDialog;

  @NonNull
  public final CheckBox checkboxSelectAll;

  @NonNull
  public final RecyclerView dataListCapture;

  @NonNull
  public final Spinner spinnerListTable;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so bind is the only way to build an instance, and the non-null guarantee on every
   * field holds.
   */
  private FragmentCaptureListBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppBarLayout appbarLayout, @NonNull ImageButton btnBatchExport,
      @NonNull ImageButton btnBatchImportLocal, @NonNull ImageButton btnOpenDeleteDialog,
      @NonNull CheckBox checkboxSelectAll, @NonNull RecyclerView dataListCapture,
      @NonNull Spinner spinnerListTable, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appbarLayout = appbarLayout;
    this.btnBatchExport = btnBatchExport;
    this.btnBatchImportLocal = btnBatchImportLocal;
    this.btnOpenDeleteDialog = btnOpenDeleteDialog;
    this.checkboxSelectAll = checkboxSelectAll;
    this.dataListCapture = dataListCapture;
    this.spinnerListTable = spinnerListTable;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCaptureListBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout params come only from the layout file, and the root is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCaptureListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given to the inflater with attachToParent false so it can size the root's
    // LayoutParams. The optional attach follows as a separate addView, which throws
    // NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.fragment_capture_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCaptureListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run from appbar_layout to toolbar. id is set before each search so that, on the
    // first null, the labelled break leaves id naming the missing view and control falls to the
    // throw below.
    missingId: {
      id = R.id.appbar_layout;
      AppBarLayout appbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appbarLayout == null) {
        break missingId;
      }

      id = R.id.btn_batch_export;
      ImageButton btnBatchExport = ViewBindings.findChildViewById(rootView, id);
      if (btnBatchExport == null) {
        break missingId;
      }

      id = R.id.btn_batch_import_local;
      ImageButton btnBatchImportLocal = ViewBindings.findChildViewById(rootView, id);
      if (btnBatchImportLocal == null) {
        break missingId;
      }

      id = R.id.btn_open_delete_dialog;
      ImageButton btnOpenDeleteDialog = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenDeleteDialog == null) {
        break missingId;
      }

      id = R.id.checkbox_select_all;
      CheckBox checkboxSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (checkboxSelectAll == null) {
        break missingId;
      }

      id = R.id.data_list_capture;
      RecyclerView dataListCapture = ViewBindings.findChildViewById(rootView, id);
      if (dataListCapture == null) {
        break missingId;
      }

      id = R.id.spinner_list_table;
      Spinner spinnerListTable = ViewBindings.findChildViewById(rootView, id);
      if (spinnerListTable == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new FragmentCaptureListBinding((ConstraintLayout) rootView, appbarLayout,
          btnBatchExport, btnBatchImportLocal, btnOpenDeleteDialog, checkboxSelectAll,
          dataListCapture, spinnerListTable, toolbar);
    }
    // For example, a layout without the spinner gives a message ending in id/spinner_list_table
    // rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
