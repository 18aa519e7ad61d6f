/*
 * Holds typed references to the views of the save-as dialog layout: a card with a file-name input,
 * three file-type radio buttons in a radio group, a title, and save and cancel buttons. Either
 * inflate method builds the layout and passes its root to bind, which looks up each child by id
 * and creates the instance. Callers that already hold the inflated view call bind directly. All
 * references are final and set once in the private constructor, so an instance only exists after
 * every lookup has succeeded.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public final class DialogSaveAsBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnCancelSaveUnder;

  @NonNull
  public final MaterialButton btnSaveUnder;

  @NonNull
  public final RadioGroup fileTypeSelections;

  @NonNull
  public final TextInputLayout layoutFileName;

  @NonNull
  public final RadioButton radioGpx;

  @NonNull
  public final RadioButton radioGsfmobile;

  @NonNull
  public final RadioButton radioKml;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextInputEditText txtFileName;

  private DialogSaveAsBinding(@NonNull CardView rootView,
      @NonNull MaterialButton btnCancelSaveUnder, @NonNull MaterialButton btnSaveUnder,
      @NonNull RadioGroup fileTypeSelections, @NonNull TextInputLayout layoutFileName,
      @NonNull RadioButton radioGpx, @NonNull RadioButton radioGsfmobile,
      @NonNull RadioButton radioKml, @NonNull TextView title,
      @NonNull TextInputEditText txtFileName) {
    this.rootView = rootView;
    this.btnCancelSaveUnder = btnCancelSaveUnder;
    this.btnSaveUnder = btnSaveUnder;
    this.fileTypeSelections = fileTypeSelections;
    this.layoutFileName = layoutFileName;
    this.radioGpx = radioGpx;
    this.radioGsfmobile = radioGsfmobile;
    this.radioKml = radioKml;
    this.title = title;
    this.txtFileName = txtFileName;
  }

  /**
   * Returns the same CardView that bind received; show it, or add it to a container, to display
   * the dialog content.
   */
  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attaching, so the root gets no layout params
   * from a parent.
   */
  @NonNull
  public static DialogSaveAsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSaveAsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot set to false lets the inflater build the root's layout
    // params from parent without adding it; the add happens below only when asked.
    View root = inflater.inflate(R.layout.dialog_save_as, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding goes through the same lookup path whether the view was inflated here or elsewhere.
    return bind(root);
  }

  @NonNull
  public static DialogSaveAsBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // Each step sets id before searching, so when a break leaves the block, id still holds the
    // view that was not found.
    missingId: {
      id = R.id.btn_cancel_save_under;
      MaterialButton btnCancelSaveUnder = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelSaveUnder == null) {
        break missingId;
      }

      id = R.id.btn_save_under;
      MaterialButton btnSaveUnder = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveUnder == null) {
        break missingId;
      }

      id = R.id.file_type_selections;
      RadioGroup fileTypeSelections = ViewBindings.findChildViewById(rootView, id);
      if (fileTypeSelections == null) {
        break missingId;
      }

      id = R.id.layout_file_name;
      TextInputLayout layoutFileName = ViewBindings.findChildViewById(rootView, id);
      if (layoutFileName == null) {
        break missingId;
      }

      id = R.id.radio_gpx;
      RadioButton radioGpx = ViewBindings.findChildViewById(rootView, id);
      if (radioGpx == null) {
        break missingId;
      }

      id = R.id.radio_gsfmobile;
      RadioButton radioGsfmobile = ViewBindings.findChildViewById(rootView, id);
      if (radioGsfmobile == null) {
        break missingId;
      }

      id = R.id.radio_kml;
      RadioButton radioKml = ViewBindings.findChildViewById(rootView, id);
      if (radioKml == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.txt_file_name;
      TextInputEditText txtFileName = ViewBindings.findChildViewById(rootView, id);
      if (txtFileName == null) {
        break missingId;
      }

      // Reached only after all nine lookups succeed; the cast throws ClassCastException if the
      // layout's top view is not a CardView.
      return new DialogSaveAsBinding((CardView) rootView, btnCancelSaveUnder, btnSaveUnder,
          fileTypeSelections, layoutFileName, radioGpx, radioGsfmobile, radioKml, title,
          txtFileName);
    }
    // Example: with radio_kml absent, the first six lookups pass, id is left at R.id.radio_kml,
    // and the message ends with "id/radio_kml".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
