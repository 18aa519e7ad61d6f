/*
 * Holds direct, typed references to the ten named views of the dialog_login layout, so callers
 * reach its buttons, labels and text inputs without looking them up again. A caller either calls
 * inflate, which builds the layout from resources and hands its root to bind, or calls bind on a
 * root view it already has. bind resolves each child by id in a fixed order and only then runs the
 * private constructor. If any view is absent, bind throws instead of returning a holder with a
 * null field, so every public field is set once it exists.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class DialogLoginBinding implements ViewBinding {
  /**
   * Root of the inflated tree, reachable only through getRoot. bind casts the passed view to
   * CardView, so a layout whose top element is not a CardView fails there with ClassCastException.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnOk;

  @NonNull
  public final ImageButton btnScanQR;

  @NonNull
  public final TextView emptyName;

  @NonNull
  public final TextView emptyPassword;

  @NonNull
  public final TextInputLayout loginPassword;

  @NonNull
  public final TextInputLayout loginUsername;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextInputEditText txtLoginPassword;

  @NonNull
  public final TextInputEditText txtLoginUsername;

  private DialogLoginBinding(@NonNull CardView rootView, @NonNull MaterialButton btnCancel,
      @NonNull MaterialButton btnOk, @NonNull ImageButton btnScanQR, @NonNull TextView emptyName,
      @NonNull TextView emptyPassword, @NonNull TextInputLayout loginPassword,
      @NonNull TextInputLayout loginUsername, @NonNull TextView title,
      @NonNull TextInputEditText txtLoginPassword, @NonNull TextInputEditText txtLoginUsername) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnOk = btnOk;
    this.btnScanQR = btnScanQR;
    this.emptyName = emptyName;
    this.emptyPassword = emptyPassword;
    this.loginPassword = loginPassword;
    this.loginUsername = loginUsername;
    this.title = title;
    this.txtLoginPassword = txtLoginPassword;
    this.txtLoginUsername = txtLoginUsername;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and false, so the root is built without layout params from a container and
    // is left unattached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false so LayoutInflater returns the layout's own root
    // rather than the parent, which is the view bind needs. A given parent still supplies layout
    // params for that root.
    View root = inflater.inflate(R.layout.dialog_login, parent, false);
    // A true flag requires a non-null parent, because addView is then called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLoginBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    missingId: {
      // The lookups run in this order, so the earliest missing view is the one reported. For
      // example, if both btn_ok and title are absent, the block is left while id still holds
      // R.id.btn_ok.
      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_ok;
      MaterialButton btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.btn_scan_QR;
      ImageButton btnScanQR = ViewBindings.findChildViewById(rootView, id);
      if (btnScanQR == null) {
        break missingId;
      }

      id = R.id.empty_name;
      TextView emptyName = ViewBindings.findChildViewById(rootView, id);
      if (emptyName == null) {
        break missingId;
      }

      id = R.id.empty_password;
      TextView emptyPassword = ViewBindings.findChildViewById(rootView, id);
      if (emptyPassword == null) {
        break missingId;
      }

      id = R.id.login_password;
      TextInputLayout loginPassword = ViewBindings.findChildViewById(rootView, id);
      if (loginPassword == null) {
        break missingId;
      }

      id = R.id.login_username;
      TextInputLayout loginUsername = ViewBindings.findChildViewById(rootView, id);
      if (loginUsername == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.txt_login_password;
      TextInputEditText txtLoginPassword = ViewBindings.findChildViewById(rootView, id);
      if (txtLoginPassword == null) {
        break missingId;
      }

      id = R.id.txt_login_username;
      TextInputEditText txtLoginUsername = ViewBindings.findChildViewById(rootView, id);
      if (txtLoginUsername == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned a view.
      return new DialogLoginBinding((CardView) rootView, btnCancel, btnOk, btnScanQR, emptyName,
          emptyPassword, loginPassword, loginUsername, title, txtLoginPassword, txtLoginUsername);
    }
    // id keeps the value assigned just before the failed lookup. getResourceName turns that
    // integer into the readable resource name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
