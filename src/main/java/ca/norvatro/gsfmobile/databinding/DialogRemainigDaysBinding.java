/*
 * Holds typed references to the dialog_remainig_days layout's close button, two text views and
 * image view under a CardView root. inflate builds the layout and hands its root to bind; bind can
 * also take a root built elsewhere. bind checks each id in order and constructs the holder only
 * when all four are present, otherwise it throws with the missing view's name.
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

import com.google.android.material.button.MaterialButton;

public final class DialogRemainigDaysBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnCloseRemaining;

  @NonNull
  public final TextView remainingText;

  @NonNull
  public final ImageView timerGif;

  @NonNull
  public final TextView title;

  private DialogRemainigDaysBinding(@NonNull CardView rootView,
      @NonNull MaterialButton btnCloseRemaining, @NonNull TextView remainingText,
      @NonNull ImageView timerGif, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnCloseRemaining = btnCloseRemaining;
    this.remainingText = remainingText;
    this.timerGif = timerGif;
    this.title = title;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRemainigDaysBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRemainigDaysBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Uses attachToParent false so the returned view is the layout root that bind casts. When the
    // flag is true, the root is then added to parent, which must be non-null.
    View root = inflater.inflate(R.layout.dialog_remainig_days, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRemainigDaysBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    missingId: {
      // Lookups run in field order, so when, for example, both remaining_text and timer_gif are
      // missing, the error names remaining_text.
      id = R.id.btn_close_remaining;
      MaterialButton btnCloseRemaining = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseRemaining == null) {
        break missingId;
      }

      id = R.id.remaining_text;
      TextView remainingText = ViewBindings.findChildViewById(rootView, id);
      if (remainingText == null) {
        break missingId;
      }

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

      return new DialogRemainigDaysBinding((CardView) rootView, btnCloseRemaining, remainingText,
          timerGif, title);
    }
    // Reached only after a break, with id holding the lookup that returned null. getResourceName
    // turns that id into the name placed in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
