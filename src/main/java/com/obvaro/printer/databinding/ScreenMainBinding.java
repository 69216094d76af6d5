/*
 * Binds the main printer screen: shop and printer name labels, a status dot with its text, an
 * auto-print switch, a scrolling log, and buttons for test print, reprint, changing printer,
 * settings and unpairing. inflate creates the screen_main tree, and bind resolves all twelve views
 * in alphabetical field order, so the first absent one decides the error. Only a fully resolved
 * set reaches the private constructor. ActivityMainBinding reuses bind on the home view included
 * in the activity layout.
 */
package com.obvaro.printer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.obvaro.printer.R;

public final class ScreenMainBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final MaterialSwitch autoPrintSwitch;
    public final MaterialButton changePrinterButton;
    public final ScrollView logScroll;
    public final TextView logText;
    public final TextView printerName;
    public final MaterialButton reprintButton;
    public final MaterialButton settingsButton;
    public final TextView shopName;
    /**
     * Typed as a plain View, so only base View operations such as background or visibility changes
     * are available on it without a cast.
     */
    public final View statusDot;
    public final TextView statusText;
    public final MaterialButton testPrintButton;
    public final MaterialButton unpairButton;

    private ScreenMainBinding(LinearLayout rootView, MaterialSwitch autoPrintSwitch, MaterialButton changePrinterButton, ScrollView logScroll, TextView logText, TextView printerName, MaterialButton reprintButton, MaterialButton settingsButton, TextView shopName, View statusDot, TextView statusText, MaterialButton testPrintButton, MaterialButton unpairButton) {
        this.rootView = rootView;
        this.autoPrintSwitch = autoPrintSwitch;
        this.changePrinterButton = changePrinterButton;
        this.logScroll = logScroll;
        this.logText = logText;
        this.printerName = printerName;
        this.reprintButton = reprintButton;
        this.settingsButton = settingsButton;
        this.shopName = shopName;
        this.statusDot = statusDot;
        this.statusText = statusText;
        this.testPrintButton = testPrintButton;
        this.unpairButton = unpairButton;
    }

    @Override
    public LinearLayout getRoot() {
        // Returns the same LinearLayout given to bind, so after the one-argument inflate the
        // caller must add it to a window or parent itself.
        return rootView;
    }

    public static ScreenMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ScreenMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The parent is passed only so layout parameters can be generated from it; attachment
        // happens in the next step, and a null parent with attachToParent true throws
        // NullPointerException from addView.
        View root = inflater.inflate(R.layout.screen_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ScreenMainBinding bind(View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.autoPrintSwitch;
            MaterialSwitch autoPrintSwitch = ViewBindings.findChildViewById(rootView, id);
            if (autoPrintSwitch == null) {
                break missingId;
            }

            id = R.id.changePrinterButton;
            MaterialButton changePrinterButton = ViewBindings.findChildViewById(rootView, id);
            if (changePrinterButton == null) {
                break missingId;
            }

            id = R.id.logScroll;
            ScrollView logScroll = ViewBindings.findChildViewById(rootView, id);
            if (logScroll == null) {
                break missingId;
            }

            id = R.id.logText;
            TextView logText = ViewBindings.findChildViewById(rootView, id);
            if (logText == null) {
                break missingId;
            }

            id = R.id.printerName;
            TextView printerName = ViewBindings.findChildViewById(rootView, id);
            if (printerName == null) {
                break missingId;
            }

            id = R.id.reprintButton;
            MaterialButton reprintButton = ViewBindings.findChildViewById(rootView, id);
            if (reprintButton == null) {
                break missingId;
            }

            id = R.id.settingsButton;
            MaterialButton settingsButton = ViewBindings.findChildViewById(rootView, id);
            if (settingsButton == null) {
                break missingId;
            }

            id = R.id.shopName;
            TextView shopName = ViewBindings.findChildViewById(rootView, id);
            if (shopName == null) {
                break missingId;
            }

            id = R.id.statusDot;
            // Any view carrying this id passes the check, because the result is kept as a plain
            // View with no narrower type.
            View statusDot = ViewBindings.findChildViewById(rootView, id);
            if (statusDot == null) {
                break missingId;
            }

            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.testPrintButton;
            MaterialButton testPrintButton = ViewBindings.findChildViewById(rootView, id);
            if (testPrintButton == null) {
                break missingId;
            }

            id = R.id.unpairButton;
            MaterialButton unpairButton = ViewBindings.findChildViewById(rootView, id);
            if (unpairButton == null) {
                break missingId;
            }

            // Reached only after all twelve checks pass; the cast assumes the root is a
            // LinearLayout, otherwise ClassCastException is thrown instead of the missing-view
            // error.
            return new ScreenMainBinding((LinearLayout) rootView, autoPrintSwitch,
                    changePrinterButton, logScroll, logText, printerName, reprintButton,
                    settingsButton, shopName, statusDot, statusText, testPrintButton, unpairButton);
        }
        // getResourceName maps the recorded id to its package:type/name form. The exception type
        // is NullPointerException, so callers catching other types will not intercept a layout
        // mismatch.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
