/*
 * Gives typed access to the views of the dialog_export_features_alt layout, whose root is a
 * CardView. Both inflate overloads end in bind, and callers that already have an inflated view can
 * call bind directly. bind looks up four buttons and a title by id and throws if any is absent.
 * The private constructor is called only from bind, so a binding never exists with a null field.
 * Callers read the views through the public final fields and the root through getRoot.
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

public final class DialogExportFeaturesAltBinding implements ViewBinding {
  /**
   * Root of the bound layout, returned by getRoot; bind casts the passed view to CardView, so a
   * root of any other class throws ClassCastException there.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnCancelExport;

  @NonNull
  public final MaterialButton btnSaveExport;

  @NonNull
  public final MaterialButton btnSendExport;

  @NonNull
  public final MaterialButton btnShareExport;

  @NonNull
  public final TextView title;

  private DialogExportFeaturesAltBinding(@NonNull CardView rootView,
      @NonNull MaterialButton btnCancelExport, @NonNull MaterialButton btnSaveExport,
      @NonNull MaterialButton btnSendExport, @NonNull MaterialButton btnShareExport,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.btnCancelExport = btnCancelExport;
    this.btnSaveExport = btnSaveExport;
    this.btnSendExport = btnSendExport;
    this.btnShareExport = btnShareExport;
    this.title = title;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogExportFeaturesAltBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with no attach means the root is inflated without layout parameters from any
    // container and is left detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogExportFeaturesAltBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, even though parent is passed so it can supply
    // layout parameters; attaching is done by the addView below, which needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_export_features_alt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogExportFeaturesAltBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by name.
    int id;
    // A null lookup breaks out of this block with id still holding the failing view's id; e.g.
    // with btn_send_export absent, cancel and save are found, id becomes R.id.btn_send_export,
    // share and title are skipped, and the exception names btn_send_export.
    missingId: {
      id = R.id.btn_cancel_export;
      MaterialButton btnCancelExport = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelExport == null) {
        break missingId;
      }

      id = R.id.btn_save_export;
      MaterialButton btnSaveExport = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveExport == null) {
        break missingId;
      }

      id = R.id.btn_send_export;
      MaterialButton btnSendExport = ViewBindings.findChildViewById(rootView, id);
      if (btnSendExport == null) {
        break missingId;
      }

      id = R.id.btn_share_export;
      MaterialButton btnShareExport = ViewBindings.findChildViewById(rootView, id);
      if (btnShareExport == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new DialogExportFeaturesAltBinding((CardView) rootView, btnCancelExport, btnSaveExport,
          btnSendExport, btnShareExport, title);
    }
    // Reached only through a break, never after the return, so id always names the first view that
    // was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
