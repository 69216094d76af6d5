/*
 * Connects the settings screen layout to code by holding each of its twenty named controls in a
 * public final field, with a ScrollView as the root. Both inflate overloads end in bind, which
 * looks up every control by resource ID under the given root and only then calls the private
 * constructor. A binding therefore exists only when every lookup has succeeded, and a layout
 * without one of the IDs fails at once with an exception that names that ID.
 */
package com.obvaro.printer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.textfield.TextInputEditText;
import com.obvaro.printer.R;

public final class ScreenSettingsBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot, which keeps its ScrollView type for callers.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field is non-null because bind calls the constructor only after all twenty lookups
   * have returned a view.
   */
  @NonNull
  public final MaterialRadioButton connBluetooth;

  @NonNull
  public final RadioGroup connGroup;

  @NonNull
  public final MaterialRadioButton connNetwork;

  @NonNull
  public final MaterialSwitch gbkSwitch;

  @NonNull
  public final MaterialSwitch keepScreenOnSwitch;

  @NonNull
  public final MaterialRadioButton langEscpos;

  @NonNull
  public final RadioGroup langGroup;

  @NonNull
  public final MaterialRadioButton langTspl;

  @NonNull
  public final TextView maskedToken;

  @NonNull
  public final LinearLayout networkFields;

  @NonNull
  public final MaterialRadioButton paper58;

  @NonNull
  public final MaterialRadioButton paper80;

  @NonNull
  public final RadioGroup paperGroup;

  @NonNull
  public final TextInputEditText pollIntervalInput;

  @NonNull
  public final TextInputEditText printerHostInput;

  @NonNull
  public final TextInputEditText printerPortInput;

  @NonNull
  public final MaterialButton replaceTokenButton;

  @NonNull
  public final MaterialButton settingsBackButton;

  @NonNull
  public final MaterialButton settingsSaveButton;

  @NonNull
  public final TextInputEditText settingsServerUrl;

  /**
   * Only bind calls this constructor, passing the views in parameter order. Many parameters share
   * a type, such as the four MaterialRadioButtons and four TextInputEditTexts, so swapping two
   * arguments would still compile and would wire the wrong control to a field.
   */
  private ScreenSettingsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialRadioButton connBluetooth, @NonNull RadioGroup connGroup,
      @NonNull MaterialRadioButton connNetwork, @NonNull MaterialSwitch gbkSwitch,
      @NonNull MaterialSwitch keepScreenOnSwitch, @NonNull MaterialRadioButton langEscpos,
      @NonNull RadioGroup langGroup, @NonNull MaterialRadioButton langTspl,
      @NonNull TextView maskedToken, @NonNull LinearLayout networkFields,
      @NonNull MaterialRadioButton paper58, @NonNull MaterialRadioButton paper80,
      @NonNull RadioGroup paperGroup, @NonNull TextInputEditText pollIntervalInput,
      @NonNull TextInputEditText printerHostInput, @NonNull TextInputEditText printerPortInput,
      @NonNull MaterialButton replaceTokenButton, @NonNull MaterialButton settingsBackButton,
      @NonNull MaterialButton settingsSaveButton, @NonNull TextInputEditText settingsServerUrl) {
    this.rootView = rootView;
    this.connBluetooth = connBluetooth;
    this.connGroup = connGroup;
    this.connNetwork = connNetwork;
    this.gbkSwitch = gbkSwitch;
    this.keepScreenOnSwitch = keepScreenOnSwitch;
    this.langEscpos = langEscpos;
    this.langGroup = langGroup;
    this.langTspl = langTspl;
    this.maskedToken = maskedToken;
    this.networkFields = networkFields;
    this.paper58 = paper58;
    this.paper80 = paper80;
    this.paperGroup = paperGroup;
    this.pollIntervalInput = pollIntervalInput;
    this.printerHostInput = printerHostInput;
    this.printerPortInput = printerPortInput;
    this.replaceTokenButton = replaceTokenButton;
    this.settingsBackButton = settingsBackButton;
    this.settingsSaveButton = settingsSaveButton;
    this.settingsServerUrl = settingsServerUrl;
  }

  /**
   * Returns the top of the inflated tree, the view a caller adds to a window or returns as a
   * fragment's content.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the returned root is not attached to anything and the caller must
   * place it.
   */
  @NonNull
  public static ScreenSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false always returns the layout's own root rather than the
    // parent. bind needs that root, because it casts it to ScrollView and searches below it.
    // Passing the parent still lets its layout params apply to the root.
    View root = inflater.inflate(R.layout.screen_settings, parent, false);
    // With attachToParent true, parent must be non-null, since the root is added to it by hand
    // here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenSettingsBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the ID whose
    // lookup just failed.
    int id;
    // Each lookup breaks out of this block on null, so reaching the return inside proves every
    // view was found. For example, if connBluetooth, connGroup and connNetwork are found but
    // gbkSwitch is null, the block exits with id equal to R.id.gbkSwitch, and the later lookups
    // never run.
    missingId: {
      id = R.id.connBluetooth;
      // The result type is inferred from the variable it is assigned to. If the layout uses a
      // different widget class under this ID, the assignment throws ClassCastException rather than
      // breaking out of the block.
      MaterialRadioButton connBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (connBluetooth == null) {
        break missingId;
      }

      id = R.id.connGroup;
      RadioGroup connGroup = ViewBindings.findChildViewById(rootView, id);
      if (connGroup == null) {
        break missingId;
      }

      id = R.id.connNetwork;
      MaterialRadioButton connNetwork = ViewBindings.findChildViewById(rootView, id);
      if (connNetwork == null) {
        break missingId;
      }

      id = R.id.gbkSwitch;
      MaterialSwitch gbkSwitch = ViewBindings.findChildViewById(rootView, id);
      if (gbkSwitch == null) {
        break missingId;
      }

      id = R.id.keepScreenOnSwitch;
      MaterialSwitch keepScreenOnSwitch = ViewBindings.findChildViewById(rootView, id);
      if (keepScreenOnSwitch == null) {
        break missingId;
      }

      id = R.id.langEscpos;
      MaterialRadioButton langEscpos = ViewBindings.findChildViewById(rootView, id);
      if (langEscpos == null) {
        break missingId;
      }

      id = R.id.langGroup;
      RadioGroup langGroup = ViewBindings.findChildViewById(rootView, id);
      if (langGroup == null) {
        break missingId;
      }

      id = R.id.langTspl;
      MaterialRadioButton langTspl = ViewBindings.findChildViewById(rootView, id);
      if (langTspl == null) {
        break missingId;
      }

      id = R.id.maskedToken;
      TextView maskedToken = ViewBindings.findChildViewById(rootView, id);
      if (maskedToken == null) {
        break missingId;
      }

      id = R.id.networkFields;
      LinearLayout networkFields = ViewBindings.findChildViewById(rootView, id);
      if (networkFields == null) {
        break missingId;
      }

      id = R.id.paper58;
      MaterialRadioButton paper58 = ViewBindings.findChildViewById(rootView, id);
      if (paper58 == null) {
        break missingId;
      }

      id = R.id.paper80;
      MaterialRadioButton paper80 = ViewBindings.findChildViewById(rootView, id);
      if (paper80 == null) {
        break missingId;
      }

      id = R.id.paperGroup;
      RadioGroup paperGroup = ViewBindings.findChildViewById(rootView, id);
      if (paperGroup == null) {
        break missingId;
      }

      id = R.id.pollIntervalInput;
      TextInputEditText pollIntervalInput = ViewBindings.findChildViewById(rootView, id);
      if (pollIntervalInput == null) {
        break missingId;
      }

      id = R.id.printerHostInput;
      TextInputEditText printerHostInput = ViewBindings.findChildViewById(rootView, id);
      if (printerHostInput == null) {
        break missingId;
      }

      id = R.id.printerPortInput;
      TextInputEditText printerPortInput = ViewBindings.findChildViewById(rootView, id);
      if (printerPortInput == null) {
        break missingId;
      }

      id = R.id.replaceTokenButton;
      MaterialButton replaceTokenButton = ViewBindings.findChildViewById(rootView, id);
      if (replaceTokenButton == null) {
        break missingId;
      }

      id = R.id.settingsBackButton;
      MaterialButton settingsBackButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsBackButton == null) {
        break missingId;
      }

      id = R.id.settingsSaveButton;
      MaterialButton settingsSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsSaveButton == null) {
        break missingId;
      }

      id = R.id.settingsServerUrl;
      TextInputEditText settingsServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (settingsServerUrl == null) {
        break missingId;
      }

      // Assumes the root passed in is itself a ScrollView. Any other root type throws
      // ClassCastException here, after all lookups have already succeeded.
      return new ScreenSettingsBinding((ScrollView) rootView, connBluetooth, connGroup,
          connNetwork, gbkSwitch, keepScreenOnSwitch, langEscpos, langGroup, langTspl, maskedToken,
          networkFields, paper58, paper80, paperGroup, pollIntervalInput, printerHostInput,
          printerPortInput, replaceTokenButton, settingsBackButton, settingsSaveButton,
          settingsServerUrl);
    }
    // Turns the numeric ID into its full resource name, in the package:type/entry form, so the
    // message names the missing view rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means no caller can ever hold a partly bound screen.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
