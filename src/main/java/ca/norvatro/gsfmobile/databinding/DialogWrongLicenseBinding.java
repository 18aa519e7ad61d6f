/*
 * Binds the dialog_wrong_license layout: a CardView root with one MaterialButton and two
 * TextViews. A binding comes either from inflate, which inflates and then calls bind, or from bind
 * on an existing view, and bind succeeds only when all three children are found under the root.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;

public final class DialogWrongLicenseBinding implements ViewBinding {
  /**
   * Set from the view passed to bind and cast to CardView, so another root type throws
   * ClassCastException.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnCloseLicenceWrong;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView wrongLicenseTxt;

  private DialogWrongLicenseBinding(@NonNull CardView rootView,
      @NonNull MaterialButton btnCloseLicenceWrong, @NonNull TextView title,
      @NonNull TextView wrongLicenseTxt) {
    this.rootView = rootView;
    this.btnCloseLicenceWrong = btnCloseLicenceWrong;
    this.title = title;
    this.wrongLicenseTxt = wrongLicenseTxt;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWrongLicenseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWrongLicenseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams only. Attaching is done separately below, and it needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_wrong_license, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWrongLicenseBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order btn_close_licence_wrong, title, wrong_license_txt. id keeps the ID
    // of the first one that returns null, and the break skips the constructor.
    missingId: {
      id = R.id.btn_close_licence_wrong;
      MaterialButton btnCloseLicenceWrong = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseLicenceWrong == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.wrong_license_txt;
      TextView wrongLicenseTxt = ViewBindings.findChildViewById(rootView, id);
      if (wrongLicenseTxt == null) {
        break missingId;
      }

      return new DialogWrongLicenseBinding((CardView) rootView, btnCloseLicenceWrong, title,
          wrongLicenseTxt);
    }
    // The resource name of that ID, not the number, goes into the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
