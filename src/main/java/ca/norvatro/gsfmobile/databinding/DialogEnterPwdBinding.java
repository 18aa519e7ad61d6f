/*
 * Binds the dialog_enter_pwd layout, rooted in a CardView, to two buttons, a TextInputLayout, a
 * TextInputEditText and a title TextView. inflate builds the tree and calls bind. bind resolves
 * each view by id in order and throws a NullPointerException naming the first one absent;
 * otherwise the private constructor stores all five in final fields.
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

public final class DialogEnterPwdBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnCancelPwdSetting;

  @NonNull
  public final MaterialButton btnConfirmPwdSetting;

  @NonNull
  public final TextInputLayout containerPwdSettingInputs;

  @NonNull
  public final TextInputEditText inputPwdSetting;

  @NonNull
  public final TextView pwdTitle;

  /**
   * Private, so bind is the only caller, and every argument has already been checked for null.
   */
  private DialogEnterPwdBinding(@NonNull CardView rootView,
      @NonNull MaterialButton btnCancelPwdSetting, @NonNull MaterialButton btnConfirmPwdSetting,
      @NonNull TextInputLayout containerPwdSettingInputs,
      @NonNull TextInputEditText inputPwdSetting, @NonNull TextView pwdTitle) {
    this.rootView = rootView;
    this.btnCancelPwdSetting = btnCancelPwdSetting;
    this.btnConfirmPwdSetting = btnConfirmPwdSetting;
    this.containerPwdSettingInputs = containerPwdSettingInputs;
    this.inputPwdSetting = inputPwdSetting;
    this.pwdTitle = pwdTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEnterPwdBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent and no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEnterPwdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the layout's own root, not parent, is what bind receives.
    View root = inflater.inflate(R.layout.dialog_enter_pwd, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true makes this throw NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEnterPwdBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Labeled block: a break jumps past the return to the error path with id naming the failed
    // lookup. Example: if input_pwd_setting is missing, the two buttons and the container are
    // found first, then id holds R.id.input_pwd_setting and the exception reports it.
    missingId: {
      id = R.id.btn_cancel_pwd_setting;
      MaterialButton btnCancelPwdSetting = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelPwdSetting == null) {
        break missingId;
      }

      id = R.id.btn_confirm_pwd_setting;
      MaterialButton btnConfirmPwdSetting = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmPwdSetting == null) {
        break missingId;
      }

      id = R.id.container_pwd_setting_inputs;
      TextInputLayout containerPwdSettingInputs = ViewBindings.findChildViewById(rootView, id);
      if (containerPwdSettingInputs == null) {
        break missingId;
      }

      id = R.id.input_pwd_setting;
      TextInputEditText inputPwdSetting = ViewBindings.findChildViewById(rootView, id);
      if (inputPwdSetting == null) {
        break missingId;
      }

      id = R.id.pwd_title;
      TextView pwdTitle = ViewBindings.findChildViewById(rootView, id);
      if (pwdTitle == null) {
        break missingId;
      }

      // The root must be a CardView, or this cast throws ClassCastException after all lookups
      // succeeded.
      return new DialogEnterPwdBinding((CardView) rootView, btnCancelPwdSetting,
          btnConfirmPwdSetting, containerPwdSettingInputs, inputPwdSetting, pwdTitle);
    }
    // getResourceName yields the package:type/entry name of the id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
