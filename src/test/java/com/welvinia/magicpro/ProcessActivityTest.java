/*
 * Drives the report screen under Robolectric. setUp seeds the shared filter manager's source
 * table, launches ProcessActivity, waits until the web view has been given HTML with a base URL,
 * and keeps that page and the view's WebViewClient. The tests then play the client's callbacks by
 * hand: onPageFinished reveals the email button, and shouldOverrideUrlLoading on the export link
 * is where the PDF is fetched, saved and mailed. pdfLink pulls that link out of the loaded HTML,
 * and emailPdf presses the button before routing a URL, so the client treats the download as an
 * email request.
 */
package com.welvinia.magicpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebViewClient;

import com.welvinia.magicpro.common.AppHarness;
import com.welvinia.magicpro.common.SharedData;
import com.welvinia.magicpro.data.filters.SourceTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ProcessActivityTest extends AppHarness {
    ProcessActivity activity;
    WebViewClient client;
    ShadowWebView.LoadDataWithBaseURL page;

    @Before
    public void setUp() {
        // The source table is set before setupActivity because the activity builds its report page
        // while starting; the wait that follows covers a load that completes after setupActivity
        // returns.
        SharedData.getSharedInstance().getFilterManager().sourceTable = new SourceTable("3", 112);
        activity = Robolectric.setupActivity(ProcessActivity.class);
        AppHarness.waitFor(() -> shadowOf(activity.webView).getLastLoadDataWithBaseURL() != null);
        page = shadowOf(activity.webView).getLastLoadDataWithBaseURL();
        client = shadowOf(activity.webView).getWebViewClient();
    }

    /** The second link of the report's export menu, which the email button's script clicks. */
    private String pdfLink() {
        // The lazy group stops at the first closing div after the menu's id, so only anchors
        // inside that menu are searched, as long as the menu holds no nested div.
        Matcher menu = Pattern.compile("id=\"ReportViewer1_ctl06_ctl04_ctl00_Menu\">(.*?)</div>").matcher(page.data);
        assertTrue(menu.find());
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\"").matcher(menu.group(1));
        // Calling find twice skips the first anchor; with fewer than two anchors the assert fails
        // instead of returning the wrong link.
        assertTrue(link.find() && link.find());
        return link.group(1);
    }

    private void emailPdf(String url) {
        activity.emailButton.performClick();
        // A true result means the client consumed the URL rather than letting the web view
        // navigate to it.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, url));
    }

    @Test
    public void reportShowsAndItsPdfIsEmailed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(activity.getString(R.string.api_pdf_url), page.baseUrl);
        assertTrue(page.data.contains("<h2>Land Sales</h2>"));
        assertEquals(View.GONE, activity.emailButton.getVisibility());
        client.onPageFinished(activity.webView, page.baseUrl);
        assertEquals(View.VISIBLE, activity.emailButton.getVisibility());
        // Routing the PDF link without pressing the email button first must start no activity, as
        // the null check after the wait expects.
        client.shouldOverrideUrlLoading(activity.webView, pdfLink());
        AppHarness.waitFor(() -> true);
        assertNull(shadowOf(activity).getNextStartedActivity());

        emailPdf(pdfLink());
        // The button does not fetch the PDF itself; it loads a javascript: URL that clicks the
        // same second menu anchor that pdfLink returns.
        assertEquals("javascript:document.querySelectorAll('#ReportViewer1_ctl06_ctl04_ctl00_Menu a')[1].click();",
                shadowOf(activity.webView).getLastLoadedUrl());
        // The one-slot array lets the lambda store the intent it polls for, because a lambda
        // cannot assign a local variable.
        Intent[] email = new Intent[1];
        AppHarness.waitFor(() -> (email[0] = shadowOf(activity).getNextStartedActivity()) != null);

        assertEquals(Intent.ACTION_SEND, email[0].getAction());
        // The attached stream is a file URI, so its path is the saved file, which must be
        // report.pdf in the public Downloads folder.
        File file = new File(((Uri) email[0].getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf"), file);
        // ISO-8859-1 maps each byte to one char, so this compares the file's first four bytes with
        // the PDF header.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    @Test
    public void pdfFailuresAreReported() {
        client.onPageFinished(activity.webView, page.baseUrl);
        // This URL must end in the report-generation error alert instead of an email.
        emailPdf("http://reports.example/api/report.pdf?key=none");
        assertEquals("There was a problem generating the report", AppHarness.waitForAlert("Error"));

        // With storage reported as removed, even the real link must fail at the file-writing step
        // and start no email activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        emailPdf(pdfLink());
        assertEquals("Unable to create file on your device storage", AppHarness.waitForAlert("Error"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
