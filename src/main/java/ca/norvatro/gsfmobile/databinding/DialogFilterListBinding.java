/*
 * Binds the dialog_filter_list layout, rooted in a CardView, to typed fields for a close button, a
 * RecyclerView, a LinearLayout and a select-all CheckBox. Inflation through either inflate
 * overload ends in bind, which can also take a view inflated elsewhere. bind finds each view by id
 * and throws NullPointerException naming the first missing one. The binding holds no adapter or
 * listener state; configuring the list and the checkbox is up to the caller.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;

public final class DialogFilterListBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton closeBtn;

  @NonNull
  public final RecyclerView filterList;

  @NonNull
  public final LinearLayout filterView;

  @NonNull
  public final CheckBox selectAllCheckbox;

  private DialogFilterListBinding(@NonNull CardView rootView, @NonNull MaterialButton closeBtn,
      @NonNull RecyclerView filterList, @NonNull LinearLayout filterView,
      @NonNull CheckBox selectAllCheckbox) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.filterList = filterList;
    this.filterView = filterView;
    this.selectAllCheckbox = selectAllCheckbox;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    // The view that bind received, cast to CardView.
    return rootView;
  }

  @NonNull
  public static DialogFilterListBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is inflated detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFilterListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; when attachToParent is true the root is added below, so parent
    // must not be null in that case.
    View root = inflater.inflate(R.layout.dialog_filter_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFilterListBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by name.
    int id;
    // The first null lookup breaks out with id set to that view's id; if filter_view is missing,
    // close_btn and filter_list are found and select_all_checkbox is never searched.
    missingId: {
      id = R.id.close_btn;
      MaterialButton closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.filter_list;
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

      return new DialogFilterListBinding((CardView) rootView, closeBtn, filterList, filterView,
          selectAllCheckbox);
    }
    // Converts the failing id to its resource name, so the message identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
