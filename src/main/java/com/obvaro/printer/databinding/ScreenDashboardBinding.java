/*
 * Binds the dashboard screen, whose root is a LinearLayout holding a toolbar with back button and
 * title, a swipe-to-refresh container and a web view. inflate builds the tree from
 * screen_dashboard, and bind resolves the five views in declaration order. It constructs the
 * binding only when all five are present. ActivityMainBinding also calls bind directly on the
 * included dashboard view.
 */
package com.obvaro.printer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obvaro.printer.R;

public final class ScreenDashboardBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
     * LinearLayout.
     */
    private final LinearLayout rootView;
    public final ImageButton dashboardBackButton;
    public final SwipeRefreshLayout dashboardRefresh;
    public final LinearLayout dashboardToolbar;
    public final TextView dashboardToolbarTitle;
    public final WebView webView;

    private ScreenDashboardBinding(LinearLayout rootView, ImageButton dashboardBackButton, SwipeRefreshLayout dashboardRefresh, LinearLayout dashboardToolbar, TextView dashboardToolbarTitle, WebView webView) {
        this.rootView = rootView;
        this.dashboardBackButton = dashboardBackButton;
        this.dashboardRefresh = dashboardRefresh;
        this.dashboardToolbar = dashboardToolbar;
        this.dashboardToolbarTitle = dashboardToolbarTitle;
        this.webView = webView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ScreenDashboardBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ScreenDashboardBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToParent is applied by addView below rather than by the inflater; with it true, a
        // null parent throws NullPointerException.
        View root = inflater.inflate(R.layout.screen_dashboard, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ScreenDashboardBinding bind(View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        // The labeled block lets every failed lookup leave through one break to a single error
        // path instead of repeating the throw five times.
        missingId: {
            id = R.id.dashboardBackButton;
            ImageButton dashboardBackButton = ViewBindings.findChildViewById(rootView, id);
            if (dashboardBackButton == null) {
                break missingId;
            }

            id = R.id.dashboardRefresh;
            SwipeRefreshLayout dashboardRefresh = ViewBindings.findChildViewById(rootView, id);
            if (dashboardRefresh == null) {
                break missingId;
            }

            id = R.id.dashboardToolbar;
            LinearLayout dashboardToolbar = ViewBindings.findChildViewById(rootView, id);
            if (dashboardToolbar == null) {
                break missingId;
            }

            id = R.id.dashboardToolbarTitle;
            TextView dashboardToolbarTitle = ViewBindings.findChildViewById(rootView, id);
            if (dashboardToolbarTitle == null) {
                break missingId;
            }

            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // The cast assumes the root is a LinearLayout; a root of another type whose children
            // carry these ids throws ClassCastException here rather than the missing-view error.
            return new ScreenDashboardBinding((LinearLayout) rootView, dashboardBackButton,
                    dashboardRefresh, dashboardToolbar, dashboardToolbarTitle, webView);
        }
        // For example, if the web view is absent, id still equals R.id.webView when control
        // arrives here, so the message names that resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
