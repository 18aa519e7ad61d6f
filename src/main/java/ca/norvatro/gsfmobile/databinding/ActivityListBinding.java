/*
 * Keeps typed references to the activity_list layout, whose root is a ConstraintLayout. inflate
 * builds the layout and hands the root to bind. bind resolves six child views by id in a fixed
 * order, including a button, a floating action button and two RecyclerViews, then passes them to
 * the private constructor. The binding is all-or-nothing: any missing child makes bind throw,
 * naming the first absent id.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityListBinding implements ViewBinding {
  /**
   * Root of the layout, exposed through getRoot as a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton btnSaveList;

  @NonNull
  public final LinearLayout btnScrollview;

  /**
   * Typed as plain View, so any kind of view under the divider4 id is accepted.
   */
  @NonNull
  public final View divider4;

  @NonNull
  public final FloatingActionButton fabAdd;

  /**
   * listValues and recyclerListName are two distinct RecyclerViews; each gets its own lookup and
   * its own null check.
   */
  @NonNull
  public final RecyclerView listValues;

  @NonNull
  public final RecyclerView recyclerListName;

  /**
   * Reached only through bind, once each child view has been checked against null.
   */
  private ActivityListBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton btnSaveList, @NonNull LinearLayout btnScrollview,
      @NonNull View divider4, @NonNull FloatingActionButton fabAdd,
      @NonNull RecyclerView listValues, @NonNull RecyclerView recyclerListName) {
    this.rootView = rootView;
    this.btnSaveList = btnSaveList;
    this.btnScrollview = btnScrollview;
    this.divider4 = divider4;
    this.fabAdd = fabAdd;
    this.listValues = listValues;
    this.recyclerListName = recyclerListName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityListBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload uses a null parent and no attachment, so the caller gets a detached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is never attached during inflation; the addView below does it when requested, and
    // that call needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityListBinding bind(@NonNull View rootView) {
    // Looks up each required view; leaves the block with the id of the first missing one.
    int id;
    missingId: {
      id = R.id.btn_save_list;
      // The saved button is typed AppCompatButton, so a view under btn_save_list must be that
      // class or a subclass, or the assignment throws ClassCastException.
      AppCompatButton btnSaveList = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveList == null) {
        break missingId;
      }

      id = R.id.btn_scrollview;
      LinearLayout btnScrollview = ViewBindings.findChildViewById(rootView, id);
      if (btnScrollview == null) {
        break missingId;
      }

      id = R.id.divider4;
      View divider4 = ViewBindings.findChildViewById(rootView, id);
      if (divider4 == null) {
        break missingId;
      }

      id = R.id.fab_add;
      // A view under fab_add must be a FloatingActionButton, or the typed assignment throws
      // ClassCastException.
      FloatingActionButton fabAdd = ViewBindings.findChildViewById(rootView, id);
      if (fabAdd == null) {
        break missingId;
      }

      id = R.id.list_values;
      RecyclerView listValues = ViewBindings.findChildViewById(rootView, id);
      if (listValues == null) {
        break missingId;
      }

      id = R.id.recycler_list_name;
      RecyclerView recyclerListName = ViewBindings.findChildViewById(rootView, id);
      if (recyclerListName == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails on this cast after all six lookups.
      return new ActivityListBinding((ConstraintLayout) rootView, btnSaveList, btnScrollview,
          divider4, fabAdd, listValues, recyclerListName);
    }
    // Reached only by a break, with id set to the lookup that returned null. If fab_add is
    // missing, the message names fab_add and the RecyclerViews are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
