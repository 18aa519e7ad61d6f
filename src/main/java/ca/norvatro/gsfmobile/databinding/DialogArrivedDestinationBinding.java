/*
 * Holds typed references for the dialog_arrived_destination layout: a FrameLayout root that
 * contains a card, a pin image, title and destination text views and a close button. Either
 * inflate overload builds the tree and passes it to bind. bind finds the five children in a fixed
 * order and throws at the first absent one instead of returning a partial binding.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;

public final class DialogArrivedDestinationBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnCloseRemaining;

  @NonNull
  public final TextView destinationText;

  /**
   * Looked up as a child by the myCard id; it is a separate object from the FrameLayout root.
   */
  @NonNull
  public final CardView myCard;

  @NonNull
  public final ImageView pinImage;

  @NonNull
  public final TextView title;

  private DialogArrivedDestinationBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnCloseRemaining, @NonNull TextView destinationText,
      @NonNull CardView myCard, @NonNull ImageView pinImage, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnCloseRemaining = btnCloseRemaining;
    this.destinationText = destinationText;
    this.myCard = myCard;
    this.pinImage = pinImage;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogArrivedDestinationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogArrivedDestinationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can give the root matching layout params, while addView
    // does the attaching; attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_arrived_destination, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogArrivedDestinationBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Each step records its id before searching, so after a break id identifies the missing
      // view. With btn_close_remaining and destination_text found but myCard missing, the message
      // names myCard, and pin_image and title are not checked.
      id = R.id.btn_close_remaining;
      MaterialButton btnCloseRemaining = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseRemaining == null) {
        break missingId;
      }

      id = R.id.destination_text;
      TextView destinationText = ViewBindings.findChildViewById(rootView, id);
      if (destinationText == null) {
        break missingId;
      }

      id = R.id.myCard;
      CardView myCard = ViewBindings.findChildViewById(rootView, id);
      if (myCard == null) {
        break missingId;
      }

      id = R.id.pin_image;
      ImageView pinImage = ViewBindings.findChildViewById(rootView, id);
      if (pinImage == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The layout root must be a FrameLayout for this cast to succeed.
      return new DialogArrivedDestinationBinding((FrameLayout) rootView, btnCloseRemaining,
          destinationText, myCard, pinImage, title);
    }
    // Turns the id into its readable resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
