/*
 * Provides typed references to the views of the dialog_mvt_basemap_list layout: a close button, a
 * bottom LinearLayout, the mvtLayerList RecyclerView and a title. inflate creates the tree and
 * delegates to bind, which finds each view by id in a fixed order. The holder is built only if all
 * four are found; a missing one ends bind with an exception that names it.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;

public final class DialogMvtBasemapListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnClose;

  @NonNull
  public final LinearLayout layoutBottom;

  @NonNull
  public final RecyclerView mvtLayerList;

  @NonNull
  public final TextView title;

  private DialogMvtBasemapListBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnClose, @NonNull LinearLayout layoutBottom,
      @NonNull RecyclerView mvtLayerList, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.layoutBottom = layoutBottom;
    this.mvtLayerList = mvtLayerList;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMvtBasemapListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMvtBasemapListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always false here so the call returns the layout root for bind. Attaching
    // happens afterwards through addView, which fails if parent is null.
    View root = inflater.inflate(R.layout.dialog_mvt_basemap_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMvtBasemapListBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    missingId: {
      id = R.id.btn_close;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.layout_bottom;
      LinearLayout layoutBottom = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottom == null) {
        break missingId;
      }

      // The id is written in camelCase in the layout, unlike the snake_case ids around it. The
      // lookup must use exactly that name.
      id = R.id.mvtLayerList;
      RecyclerView mvtLayerList = ViewBindings.findChildViewById(rootView, id);
      if (mvtLayerList == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when none of the four lookups broke out of the block. The cast requires a
      // FrameLayout root.
      return new DialogMvtBasemapListBinding((FrameLayout) rootView, btnClose, layoutBottom,
          mvtLayerList, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
