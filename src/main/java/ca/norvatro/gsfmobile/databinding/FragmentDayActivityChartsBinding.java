/*
 * Binds the fragment_day_activity_charts layout: a FrameLayout root with three MaterialButtons, a
 * CircularProgressIndicator and a ViewPager2. inflate builds the layout and passes it to bind.
 * bind resolves the five children by ID and constructs the binding only if none is missing;
 * otherwise it throws before any instance exists.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class FragmentDayActivityChartsBinding implements ViewBinding {
  /**
   * Cast from the view given to bind, so a root of another class raises ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnNext;

  @NonNull
  public final MaterialButton btnPrevious;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final CircularProgressIndicator progressBar;

  @NonNull
  public final ViewPager2 viewPager;

  private FragmentDayActivityChartsBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnNext, @NonNull MaterialButton btnPrevious,
      @NonNull MaterialButton btnSave, @NonNull CircularProgressIndicator progressBar,
      @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.btnNext = btnNext;
    this.btnPrevious = btnPrevious;
    this.btnSave = btnSave;
    this.progressBar = progressBar;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDayActivityChartsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so there is no attach and no parent-derived LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDayActivityChartsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated with attach false even when attachToParent is true. The addView below
    // does the attach, and a null parent there throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_day_activity_charts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDayActivityChartsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The search order is btn_next, btn_previous, btn_save, progressBar, view_pager. id is
    // assigned before each search, so the break leaves it on the first one missing.
    missingId: {
      id = R.id.btn_next;
      MaterialButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btn_previous;
      MaterialButton btnPrevious = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevious == null) {
        break missingId;
      }

      id = R.id.btn_save;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      // This ID is camel case, unlike the others, so the resource name in an error message ends in
      // id/progressBar.
      id = R.id.progressBar;
      CircularProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      return new FragmentDayActivityChartsBinding((FrameLayout) rootView, btnNext, btnPrevious,
          btnSave, progressBar, viewPager);
    }
    // Only the first missing view is named. For example, if btn_save and view_pager are both
    // absent, the message names btn_save.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
