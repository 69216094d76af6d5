/*
 * Binds the pairing screen, whose root is a ScrollView holding an error label, pair and find-token
 * buttons, and server URL and token inputs, each inside its TextInputLayout. inflate creates the
 * screen_pairing tree, and bind resolves the seven views in order, throwing on the first absent
 * one. ActivityMainBinding calls bind on the pairing view included in the activity layout.
 */
package com.obvaro.printer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.obvaro.printer.R;

public final class ScreenPairingBinding implements ViewBinding {
    /**
     * The root type is ScrollView, unlike the other screens, so getRoot and the cast in bind both
     * use that type.
     */
    private final ScrollView rootView;
    public final MaterialButton findTokenButton;
    public final MaterialButton pairButton;
    public final TextView pairError;
    /**
     * Each TextInputEditText is bound alongside its enclosing TextInputLayout, because the
     * Material library draws hints and errors on the layout rather than on the edit text.
     */
    public final TextInputEditText serverUrlInput;
    public final TextInputLayout serverUrlLayout;
    public final TextInputEditText tokenInput;
    public final TextInputLayout tokenLayout;

    private ScreenPairingBinding(ScrollView rootView, MaterialButton findTokenButton, MaterialButton pairButton, TextView pairError, TextInputEditText serverUrlInput, TextInputLayout serverUrlLayout, TextInputEditText tokenInput, TextInputLayout tokenLayout) {
        this.rootView = rootView;
        this.findTokenButton = findTokenButton;
        this.pairButton = pairButton;
        this.pairError = pairError;
        this.serverUrlInput = serverUrlInput;
        this.serverUrlLayout = serverUrlLayout;
        this.tokenInput = tokenInput;
        this.tokenLayout = tokenLayout;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static ScreenPairingBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ScreenPairingBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // As in the other inflate methods, the parent only contributes layout parameters and
        // addView does the attaching, which needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.screen_pairing, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ScreenPairingBinding bind(View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        // For example, if only tokenLayout is missing, the first six lookups succeed, id is last
        // set to R.id.tokenLayout, and the break sends that id to the error path.
        missingId: {
            id = R.id.findTokenButton;
            MaterialButton findTokenButton = ViewBindings.findChildViewById(rootView, id);
            if (findTokenButton == null) {
                break missingId;
            }

            id = R.id.pairButton;
            MaterialButton pairButton = ViewBindings.findChildViewById(rootView, id);
            if (pairButton == null) {
                break missingId;
            }

            id = R.id.pairError;
            TextView pairError = ViewBindings.findChildViewById(rootView, id);
            if (pairError == null) {
                break missingId;
            }

            id = R.id.serverUrlInput;
            TextInputEditText serverUrlInput = ViewBindings.findChildViewById(rootView, id);
            if (serverUrlInput == null) {
                break missingId;
            }

            id = R.id.serverUrlLayout;
            TextInputLayout serverUrlLayout = ViewBindings.findChildViewById(rootView, id);
            if (serverUrlLayout == null) {
                break missingId;
            }

            id = R.id.tokenInput;
            TextInputEditText tokenInput = ViewBindings.findChildViewById(rootView, id);
            if (tokenInput == null) {
                break missingId;
            }

            id = R.id.tokenLayout;
            TextInputLayout tokenLayout = ViewBindings.findChildViewById(rootView, id);
            if (tokenLayout == null) {
                break missingId;
            }

            // The cast assumes the root is a ScrollView; a root of another type throws
            // ClassCastException here even though all seven children were found.
            return new ScreenPairingBinding((ScrollView) rootView, findTokenButton, pairButton,
                    pairError, serverUrlInput, serverUrlLayout, tokenInput, tokenLayout);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
