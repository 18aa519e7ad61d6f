/*
 * Binds the dialog_wifi layout to typed references: a CardView root holding two MaterialButtons,
 * three TextViews, two TextInputLayouts and two TextInputEditTexts. inflate builds the layout and
 * hands its root to bind, and bind can also be called on a view inflated elsewhere. bind looks
 * every child up by ID, so an instance exists only when all nine views were found, and the private
 * constructor stores them once in final fields.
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class DialogWifiBinding implements ViewBinding {
  /**
   * Root of the inflated layout. bind casts the view it receives to CardView, so a layout with
   * another root type fails with ClassCastException rather than the missing-ID error.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnOk;

  @NonNull
  public final TextView emptyName;

  @NonNull
  public final TextView emptyPassword;

  @NonNull
  public final TextInputLayout networkName;

  @NonNull
  public final TextInputLayout networkPassword;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextInputEditText txtNetworkName;

  @NonNull
  public final TextInputEditText txtNetworkPassword;

  /**
   * Only bind calls this, and only after every lookup succeeded, so no argument can be null.
   */
  private DialogWifiBinding(@NonNull CardView rootView, @NonNull MaterialButton btnCancel,
      @NonNull MaterialButton btnOk, @NonNull TextView emptyName, @NonNull TextView emptyPassword,
      @NonNull TextInputLayout networkName, @NonNull TextInputLayout networkPassword,
      @NonNull TextView title, @NonNull TextInputEditText txtNetworkName,
      @NonNull TextInputEditText txtNetworkPassword) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnOk = btnOk;
    this.emptyName = emptyName;
    this.emptyPassword = emptyPassword;
    this.networkName = networkName;
    this.networkPassword = networkPassword;
    this.title = title;
    this.txtNetworkName = txtNetworkName;
    this.txtNetworkPassword = txtNetworkPassword;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWifiBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no LayoutParams from a container and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWifiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater. Passing parent with false lets the inflater
    // build the root's LayoutParams from it, and the attach happens below. If attachToParent is
    // true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_wifi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing child still throws even though the root is already
    // in parent.
    return bind(root);
  }

  @NonNull
  public static DialogWifiBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its ID in id before searching. The first null breaks out of the block with
    // id still naming that view, so only the first missing view is reported, in the order
    // btn_cancel through txt_network_password.
    missingId: {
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

      id = R.id.network_name;
      TextInputLayout networkName = ViewBindings.findChildViewById(rootView, id);
      if (networkName == null) {
        break missingId;
      }

      id = R.id.network_password;
      TextInputLayout networkPassword = ViewBindings.findChildViewById(rootView, id);
      if (networkPassword == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.txt_network_name;
      TextInputEditText txtNetworkName = ViewBindings.findChildViewById(rootView, id);
      if (txtNetworkName == null) {
        break missingId;
      }

      id = R.id.txt_network_password;
      TextInputEditText txtNetworkPassword = ViewBindings.findChildViewById(rootView, id);
      if (txtNetworkPassword == null) {
        break missingId;
      }

      return new DialogWifiBinding((CardView) rootView, btnCancel, btnOk, emptyName, emptyPassword,
          networkName, networkPassword, title, txtNetworkName, txtNetworkPassword);
    }
    // getResourceName turns the int ID into its full resource name, so the message names the view
    // the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
