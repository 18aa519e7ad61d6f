/*
 * Binds the view_coordinates_input layout, a LinearLayout root, to typed fields: a dropdown made
 * of a TextInputLayout and an AutoCompleteTextView, three LinearLayout groups named ddd, dmm and
 * dms, latitude and longitude TextInputEditText fields for each group, and an error TextView. The
 * ddd group has one latitude and one longitude field, the dmm group two of each (D and M) and the
 * dms group three of each (D, M and S), twelve text inputs in all. inflate builds the tree and
 * passes its root to bind, which must find all eighteen child ids before it returns a binding.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ViewCoordinatesInputBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Looked up by id like every other field, so it is found anywhere below the root, whether or not
   * it sits inside coordinateTypeDropdown.
   */
  @NonNull
  public final AutoCompleteTextView coordinateDropdownItem;

  @NonNull
  public final TextInputLayout coordinateTypeDropdown;

  /**
   * dddLayout, dmmLayout and dmsLayout are held as plain LinearLayouts, so which group is visible
   * at a time is decided by the code using this binding, not here.
   */
  @NonNull
  public final LinearLayout dddLayout;

  @NonNull
  public final LinearLayout dmmLayout;

  @NonNull
  public final LinearLayout dmsLayout;

  @NonNull
  public final TextInputEditText txtDddLatitude;

  @NonNull
  public final TextInputEditText txtDddLongitude;

  /**
   * The dmm fields come as latitude and longitude pairs per part, the D pair then the M pair, four
   * fields in all.
   */
  @NonNull
  public final TextInputEditText txtDmmDLatitude;

  @NonNull
  public final TextInputEditText txtDmmDLongitude;

  @NonNull
  public final TextInputEditText txtDmmMLatitude;

  @NonNull
  public final TextInputEditText txtDmmMLongitude;

  /**
   * The dms fields are the D, M and S pairs, six fields, all sharing the TextInputEditText type
   * with the ddd and dmm fields.
   */
  @NonNull
  public final TextInputEditText txtDmsDLatitude;

  @NonNull
  public final TextInputEditText txtDmsDLongitude;

  @NonNull
  public final TextInputEditText txtDmsMLatitude;

  @NonNull
  public final TextInputEditText txtDmsMLongitude;

  @NonNull
  public final TextInputEditText txtDmsSLatitude;

  @NonNull
  public final TextInputEditText txtDmsSLongitude;

  @NonNull
  public final TextView txtError;

  /**
   * Private, so instances come only from bind, which passes every view already checked non-null in
   * the same order as these parameters.
   */
  private ViewCoordinatesInputBinding(@NonNull LinearLayout rootView,
      @NonNull AutoCompleteTextView coordinateDropdownItem,
      @NonNull TextInputLayout coordinateTypeDropdown, @NonNull LinearLayout dddLayout,
      @NonNull LinearLayout dmmLayout, @NonNull LinearLayout dmsLayout,
      @NonNull TextInputEditText txtDddLatitude, @NonNull TextInputEditText txtDddLongitude,
      @NonNull TextInputEditText txtDmmDLatitude, @NonNull TextInputEditText txtDmmDLongitude,
      @NonNull TextInputEditText txtDmmMLatitude, @NonNull TextInputEditText txtDmmMLongitude,
      @NonNull TextInputEditText txtDmsDLatitude, @NonNull TextInputEditText txtDmsDLongitude,
      @NonNull TextInputEditText txtDmsMLatitude, @NonNull TextInputEditText txtDmsMLongitude,
      @NonNull TextInputEditText txtDmsSLatitude, @NonNull TextInputEditText txtDmsSLongitude,
      @NonNull TextView txtError) {
    this.rootView = rootView;
    this.coordinateDropdownItem = coordinateDropdownItem;
    this.coordinateTypeDropdown = coordinateTypeDropdown;
    this.dddLayout = dddLayout;
    this.dmmLayout = dmmLayout;
    this.dmsLayout = dmsLayout;
    this.txtDddLatitude = txtDddLatitude;
    this.txtDddLongitude = txtDddLongitude;
    this.txtDmmDLatitude = txtDmmDLatitude;
    this.txtDmmDLongitude = txtDmmDLongitude;
    this.txtDmmMLatitude = txtDmmMLatitude;
    this.txtDmmMLongitude = txtDmmMLongitude;
    this.txtDmsDLatitude = txtDmsDLatitude;
    this.txtDmsDLongitude = txtDmsDLongitude;
    this.txtDmsMLatitude = txtDmsMLatitude;
    this.txtDmsMLongitude = txtDmsMLongitude;
    this.txtDmsSLatitude = txtDmsSLatitude;
    this.txtDmsSLongitude = txtDmsSLongitude;
    this.txtError = txtError;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCoordinatesInputBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have nothing to resolve against and are
    // dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCoordinatesInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false makes inflate return the root itself, which bind needs;
    // attaching is then done by hand, and it requires a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.view_coordinates_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCoordinatesInputBinding bind(@NonNull View rootView) {
    // Each child id is looked up in turn; the first one missing is reported.
    int id;
    // The fixed order of the eighteen lookups decides which id is reported when several are
    // missing: if every view up to txt_dmm_m_latitude exists but txt_dmm_m_longitude does not, the
    // block is left with id set to R.id.txt_dmm_m_longitude and no later id is checked, even if it
    // is also missing.
    missingId: {
      id = R.id.coordinate_dropdown_item;
      AutoCompleteTextView coordinateDropdownItem = ViewBindings.findChildViewById(rootView, id);
      if (coordinateDropdownItem == null) {
        break missingId;
      }

      id = R.id.coordinate_type_dropdown;
      TextInputLayout coordinateTypeDropdown = ViewBindings.findChildViewById(rootView, id);
      if (coordinateTypeDropdown == null) {
        break missingId;
      }

      id = R.id.ddd_layout;
      LinearLayout dddLayout = ViewBindings.findChildViewById(rootView, id);
      if (dddLayout == null) {
        break missingId;
      }

      id = R.id.dmm_layout;
      LinearLayout dmmLayout = ViewBindings.findChildViewById(rootView, id);
      if (dmmLayout == null) {
        break missingId;
      }

      id = R.id.dms_layout;
      LinearLayout dmsLayout = ViewBindings.findChildViewById(rootView, id);
      if (dmsLayout == null) {
        break missingId;
      }

      id = R.id.txt_ddd_latitude;
      TextInputEditText txtDddLatitude = ViewBindings.findChildViewById(rootView, id);
      if (txtDddLatitude == null) {
        break missingId;
      }

      id = R.id.txt_ddd_longitude;
      TextInputEditText txtDddLongitude = ViewBindings.findChildViewById(rootView, id);
      if (txtDddLongitude == null) {
        break missingId;
      }

      id = R.id.txt_dmm_d_latitude;
      TextInputEditText txtDmmDLatitude = ViewBindings.findChildViewById(rootView, id);
      if (txtDmmDLatitude == null) {
        break missingId;
      }

      id = R.id.txt_dmm_d_longitude;
      TextInputEditText txtDmmDLongitude = ViewBindings.findChildViewById(rootView, id);
      if (txtDmmDLongitude == null) {
        break missingId;
      }

      id = R.id.txt_dmm_m_latitude;
      TextInputEditText txtDmmMLatitude = ViewBindings.findChildViewById(rootView, id);
      if (txtDmmMLatitude == null) {
        break missingId;
      }

      id = R.id.txt_dmm_m_longitude;
      TextInputEditText txtDmmMLongitude = ViewBindings.findChildViewById(rootView, id);
      if (txtDmmMLongitude == null) {
        break missingId;
      }

      id = R.id.txt_dms_d_latitude;
      TextInputEditText txtDmsDLatitude = ViewBindings.findChildViewById(rootView, id);
      if (txtDmsDLatitude == null) {
        break missingId;
      }

      id = R.id.txt_dms_d_longitude;
      TextInputEditText txtDmsDLongitude = ViewBindings.findChildViewById(rootView, id);
      if (txtDmsDLongitude == null) {
        break missingId;
      }

      id = R.id.txt_dms_m_latitude;
      TextInputEditText txtDmsMLatitude = ViewBindings.findChildViewById(rootView, id);
      if (txtDmsMLatitude == null) {
        break missingId;
      }

      id = R.id.txt_dms_m_longitude;
      TextInputEditText txtDmsMLongitude = ViewBindings.findChildViewById(rootView, id);
      if (txtDmsMLongitude == null) {
        break missingId;
      }

      id = R.id.txt_dms_s_latitude;
      TextInputEditText txtDmsSLatitude = ViewBindings.findChildViewById(rootView, id);
      if (txtDmsSLatitude == null) {
        break missingId;
      }

      id = R.id.txt_dms_s_longitude;
      TextInputEditText txtDmsSLongitude = ViewBindings.findChildViewById(rootView, id);
      if (txtDmsSLongitude == null) {
        break missingId;
      }

      id = R.id.txt_error;
      TextView txtError = ViewBindings.findChildViewById(rootView, id);
      if (txtError == null) {
        break missingId;
      }

      // Arguments must stay in the constructor's parameter order; twelve of them share the
      // TextInputEditText type, so swapping two would still compile but bind the wrong field. The
      // cast throws ClassCastException if the root is not a LinearLayout.
      return new ViewCoordinatesInputBinding((LinearLayout) rootView, coordinateDropdownItem,
          coordinateTypeDropdown, dddLayout, dmmLayout, dmsLayout, txtDddLatitude, txtDddLongitude,
          txtDmmDLatitude, txtDmmDLongitude, txtDmmMLatitude, txtDmmMLongitude, txtDmsDLatitude,
          txtDmsDLongitude, txtDmsMLatitude, txtDmsMLongitude, txtDmsSLatitude, txtDmsSLongitude,
          txtError);
    }
    // Reached only through a break, so id is the lookup that failed, and getResourceName gives its
    // full package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
