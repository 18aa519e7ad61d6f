/*
 * Binds a LinearLayout row containing a required CheckBox (item_checkbox) and a TextView
 * (item_text). inflate creates the recycler_mvt_basemap_container layout, and bind locates both
 * children. bind returns the binding or throws with the first missing view's resource name.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

public final class RecyclerMvtBasemapContainerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox itemCheckbox;

  @NonNull
  public final TextView itemText;

  private RecyclerMvtBasemapContainerBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox itemCheckbox, @NonNull TextView itemText) {
    this.rootView = rootView;
    this.itemCheckbox = itemCheckbox;
    this.itemText = itemText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerMvtBasemapContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerMvtBasemapContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent provides layout params; the inflater never attaches, so addView below is the
    // single attach point and requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.recycler_mvt_basemap_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerMvtBasemapContainerBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing child view can be reported by name.
    int id;
    missingId: {
      id = R.id.item_checkbox;
      // The lookup covers the root's descendants; a match of another type throws
      // ClassCastException instead of reaching the null check.
      CheckBox itemCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (itemCheckbox == null) {
        break missingId;
      }

      id = R.id.item_text;
      TextView itemText = ViewBindings.findChildViewById(rootView, id);
      if (itemText == null) {
        break missingId;
      }

      return new RecyclerMvtBasemapContainerBinding((LinearLayout) rootView, itemCheckbox,
          itemText);
    }
    // For example, if item_checkbox exists but item_text does not, id still holds item_text's ID
    // and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
