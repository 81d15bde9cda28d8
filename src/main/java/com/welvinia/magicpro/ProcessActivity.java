/*
 * Shows a server-rendered report in a WebView and lets the user email it as a PDF. Before the
 * activity is created, it copies the HTTP client's cookies for the report host into the WebView
 * cookie store, so requests from the WebView carry the same session. On the first resume it posts
 * the current filter data, loads the returned HTML into the WebView, and the first finished page
 * reveals the email button. That button clicks a link in the page's report menu by script and arms
 * a flag. The next navigation is then downloaded as bytes, saved to the Downloads folder and
 * offered through a send intent.
 */
package com.welvinia.magicpro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.welvinia.magicpro.api.WebServiceConnection;
import com.welvinia.magicpro.api.WebServiceRawByteCallback;
import com.welvinia.magicpro.api.WebServiceRawStringCallback;
import com.welvinia.magicpro.common.SharedData;
import com.welvinia.magicpro.common.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONObject;

public class ProcessActivity extends BaseActivity {

    public static String TAG = "ProcessActivity";

    Button emailButton;
    Button backButton;
    /**
     * Keeps onResume from posting the filters and reloading the report each time the screen
     * returns to the front.
     */
    boolean isFirstLoad = true;
    /**
     * Set by the email button and cleared by the first navigation that follows, so only one URL
     * load is diverted to the download path.
     */
    boolean shouldInterceptPdfUrl;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cookies are copied before super.onCreate and before any page loads, so the first WebView
        // request already has them.
        CookieManager webCookieManager = android.webkit.CookieManager.getInstance();
        webCookieManager.setAcceptCookie(true);
        java.net.CookieManager httpCookieManager = SharedData.getSharedInstance().getCookieManager();

        URI baseUri = null;

        try {
            // If this throws, baseUri stays null, the copy below is skipped, and the page loads
            // without the client's cookies.
            baseUri = new URI("http://reports.example");
        } catch (URISyntaxException e) {}

        if (baseUri != null) {
            // copy the session cookies of the HTTP client into the WebView
            httpCookieManager.getCookieStore().getCookies();
            // get(URI) returns only the cookies that the store matches to this host.
            List<HttpCookie> cookies = httpCookieManager.getCookieStore().get(baseUri);
            String url = baseUri.toString();

            for (HttpCookie cookie : cookies) {
                // For ordinary cookies, HttpCookie.toString gives only name=value, so the domain
                // and path are appended to form a Set-Cookie-style string for the WebView.
                String cookieStr = cookie.toString() + "; domain=" + cookie.getDomain() + "; path=" + cookie.getPath();
                webCookieManager.setCookie(url, cookieStr);
            }
        }


        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_process);

        emailButton = (Button) findViewById(R.id.emailButton);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 1 selects the second link in that menu. The page's own handler then
                // navigates, and shouldOverrideUrlLoading catches that navigation.
                webView.loadUrl("javascript:document.querySelectorAll('#ReportViewer1_ctl06_ctl04_ctl00_Menu a')[1].click();");
                shouldInterceptPdfUrl = true;
            }
        });
        // Hidden until the report page has finished loading once, so the script has a menu to
        // click.
        emailButton.setVisibility(View.GONE);

        backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called after finish so the reverse slide plays as this screen closes.
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }
        });

        webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed both by the report page and by the javascript: URL that the email
        // button loads.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);

        webView.setWebViewClient(new WebViewClient() {

            // A per-client flag, separate from the activity's isFirstLoad. This one tracks WebView
            // page loads, not resumes.
            boolean firstPageLoad = true;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // When the flag is not armed, returning false lets the WebView load the URL
                // itself.
                if (shouldInterceptPdfUrl) {
                    shouldInterceptPdfUrl = false;

                    final ProgressDialog progressDialog = Util.showProgressDialog(ProcessActivity.this, "Loading", "Please wait");

                    WebServiceConnection connection = new WebServiceConnection();
                    // The diverted URL is fetched as raw bytes instead of being shown in the
                    // WebView.
                    connection.getRaw(url, new WebServiceRawByteCallback() {
                        @Override
                        public void onSuccess(WebServiceConnection request, byte[] responseData) {

                            if (!Util.isExternalStorageWritable()) {
                                Util.showAlert(ProcessActivity.this, "Error", "Unable to create file on your device storage");
                            }
                            else {
                                try {
                                    // The file always has the same name in the public Downloads
                                    // folder, so each export overwrites the previous report.
                                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
                                    FileOutputStream out = new FileOutputStream(file.getPath());
                                    try {
                                        out.write(responseData);
                                    } finally {
                                        out.close();
                                    }

                                    // The saved file is attached as the stream extra of a send
                                    // intent typed as PDF, so apps that accept such attachments
                                    // can take it.
                                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                    emailIntent.setType("application/pdf");
                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Example PDF Report");
                                    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                    startActivity(emailIntent);
                                }
                                catch (Exception e) {
                                    Util.showAlert(ProcessActivity.this, "Error", "Unable to write PDF to your device storage");
                                }
                            }

                            // Reached after both the storage alert and the send path, so the
                            // dialog closes in every outcome of onSuccess.
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onError(WebServiceConnection request, Exception exception) {
                            progressDialog.dismiss();
                            Util.showAlert(ProcessActivity.this, "Error", "There was a problem generating the report");
                        }
                    });
                    // Returning true stops the WebView from loading this URL itself.
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (firstPageLoad) {
                    firstPageLoad = false;
                    emailButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isFirstLoad) {
            isFirstLoad = false;

            final ProgressDialog progressDialog = Util.showProgressDialog(this, "Loading", "Please wait");

            // Filters from the shared filter manager are serialized and posted. The HTML that
            // comes back is shown directly instead of loading a URL.
            JSONObject filterData = SharedData.getSharedInstance().getFilterManager().getFilterData();
            String postData = Util.serializeParams(filterData);
            WebServiceConnection conn = new WebServiceConnection();
            conn.postRaw(SharedData.getSharedInstance().applicationContext.getResources().getString(R.string.api_pdf_url), postData, new WebServiceRawStringCallback() {
                @Override
                public void onSuccess(WebServiceConnection request, String responseData) {
                    progressDialog.dismiss();
                    // Using the report URL as the base lets relative links and scripts in the
                    // returned HTML resolve against the report server, where the copied cookies
                    // apply.
                    webView.loadDataWithBaseURL(SharedData.getSharedInstance().applicationContext.getResources().getString(R.string.api_pdf_url), responseData, "text/html", "UTF-8", null);
                }

                @Override
                public void onError(WebServiceConnection request, Exception exception) {
                    progressDialog.dismiss();
                    Util.showAlert(ProcessActivity.this, "Error", "There was an error loading the data");
                }
            });
        }
    }
}
