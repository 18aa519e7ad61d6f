/*
 * Binds a LinearLayout row with two ImageButtons and an EditText. inflate builds
 * recyclerview_delete_values_list and calls bind. bind finds delete_btn, item_caption and move_btn
 * in that order and returns a binding only when all three exist.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

public final class RecyclerviewDeleteValuesListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton deleteBtn;

  @NonNull
  public final EditText itemCaption;

  @NonNull
  public final ImageButton moveBtn;

  private RecyclerviewDeleteValuesListBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton deleteBtn, @NonNull EditText itemCaption,
      @NonNull ImageButton moveBtn) {
    this.rootView = rootView;
    this.deleteBtn = deleteBtn;
    this.itemCaption = itemCaption;
    this.moveBtn = moveBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerviewDeleteValuesListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerviewDeleteValuesListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent gives layout params; attaching is left to addView below, which requires parent to be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.recyclerview_delete_values_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerviewDeleteValuesListBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing child view can be reported by name.
    int id;
    missingId: {
      id = R.id.delete_btn;
      // Each findChildViewById result is cast to its declared type, so a view with this ID of
      // another type throws ClassCastException here.
      ImageButton deleteBtn = ViewBindings.findChildViewById(rootView, id);
      if (deleteBtn == null) {
        break missingId;
      }

      id = R.id.item_caption;
      EditText itemCaption = ViewBindings.findChildViewById(rootView, id);
      if (itemCaption == null) {
        break missingId;
      }

      id = R.id.move_btn;
      ImageButton moveBtn = ViewBindings.findChildViewById(rootView, id);
      if (moveBtn == null) {
        break missingId;
      }

      // The root cast assumes a LinearLayout; any other root type throws ClassCastException even
      // after all three children were found.
      return new RecyclerviewDeleteValuesListBinding((LinearLayout) rootView, deleteBtn, itemCaption,
          moveBtn);
    }
    // With both buttons missing, the message names delete_btn, since the first failed lookup exits
    // the block and the later IDs are never assigned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
