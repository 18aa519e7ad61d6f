/*
 * Binds the dialog_create_list layout to an object with one public final field per view: two
 * MaterialButtons, an ImageButton, two TextViews, a TextInputLayout, a
 * MaterialAutoCompleteTextView and a TextInputEditText under a CardView root. The inflate
 * overloads create the view tree, and bind resolves all nine children by id in a fixed order
 * before building the instance through the private constructor. Callers wire listeners and read
 * input through these fields. The lookups happen once, when the binding is created.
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
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class DialogCreateListBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnOk;

  @NonNull
  public final ImageButton btnScanList;

  @NonNull
  public final TextView emptyName;

  @NonNull
  public final TextView emptyPassword;

  @NonNull
  public final TextInputLayout newListName;

  @NonNull
  public final TextView title;

  @NonNull
  public final MaterialAutoCompleteTextView txtListType;

  @NonNull
  public final TextInputEditText txtNewListName;

  private DialogCreateListBinding(@NonNull CardView rootView, @NonNull MaterialButton btnCancel,
      @NonNull MaterialButton btnOk, @NonNull ImageButton btnScanList,
      @NonNull TextView emptyName, @NonNull TextView emptyPassword,
      @NonNull TextInputLayout newListName, @NonNull TextView title,
      @NonNull MaterialAutoCompleteTextView txtListType, @NonNull TextInputEditText txtNewListName) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnOk = btnOk;
    this.btnScanList = btnScanList;
    this.emptyName = emptyName;
    this.emptyPassword = emptyPassword;
    this.newListName = newListName;
    this.title = title;
    this.txtListType = txtListType;
    this.txtNewListName = txtNewListName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCreateListBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root keeps default layout params and is left detached; the caller adds it
    // to a dialog or container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCreateListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and adding the view by hand keeps the returned root the
    // layout's own CardView. Passing the parent still lets the inflater size the root for it. A
    // null parent combined with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.dialog_create_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCreateListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The checks run in the same order as the assignments to id. If both btn_ok and title are
    // missing, the message names btn_ok, because the break happens at the first null.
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

      id = R.id.btn_scan_list;
      ImageButton btnScanList = ViewBindings.findChildViewById(rootView, id);
      if (btnScanList == null) {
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

      id = R.id.new_list_name;
      // The field type must match the element in the layout, since the generic lookup result is
      // cast on assignment here. A mismatch throws ClassCastException rather than reaching the
      // null check.
      TextInputLayout newListName = ViewBindings.findChildViewById(rootView, id);
      if (newListName == null) {
        break missingId;
      }

      // The search is limited to views under rootView, so the same title id used in other dialog
      // layouts does not collide here.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.txt_list_type;
      MaterialAutoCompleteTextView txtListType = ViewBindings.findChildViewById(rootView, id);
      if (txtListType == null) {
        break missingId;
      }

      id = R.id.txt_new_list_name;
      TextInputEditText txtNewListName = ViewBindings.findChildViewById(rootView, id);
      if (txtNewListName == null) {
        break missingId;
      }

      // The root is cast without a check, so the layout's top element must stay a CardView.
      return new DialogCreateListBinding((CardView) rootView, btnCancel, btnOk, btnScanList,
          emptyName, emptyPassword, newListName, title, txtListType, txtNewListName);
    }
    // Converts the first missing id to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
