/*
 * Binds a LinearLayout row describing a feature: an ImageView, five TextViews, a CheckBox and a
 * nested LinearLayout. inflate builds recyclerview_list_feature, and bind looks up all eight
 * children in a fixed order. bind returns the binding only when every child is found. If one is
 * absent, the lookup stops there and the exception names it, so later views are never checked.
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

public final class RecyclerviewListFeatureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView featureAreaIcon;

  @NonNull
  public final TextView featureAreaTxt;

  @NonNull
  public final CheckBox featureCheckbox;

  /**
   * Found by ID as a descendant, unlike the root; a view with this ID that is not a LinearLayout
   * makes bind throw ClassCastException.
   */
  @NonNull
  public final LinearLayout featureGeometryLayout;

  @NonNull
  public final TextView featureIdTxt;

  @NonNull
  public final TextView featureLabelTxt;

  @NonNull
  public final TextView featureLengthTxt;

  @NonNull
  public final TextView featureTimeTxt;

  private RecyclerviewListFeatureBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView featureAreaIcon, @NonNull TextView featureAreaTxt,
      @NonNull CheckBox featureCheckbox, @NonNull LinearLayout featureGeometryLayout,
      @NonNull TextView featureIdTxt, @NonNull TextView featureLabelTxt,
      @NonNull TextView featureLengthTxt, @NonNull TextView featureTimeTxt) {
    this.rootView = rootView;
    this.featureAreaIcon = featureAreaIcon;
    this.featureAreaTxt = featureAreaTxt;
    this.featureCheckbox = featureCheckbox;
    this.featureGeometryLayout = featureGeometryLayout;
    this.featureIdTxt = featureIdTxt;
    this.featureLabelTxt = featureLabelTxt;
    this.featureLengthTxt = featureLengthTxt;
    this.featureTimeTxt = featureTimeTxt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerviewListFeatureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerviewListFeatureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent provides layout params only; addView below is the sole attach and needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.recyclerview_list_feature, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerviewListFeatureBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing child view can be reported by name.
    int id;
    missingId: {
      // Lookups run in the order the fields are declared, and each result is cast to its declared
      // type, so a view found under an ID but of another type throws ClassCastException at the
      // assignment.
      id = R.id.feature_area_icon;
      ImageView featureAreaIcon = ViewBindings.findChildViewById(rootView, id);
      if (featureAreaIcon == null) {
        break missingId;
      }

      id = R.id.feature_area_txt;
      TextView featureAreaTxt = ViewBindings.findChildViewById(rootView, id);
      if (featureAreaTxt == null) {
        break missingId;
      }

      id = R.id.feature_checkbox;
      CheckBox featureCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (featureCheckbox == null) {
        break missingId;
      }

      // The search covers all descendants, so this nested layout is found even when it is not a
      // direct child of the root.
      id = R.id.feature_geometry_layout;
      LinearLayout featureGeometryLayout = ViewBindings.findChildViewById(rootView, id);
      if (featureGeometryLayout == null) {
        break missingId;
      }

      id = R.id.feature_id_txt;
      TextView featureIdTxt = ViewBindings.findChildViewById(rootView, id);
      if (featureIdTxt == null) {
        break missingId;
      }

      id = R.id.feature_label_txt;
      TextView featureLabelTxt = ViewBindings.findChildViewById(rootView, id);
      if (featureLabelTxt == null) {
        break missingId;
      }

      id = R.id.feature_length_txt;
      TextView featureLengthTxt = ViewBindings.findChildViewById(rootView, id);
      if (featureLengthTxt == null) {
        break missingId;
      }

      id = R.id.feature_time_txt;
      TextView featureTimeTxt = ViewBindings.findChildViewById(rootView, id);
      if (featureTimeTxt == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded; the root cast still throws
      // ClassCastException if the root is not a LinearLayout.
      return new RecyclerviewListFeatureBinding((LinearLayout) rootView, featureAreaIcon,
          featureAreaTxt, featureCheckbox, featureGeometryLayout, featureIdTxt, featureLabelTxt,
          featureLengthTxt, featureTimeTxt);
    }
    // For example, if only feature_time_txt is missing, the first seven lookups succeed, id holds
    // feature_time_txt's ID, and the message names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
