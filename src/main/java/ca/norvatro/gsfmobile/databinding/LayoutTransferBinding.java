/*
 * Inflates the "layout_transfer" resource and holds its ConstraintLayout root plus eleven child
 * views in final fields. Both inflate overloads end in bind, which looks up every required ID in a
 * fixed order and builds an instance only once all of them are found. A missing view makes bind
 * throw instead of returning a partial binding, so callers can use every public field without null
 * checks.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.divider.MaterialDivider;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

/**
 * A view binding class for the layout "layout_transfer".
 *
 * This class contains direct references to each view defined in the layout file that has an
 * ID attribute.
 */
public final class LayoutTransferBinding implements ViewBinding {
  /**
   * Returned by getRoot; set only by bind, which casts the view it was given to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * All public fields are final and set once by the private constructor, so a binding always
   * points at the views of the single hierarchy it was built from.
   */
  @NonNull
  public final MaterialButton btnEnd;

  @NonNull
  public final MaterialDivider divider;

  @NonNull
  public final MaterialDivider dividerReceived;

  @NonNull
  public final MaterialDivider dividerSent;

  @NonNull
  public final FrameLayout header;

  @NonNull
  public final MaterialTextView lblFilesReceived;

  @NonNull
  public final MaterialTextView lblFilesSent;

  /**
   * Received and sent files are shown in two separate RecyclerViews, each paired with its own
   * label and divider field.
   */
  @NonNull
  public final RecyclerView lstFilesReceived;

  @NonNull
  public final RecyclerView lstFilesSent;

  @NonNull
  public final LinearProgressIndicator progressBar;

  @NonNull
  public final TextView txtHeader;

  /**
   * Private, so the only way to get an instance is inflate or bind, which guarantee that no
   * argument is null.
   */
  private LayoutTransferBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButton btnEnd,
      @NonNull MaterialDivider divider, @NonNull MaterialDivider dividerReceived,
      @NonNull MaterialDivider dividerSent, @NonNull FrameLayout header,
      @NonNull MaterialTextView lblFilesReceived, @NonNull MaterialTextView lblFilesSent,
      @NonNull RecyclerView lstFilesReceived, @NonNull RecyclerView lstFilesSent,
      @NonNull LinearProgressIndicator progressBar, @NonNull TextView txtHeader) {
    this.rootView = rootView;
    this.btnEnd = btnEnd;
    this.divider = divider;
    this.dividerReceived = dividerReceived;
    this.dividerSent = dividerSent;
    this.header = header;
    this.lblFilesReceived = lblFilesReceived;
    this.lblFilesSent = lblFilesSent;
    this.lstFilesReceived = lstFilesReceived;
    this.lstFilesSent = lstFilesSent;
    this.progressBar = progressBar;
    this.txtHeader = txtHeader;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflate a new view hierarchy from the layout resource file without attaching it to a parent.
   *
   * @return A new instance of the binding class.
   */
  @NonNull
  public static LayoutTransferBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false means the view is not attached, and the root's layout_ attributes
    // have no parent to be applied against.
    return inflate(inflater, null, false);
  }

  /**
   * Inflate a new view hierarchy from the layout resource file, adding it to the parent
   * if attachToParent is true.
   *
   * @return A new instance of the binding class.
   */
  @NonNull
  public static LayoutTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and attaches by hand below, so the returned View is
    // the inflated root itself rather than the parent, which bind needs.
    View root = inflater.inflate(R.layout.layout_transfer, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent; with null, addView is called on null and
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the views in the specified view hierarchy to a new instance of the binding class.
   *
   * @return A new instance of the binding class.
   */
  @NonNull
  public static LayoutTransferBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so after a break it names exactly the view that was
    // not found.
    int id;
    // Any break leaves this labeled block, skips the constructor call and falls through to the
    // exception below.
    missingId: {
      // Lookups run in field order and stop at the first failure, so only the first missing ID is
      // reported even if several are absent.
      id = R.id.btn_end;
      MaterialButton btnEnd = ViewBindings.findChildViewById(rootView, id);
      if (btnEnd == null) {
        break missingId;
      }

      id = R.id.divider;
      MaterialDivider divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.dividerReceived;
      MaterialDivider dividerReceived = ViewBindings.findChildViewById(rootView, id);
      if (dividerReceived == null) {
        break missingId;
      }

      id = R.id.dividerSent;
      MaterialDivider dividerSent = ViewBindings.findChildViewById(rootView, id);
      if (dividerSent == null) {
        break missingId;
      }

      id = R.id.header;
      FrameLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.lbl_files_received;
      MaterialTextView lblFilesReceived = ViewBindings.findChildViewById(rootView, id);
      if (lblFilesReceived == null) {
        break missingId;
      }

      id = R.id.lbl_files_sent;
      MaterialTextView lblFilesSent = ViewBindings.findChildViewById(rootView, id);
      if (lblFilesSent == null) {
        break missingId;
      }

      id = R.id.lst_files_received;
      RecyclerView lstFilesReceived = ViewBindings.findChildViewById(rootView, id);
      if (lstFilesReceived == null) {
        break missingId;
      }

      id = R.id.lst_files_sent;
      RecyclerView lstFilesSent = ViewBindings.findChildViewById(rootView, id);
      if (lstFilesSent == null) {
        break missingId;
      }

      id = R.id.progressBar;
      LinearProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.txtHeader;
      TextView txtHeader = ViewBindings.findChildViewById(rootView, id);
      if (txtHeader == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeed; the cast throws ClassCastException if the
      // root is not a ConstraintLayout.
      return new LayoutTransferBinding((ConstraintLayout) rootView, btnEnd, divider,
          dividerReceived, dividerSent, header, lblFilesReceived, lblFilesSent, lstFilesReceived,
          lstFilesSent, progressBar, txtHeader);
    }
    // Turns the numeric ID into its resource name, of the form package:type/entry, for a readable
    // error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
