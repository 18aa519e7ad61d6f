/*
 * Binds a CardView-rooted list entry with an ImageView icon and a TextView name. bind exposes the
 * root twice, through getRoot and as the cardview field. It then finds list_icon and name_of_list
 * in that order and throws naming the first one that is absent.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

public final class RecyclerviewListNameBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * Same object as rootView; bind takes it from the root cast, not from an ID lookup.
   */
  @NonNull
  public final CardView cardview;

  @NonNull
  public final ImageView listIcon;

  @NonNull
  public final TextView nameOfList;

  private RecyclerviewListNameBinding(@NonNull CardView rootView, @NonNull CardView cardview,
      @NonNull ImageView listIcon, @NonNull TextView nameOfList) {
    this.rootView = rootView;
    this.cardview = cardview;
    this.listIcon = listIcon;
    this.nameOfList = nameOfList;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerviewListNameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerviewListNameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies layout params; the inflater does not attach, so addView below does, and it
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.recyclerview_list_name, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerviewListNameBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing child view can be reported by name.
    int id;
    missingId: {
      // A root of any other type throws ClassCastException here, before either child is searched.
      CardView cardview = (CardView) rootView;

      id = R.id.list_icon;
      ImageView listIcon = ViewBindings.findChildViewById(rootView, id);
      if (listIcon == null) {
        break missingId;
      }

      id = R.id.name_of_list;
      TextView nameOfList = ViewBindings.findChildViewById(rootView, id);
      if (nameOfList == null) {
        break missingId;
      }

      return new RecyclerviewListNameBinding((CardView) rootView, cardview, listIcon, nameOfList);
    }
    // If list_icon is missing, the message names list_icon even when name_of_list is also missing,
    // since the first break skips the second lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
