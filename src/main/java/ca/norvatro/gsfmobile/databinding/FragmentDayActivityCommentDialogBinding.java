/*
 * Binds the fragment_day_activity_comment_dialog layout: a CardView root with two MaterialButtons,
 * a TextInputLayout, a MaterialTextView and a TextInputEditText. inflate creates the layout and
 * then calls bind, and bind finds all five children by ID before the private constructor stores
 * them in final fields. If the root is missing any of them, or is not a CardView, bind throws
 * instead of returning.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

public final class FragmentDayActivityCommentDialogBinding implements ViewBinding {
  /**
   * getRoot returns this object, the same view the children were looked up under.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnOk;

  @NonNull
  public final TextInputLayout layoutComment;

  @NonNull
  public final MaterialTextView lblHeader;

  @NonNull
  public final TextInputEditText txtComment;

  /**
   * Reached only from bind, once every lookup has returned a view.
   */
  private FragmentDayActivityCommentDialogBinding(@NonNull CardView rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnOk,
      @NonNull TextInputLayout layoutComment, @NonNull MaterialTextView lblHeader,
      @NonNull TextInputEditText txtComment) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnOk = btnOk;
    this.layoutComment = layoutComment;
    this.lblHeader = lblHeader;
    this.txtComment = txtComment;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDayActivityCommentDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDayActivityCommentDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here parent only provides LayoutParams for the root. Attaching, if requested, is the addView
    // below and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_day_activity_comment_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDayActivityCommentDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The order is btn_cancel, btn_ok, layout_comment, lbl_header, txt_comment. id tracks the
    // current lookup, so the labelled break leaves it on the first view that is not found.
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

      id = R.id.layout_comment;
      TextInputLayout layoutComment = ViewBindings.findChildViewById(rootView, id);
      if (layoutComment == null) {
        break missingId;
      }

      id = R.id.lbl_header;
      MaterialTextView lblHeader = ViewBindings.findChildViewById(rootView, id);
      if (lblHeader == null) {
        break missingId;
      }

      // txt_comment is searched among all descendants of the root, so it can sit inside
      // layout_comment rather than directly under the root.
      id = R.id.txt_comment;
      TextInputEditText txtComment = ViewBindings.findChildViewById(rootView, id);
      if (txtComment == null) {
        break missingId;
      }

      return new FragmentDayActivityCommentDialogBinding((CardView) rootView, btnCancel, btnOk,
          layoutComment, lblHeader, txtComment);
    }
    // The numeric ID becomes its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
