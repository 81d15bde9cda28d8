/*
 * Fragment that shows one web page under a title bar, with a menu button that opens the host's
 * drawer and an optional back button that removes the fragment. Title, URL, zoom and back-only
 * mode can be set before the view exists. Title and URL are also applied to live views if those
 * exist, while zoom and back-only take effect only when onCreateView runs. The web view stays
 * hidden until a page finishes loading. The host activity must implement HomeActivityListener,
 * which onAttach checks.
 */
package com.welvinia.magicpro;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvinia.magicpro.common.HomeActivityListener;

public class WebViewFragment extends Fragment {
    protected Boolean allowZoom = false;
    protected Boolean backButtonOnly = false;
    protected String titleText = "";
    protected String contentUrl = "";
    protected Button backButton;
    protected ImageButton menuButton;
    protected WebView webView;
    protected TextView titleTextView;
    protected HomeActivityListener homeActivityListener;

    public void setTitleText(String titleText) {
        this.titleText = titleText;
        if (titleTextView != null) {
            titleTextView.setText(titleText);
        }
    }

    /**
     * If the view already exists the page loads at once; otherwise onCreateView loads it later.
     */
    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
        if (webView != null) {
            webView.loadUrl(this.contentUrl);
        }
    }

    public void setBackButtonOnly(Boolean state) {
        this.backButtonOnly = state;
    }

    public void setAllowZoom(Boolean allowZoom) {
        this.allowZoom = allowZoom;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_web_view, container, false);

        webView = (WebView) view.findViewById(R.id.webView);
        // The view starts hidden, and myWebClient shows it in onPageFinished. Installing a
        // WebViewClient also keeps link navigation inside this view.
        webView.setVisibility(View.GONE);
        webView.setWebViewClient(new myWebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        if (allowZoom) {
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
        }

        // An empty URL leaves the page unloaded until setContentUrl is called.
        if (!contentUrl.equals("")) {
            webView.loadUrl(contentUrl);
        }

        titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        titleTextView.setText(titleText);

        menuButton = (ImageButton) view.findViewById(R.id.menuButton);
        backButton = (Button) view.findViewById(R.id.backButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button removes this fragment through the host activity's fragment
                // manager.
                WebViewFragment.this.getActivity().getFragmentManager().beginTransaction().remove(WebViewFragment.this).commit();
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                homeActivityListener.openDrawer();
            }
        });
        // Back-only mode swaps the title and menu button for the back button.
        if (backButtonOnly) {
            titleTextView.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for a host that does not implement the interface, and the exception
            // is rethrown with a clearer message.
            homeActivityListener = (HomeActivityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement HomeActivityListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to an activity it has left.
        homeActivityListener = null;
    }

    public class myWebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // This runs for every finished page, and setting VISIBLE again on later pages has no
            // further effect.
            view.setVisibility(View.VISIBLE);
        }
    }

}
