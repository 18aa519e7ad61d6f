/*
 * Wraps the dialog_map_selection layout in an object exposing its two menu buttons, a cancel
 * button, a card and a title. inflate builds the layout from resources and feeds its root to bind;
 * bind may also be called on an existing root. bind checks each id in turn and constructs the
 * holder only after all five resolve; otherwise it throws with the missing id's name. The root is
 * stored privately and returned by getRoot as a FrameLayout.
 */
package ca.norvatro.gsfmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ca.norvatro.gsfmobile.R;

import com.google.android.material.button.MaterialButton;

public final class DialogMapSelectionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton basemapLayersBtnMenu;

  @NonNull
  public final MaterialButton btnCancelMenu;

  /**
   * Unlike the other btn fields, which are MaterialButtons, this one is a CardView. The view under
   * R.id.btn_receive must therefore be a CardView or a subclass for the holder to work.
   */
  @NonNull
  public final CardView btnReceive;

  @NonNull
  public final MaterialButton machineBtnMenu;

  @NonNull
  public final TextView title;

  private DialogMapSelectionBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton basemapLayersBtnMenu, @NonNull MaterialButton btnCancelMenu,
      @NonNull CardView btnReceive, @NonNull MaterialButton machineBtnMenu,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.basemapLayersBtnMenu = basemapLayersBtnMenu;
    this.btnCancelMenu = btnCancelMenu;
    this.btnReceive = btnReceive;
    this.machineBtnMenu = machineBtnMenu;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMapSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMapSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so bind receives the layout root rather than the parent. A true
    // attachToParent then adds the root manually and needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_map_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMapSelectionBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    missingId: {
      // The earliest missing id in this sequence is the one reported. For example, if btn_receive
      // and title are both missing, the exception names btn_receive.
      id = R.id.basemap_layers_btn_menu;
      MaterialButton basemapLayersBtnMenu = ViewBindings.findChildViewById(rootView, id);
      if (basemapLayersBtnMenu == null) {
        break missingId;
      }

      id = R.id.btn_cancel_menu;
      MaterialButton btnCancelMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelMenu == null) {
        break missingId;
      }

      id = R.id.btn_receive;
      CardView btnReceive = ViewBindings.findChildViewById(rootView, id);
      if (btnReceive == null) {
        break missingId;
      }

      id = R.id.machine_btn_menu;
      MaterialButton machineBtnMenu = ViewBindings.findChildViewById(rootView, id);
      if (machineBtnMenu == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a FrameLayout, otherwise
      // ClassCastException is thrown here.
      return new DialogMapSelectionBinding((FrameLayout) rootView, basemapLayersBtnMenu,
          btnCancelMenu, btnReceive, machineBtnMenu, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
