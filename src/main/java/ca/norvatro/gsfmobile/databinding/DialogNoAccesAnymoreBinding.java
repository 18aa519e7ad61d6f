/*
 * Binds the dialog_no_acces_anymore layout, a CardView holding an ImageView and a title, to a
 * holder with one final field per view. inflate builds the layout and passes its root to bind.
 * bind resolves timer_gif, then title, and throws naming the first one it cannot find.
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

public final class DialogNoAccesAnymoreBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView timerGif;

  @NonNull
  public final TextView title;

  private DialogNoAccesAnymoreBinding(@NonNull CardView rootView, @NonNull ImageView timerGif,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.timerGif = timerGif;
    this.title = title;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNoAccesAnymoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNoAccesAnymoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so bind gets the layout's own root. If attachToParent is true, the root is
    // added manually, so parent must not be null.
    View root = inflater.inflate(R.layout.dialog_no_acces_anymore, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNoAccesAnymoreBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    missingId: {
      id = R.id.timer_gif;
      ImageView timerGif = ViewBindings.findChildViewById(rootView, id);
      if (timerGif == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Both views were found. The cast to CardView succeeds only when the layout's top element is
      // a CardView.
      return new DialogNoAccesAnymoreBinding((CardView) rootView, timerGif, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
