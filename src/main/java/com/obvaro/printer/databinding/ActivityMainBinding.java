/*
 * Holds typed references to the views of the activity_main layout: a bottom navigation bar and
 * four included screens, each wrapped in its own screen binding. Instances come only from inflate
 * or bind, because the constructor is private. inflate builds the view tree and passes it to bind,
 * which checks every required view in a fixed order and fails on the first one absent.
 */
package com.obvaro.printer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obvaro.printer.R;

public final class ActivityMainBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final BottomNavigationView bottomNav;
    /**
     * Nested bindings rather than raw views, so a caller reaches a screen's widgets directly, for
     * example home.printerName, with no further lookup.
     */
    public final ScreenDashboardBinding dashboard;
    public final ScreenMainBinding home;
    public final ScreenPairingBinding pairing;
    public final ScreenSettingsBinding settings;

    private ActivityMainBinding(LinearLayout rootView, BottomNavigationView bottomNav, ScreenDashboardBinding dashboard, ScreenMainBinding home, ScreenPairingBinding pairing, ScreenSettingsBinding settings) {
        this.rootView = rootView;
        this.bottomNav = bottomNav;
        this.dashboard = dashboard;
        this.home = home;
        this.pairing = pairing;
        this.settings = settings;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // A null parent with false gives the root no layout parameters from a container and leaves
        // it unattached.
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with false and then calling addView lets the parent supply layout parameters
        // while this method controls attachment; when attachToParent is true, parent must be
        // non-null or addView throws NullPointerException.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.bottomNav;
            BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
            if (bottomNav == null) {
                break missingId;
            }

            id = R.id.dashboard;
            View dashboard = ViewBindings.findChildViewById(rootView, id);
            if (dashboard == null) {
                break missingId;
            }
            // The nested bind runs before the remaining lookups, so a view missing inside the
            // dashboard screen throws from ScreenDashboardBinding.bind with that inner id, even if
            // a later view such as settings is also absent.
            ScreenDashboardBinding binding_dashboard = ScreenDashboardBinding.bind(dashboard);

            id = R.id.home;
            View home = ViewBindings.findChildViewById(rootView, id);
            if (home == null) {
                break missingId;
            }
            ScreenMainBinding binding_home = ScreenMainBinding.bind(home);

            id = R.id.pairing;
            View pairing = ViewBindings.findChildViewById(rootView, id);
            if (pairing == null) {
                break missingId;
            }
            ScreenPairingBinding binding_pairing = ScreenPairingBinding.bind(pairing);

            id = R.id.settings;
            View settings = ViewBindings.findChildViewById(rootView, id);
            if (settings == null) {
                break missingId;
            }
            ScreenSettingsBinding binding_settings = ScreenSettingsBinding.bind(settings);

            return new ActivityMainBinding((LinearLayout) rootView, bottomNav, binding_dashboard,
                    binding_home, binding_pairing, binding_settings);
        }
        // Reached only through a break, so id holds the first id not found; getResourceName turns
        // it into the package:type/name form used in the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
