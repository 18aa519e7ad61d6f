/*
 * Holds typed references to the views of the sent_listview layout: a divider, an icon, a check
 * box, a name label and a warning container, all under a LinearLayout root. The inflate overloads
 * build the view tree from the layout and hand its root to bind, and bind can also be called on a
 * root that already exists. bind either returns an instance whose fields are all set or throws, so
 * callers never receive a half-filled binding.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

public final class SentListviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View divider;

  @NonNull
  public final ImageView downloadListIcon;

  @NonNull
  public final CheckBox fileCheckBox;

  @NonNull
  public final TextView itemName;

  @NonNull
  public final LinearLayout warning;

  private SentListviewBinding(@NonNull LinearLayout rootView, @NonNull View divider,
      @NonNull ImageView downloadListIcon, @NonNull CheckBox fileCheckBox,
      @NonNull TextView itemName, @NonNull LinearLayout warning) {
    this.rootView = rootView;
    this.divider = divider;
    this.downloadListIcon = downloadListIcon;
    this.fileCheckBox = fileCheckBox;
    this.itemName = itemName;
    this.warning = warning;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SentListviewBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, LayoutInflater has nothing to resolve the root's layout_ attributes against,
    // so those attributes are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SentListviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false still gives the root layout params from it, and inflate
    // then returns the root itself rather than the parent; with attachToParent true, parent must
    // be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.sent_listview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SentListviewBinding bind(@NonNull View rootView) {
    // Each child id is looked up in turn; the first one missing is reported.
    int id;
    // Example: if divider is found but download_list_icon is not, the break leaves with id equal
    // to R.id.download_list_icon, which is the name the exception below reports.
    missingId: {
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.download_list_icon;
      ImageView downloadListIcon = ViewBindings.findChildViewById(rootView, id);
      if (downloadListIcon == null) {
        break missingId;
      }

      id = R.id.file_checkBox;
      CheckBox fileCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (fileCheckBox == null) {
        break missingId;
      }

      id = R.id.item_name;
      TextView itemName = ViewBindings.findChildViewById(rootView, id);
      if (itemName == null) {
        break missingId;
      }

      id = R.id.warning;
      LinearLayout warning = ViewBindings.findChildViewById(rootView, id);
      if (warning == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the view given to bind is not a LinearLayout.
      return new SentListviewBinding((LinearLayout) rootView, divider, downloadListIcon,
          fileCheckBox, itemName, warning);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
