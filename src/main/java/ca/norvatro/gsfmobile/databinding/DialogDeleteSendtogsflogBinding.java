/*
 * Binds the dialog_delete_sendtogsflog layout to an object with public final fields for its views.
 * These are two MaterialButtons, a ProgressBar, a RecyclerView, a LinearLayout and a CheckBox, all
 * under a CardView root. inflate builds the view tree and passes the root to bind. bind finds all
 * six children by id and creates the instance, or throws naming the first id it could not find.
 * The binding only holds the references; populating the RecyclerView and driving the progress bar
 * and checkbox is left to the code that uses the fields.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;

public final class DialogDeleteSendtogsflogBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnDelete;

  @NonNull
  public final ProgressBar deleteProgress;

  /**
   * Only the view reference is held here; the binding sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView filterList;

  @NonNull
  public final LinearLayout filterView;

  @NonNull
  public final CheckBox selectAllCheckbox;

  private DialogDeleteSendtogsflogBinding(@NonNull CardView rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnDelete,
      @NonNull ProgressBar deleteProgress, @NonNull RecyclerView filterList,
      @NonNull LinearLayout filterView, @NonNull CheckBox selectAllCheckbox) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnDelete = btnDelete;
    this.deleteProgress = deleteProgress;
    this.filterList = filterList;
    this.filterView = filterView;
    this.selectAllCheckbox = selectAllCheckbox;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDeleteSendtogsflogBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is not attached and the caller decides where it goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDeleteSendtogsflogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params during inflation. Attaching happens
    // separately, and that requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_delete_sendtogsflog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDeleteSendtogsflogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run top to bottom. The first null breaks out with id naming that view, so later
    // views are not searched once one is missing.
    missingId: {
      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_delete;
      MaterialButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.delete_progress;
      ProgressBar deleteProgress = ViewBindings.findChildViewById(rootView, id);
      if (deleteProgress == null) {
        break missingId;
      }

      id = R.id.filter_list;
      // The result must really be a RecyclerView; a view of another class under filter_list would
      // throw ClassCastException on this assignment.
      RecyclerView filterList = ViewBindings.findChildViewById(rootView, id);
      if (filterList == null) {
        break missingId;
      }

      id = R.id.filter_view;
      LinearLayout filterView = ViewBindings.findChildViewById(rootView, id);
      if (filterView == null) {
        break missingId;
      }

      id = R.id.select_all_checkbox;
      CheckBox selectAllCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (selectAllCheckbox == null) {
        break missingId;
      }

      // The root is cast to CardView without a check, which matches only while the layout's top
      // element is a CardView.
      return new DialogDeleteSendtogsflogBinding((CardView) rootView, btnCancel, btnDelete,
          deleteProgress, filterList, filterView, selectAllCheckbox);
    }
    // Produces the full resource name of the missing id for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
