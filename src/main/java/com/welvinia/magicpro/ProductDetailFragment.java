/*
 * Shows a slide-up detail panel for a list of map plots: a street-level photo of the first plot
 * above a web view that renders HTML for every plot. onCreateView finds the views and wires the
 * buttons, then starts a background download of the photo. Once the photo decodes, a pre-draw
 * listener adds a fade overlay and slides the panel up until only the photo shows at the
 * container's bottom. Tapping the photo opens the panel fully, and the back button returns it to
 * the photo-only position and re-arms that tap. setPlots must supply a non-empty list before the
 * view is created, and closing or a failed load fires the product-detail-closed event.
 */
package com.welvinia.magicpro;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvinia.magicpro.api.WebService;
import com.welvinia.magicpro.api.WebServiceCallback;
import com.welvinia.magicpro.api.WebServiceConnection;
import com.welvinia.magicpro.common.EventDispatcher;
import com.welvinia.magicpro.common.SharedData;
import com.welvinia.magicpro.common.Util;
import com.welvinia.magicpro.data.Plot;
import com.welvinia.magicpro.data.filters.FilterManager;
import com.welvinia.magicpro.data.filters.NameValuePairCondition;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Only the first plot drives the title, photo, map link and save request, while all plots feed the
 * HTML body and the email.
 */
public class ProductDetailFragment extends Fragment {
    public static final String TAG = "ProductDetailFragment";

    /**
     * Stays null until setPlots runs; onCreateView reads index 0 with no check.
     */
    ArrayList<Plot> plots = null;
    RelativeLayout headerContainer;
    FrameLayout mapFrameLayout;
    ImageView mapImageView;
    TextView titleTextView;
    ImageButton closeButton;
    View titleBackgroundView;
    /**
     * Not part of the layout: the pre-draw listener creates it once the photo loads, so it is null
     * until then. The panel stays below the container until that same listener slides it up.
     */
    View mapCoverImageView;
    Button backButton, saveButton, emailButton, googleMapButton;
    WebView webView;

    /**
     * Keeps the caller's list reference and must run before onCreateView, which reads it.
     */
    public void setPlots(ArrayList<Plot> plots){
        this.plots = plots;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Not attached here, because the fragment manager adds the returned view to the container
        // itself.
        final View view = inflater.inflate(R.layout.fragment_product_detail, container, false);

        headerContainer = (RelativeLayout)view.findViewById(R.id.headerContainer);
        mapFrameLayout = (FrameLayout)view.findViewById(R.id.mapFrameLayout);
        mapImageView = (ImageView)view.findViewById(R.id.mapImageView);
        titleTextView = (TextView)view.findViewById(R.id.titleTextView);
        closeButton = (ImageButton)view.findViewById(R.id.closeButton);
        titleBackgroundView = view.findViewById(R.id.titleBackgroundView);
        backButton = (Button)view.findViewById(R.id.headerBackButton);
        saveButton = (Button)view.findViewById(R.id.headerSaveButton);
        emailButton = (Button)view.findViewById(R.id.headerEmailButton);
        googleMapButton = (Button)view.findViewById(R.id.googleMapButton);
        webView = (WebView)view.findViewById(R.id.webView);

        // Set back to clickable on close, on a failed load, and in slideToMapImage.
        container.setClickable(false);

        final Plot firstPlot = plots.get(0);

        // Saving writes subId into the subdivision condition, so a plot with an empty subId gets
        // no Save button.
        if("".equals(firstPlot.subId)){
            saveButton.setVisibility(View.GONE);
        }

        // Built from the first plot's coordinates and reused by both the download task and the
        // email link; for example, latitude 30.1 and longitude -97.7 give location=30.1,-97.7.
        final String mapImageUrl = String.format("http://maps.googleapis.com/maps/api/streetview?size=640x400&location=%s,%s&fov=90&heading=235&pitch=10&sensor=false", firstPlot.latitude, firstPlot.longitude);

        // Html.fromHtml collapses raw newlines, so they become <br>. For plot 12 titled "Lot
        // A\nPhase 2", the text shows "Marker: 12", then "Lot A" and "Phase 2" on their own lines.
        titleTextView.setText(Html.fromHtml(String.format("<b>Marker:</b> %s<br>%s", firstPlot.plotNumber, firstPlot.getTitle().replace("\n", "<br>"))));

        StringBuilder htmlBuilder = new StringBuilder();
        htmlBuilder.append(firstPlot.getTitleHtml());

        for(Plot plot: plots){
            // The title HTML goes in first, so each plot gets an <hr> before it unless that title
            // HTML is empty. With an empty title and two plots, the body is plot1<hr>plot2.
            if(htmlBuilder.length() > 0){
                htmlBuilder.append("<hr>");
            }
            htmlBuilder.append(plot.getHtml());
        }

        final String plotsHtml = htmlBuilder.toString();

        // Links tapped in the body open in a new WebViewFragment instead of navigating this web
        // view, and returning true cancels the web view's own load.
        webView.setWebViewClient(new WebViewClient()
        {
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                WebViewFragment fragment = new WebViewFragment();
                fragment.setBackButtonOnly(true);
                fragment.setContentUrl(url);
                fragment.setAllowZoom(true);
                // Uses add rather than replace, so this panel stays under the new fragment.
                getFragmentManager().beginTransaction().add(R.id.contentFrame, fragment).commit();
                return true;
            }
        });
        // The plot HTML is wrapped in a padded Arial div and loaded as a string with no base URL.
        webView.loadDataWithBaseURL(null, "<div style=\"padding:8px 8px 0 8px;font-family:Arial\">" + plotsHtml + "</div>", "text/html", "UTF-8", null);

        googleMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The q part repeats the coordinates so the map app drops a pin there, e.g.
                // geo:30.1,-97.7?q=30.1,-97.7.
                Uri intentUri = Uri.parse(String.format("geo:%s,%s?q=%s,%s", firstPlot.latitude, firstPlot.longitude, firstPlot.latitude, firstPlot.longitude));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, intentUri);
                // When no installed app handles geo URIs, nothing happens instead of startActivity
                // throwing.
                if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing slides the whole panel down by the container's height, out of view. The
                // fragment itself is not removed here.
                view.animate().setInterpolator(new DecelerateInterpolator()).translationY(container.getHeight());
                container.setClickable(true);

                EventDispatcher.getSharedInstance().trigger(EventDispatcher.EVENT_PRODUCT_DETAIL_CLOSED);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideToMapImage(container, view);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.input_dialog, null);
                final EditText inputEditText = (EditText)dialogView.findViewById(R.id.inputEditText);
                TextView promptTextView = (TextView)dialogView.findViewById(R.id.promptTextView);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Save Search");

                promptTextView.setText("Enter a short description for your search");

                builder.setView(dialogView);

                builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Input is trimmed, so whitespace alone counts as empty. The error alert
                        // appears after the dialog has already closed.
                        String requestName = inputEditText.getText().toString().trim();

                        if("".equals(requestName)){
                            Util.showAlert(getActivity(), "Error", "You must enter a description for your search");
                        }
                        else {
                            final ProgressDialog progressDialog = Util.showProgressDialog(getActivity(), "Saving", "Please wait");
                            WebService ws = new WebService();

                            // Point the condition at this plot's subdivision while saving, then restore it
                            final NameValuePairCondition condition = (NameValuePairCondition)SharedData.getSharedInstance().getFilterManager().getCondition(FilterManager.CONDITION_SUBDIVISION_ID);
                            // Both callbacks restore these values. The condition object is shared
                            // through SharedData, so any other reader sees the plot's subdivision
                            // while the request runs.
                            final String originalName = condition.name;
                            final String originalValue = condition.value;

                            condition.setName(firstPlot.subdivision);
                            condition.setValue(firstPlot.subId);

                            // getFilterData is read after the change, so the saved search carries
                            // this plot's subdivision name and ID.
                            ws.saveUserRequest(SharedData.getSharedInstance().getFilterManager().getFilterData(), requestName, new WebServiceCallback() {
                                @Override
                                public void onSuccess(WebServiceConnection request, JSONObject responseData) {
                                    progressDialog.dismiss();

                                    Util.showAlert(getActivity(), "Success", "Search saved successfully");

                                    condition.setName(originalName);
                                    condition.setValue(originalValue);
                                }

                                @Override
                                public void onError(WebServiceConnection request, Exception exception) {
                                    progressDialog.dismiss();

                                    Util.showAlert(getActivity(), "Error", "There was an error saving your search");

                                    condition.setName(originalName);
                                    condition.setValue(originalValue);
                                }
                            });
                        }
                    }
                });

                // Cancel only needs the dialog's default dismissal.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.show();
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder emailBuilder = new StringBuilder();

                // Matches the web view body, but uses <br> instead of <hr> and always puts a break
                // before every plot.
                emailBuilder.append(firstPlot.getTitleHtml());
                for(Plot plot : plots){
                    emailBuilder.append("<br>");
                    emailBuilder.append(plot.getHtml());
                }

                // The email opens with a link to the same photo URL, then the first plot's title
                // with newlines turned into breaks, then the plot HTML.
                String html = String.format("<a href=\"%s\">Click here to view Photo</a><br><br><p>%s</p><br>%s", mapImageUrl, firstPlot.getTitle().replace("\n", "<br>"), emailBuilder.toString());
                // Pattern.quote makes the paragraph match literally, so that exact text is removed
                // wherever the plot HTML contains it.
                html = html.replaceAll(Pattern.quote("<p>Have You Timed Out?<br>Please Login Again</p>"), "");

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Check These Homes Out!");
                // EXTRA_TEXT gets the styled Spanned from Html.fromHtml rather than the raw HTML
                // string.
                emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html));

                startActivity(emailIntent);
            }
        });

        // The photo tap is wired now, but the panel sits below the container until the photo has
        // loaded.
        setMapImageOnClickListener(container, view);

        headerContainer.setVisibility(View.INVISIBLE);
        // The panel starts off screen with its top at the container's bottom edge, ready to slide
        // up.
        view.setY(container.getHeight());

        // onPreExecute and onPostExecute run on the UI thread around the network read in
        // doInBackground.
        new AsyncTask<Void, Void, Void>() {
            Bitmap bitmap = null;
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = Util.showProgressDialog(getActivity(), "Loading", "Please wait");
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    URL url = new URL(mapImageUrl);
                    URLConnection conn = url.openConnection();
                    conn.connect();

                    InputStream is = conn.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);

                    // decodeStream returns null for data it cannot decode, and any exception also
                    // leaves bitmap null, so both cases reach the failure branch.
                    bitmap = BitmapFactory.decodeStream(bis);

                    bis.close();
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                progressDialog.dismiss();

                // When the download or decode fails the bitmap stays null; the panel then stays off
                // screen, the user is told, and the marker is let go as the close button does.
                if(bitmap != null) {
                    mapImageView.setImageBitmap(bitmap);

                    ViewTreeObserver vto = mapImageView.getViewTreeObserver();
                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // If the fragment's view is gone, the listener stays registered and
                            // lets drawing continue untouched.
                            if(getView() == null){
                                return true;
                            }

                            // Removed on its first real run, so the overlay sizing and slide-up
                            // happen once per load.
                            mapImageView.getViewTreeObserver().removeOnPreDrawListener(this);

                            int finalHeight = mapImageView.getMeasuredHeight();

                            // Reused if it already exists, so a second pass does not add another
                            // overlay to the frame.
                            if(mapCoverImageView == null) {
                                mapCoverImageView = new View(getActivity());

                                // Both branches set the same fade drawable as the background.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    mapCoverImageView.setBackgroundResource(R.drawable.fade_to_black);
                                } else {
                                    mapCoverImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.fade_to_black));
                                }

                                mapFrameLayout.addView(mapCoverImageView);
                            }

                            // The overlay covers the photo's lower half. For a 400 px tall photo
                            // it starts at y=200, is 200 px tall, and matches the photo's width.
                            mapCoverImageView.setY(mapImageView.getMeasuredHeight() / 2);
                            mapCoverImageView.getLayoutParams().width = mapImageView.getMeasuredWidth();
                            mapCoverImageView.getLayoutParams().height = mapImageView.getMeasuredHeight() / 2;
                            mapCoverImageView.requestLayout();

                            // Slides up until the photo's bottom meets the container's bottom. For
                            // a 1800 px container, frame top 100 and photo 400, translationY is
                            // 1300, so the photo spans 1400 to 1800.
                            getView().animate().setInterpolator(new DecelerateInterpolator()).translationY(container.getHeight() - (mapFrameLayout.getTop() + finalHeight));

                            return true;
                        }
                    });
                }
                else if(getView() != null) {
                    container.setClickable(true);
                    EventDispatcher.getSharedInstance().trigger(EventDispatcher.EVENT_PRODUCT_DETAIL_CLOSED);
                    Util.showAlert(getActivity(), "Error", "There was an error loading the map image");
                }
            }
        }.execute();

        return view;
    }

    /**
     * Installs a one-shot tap handler on the photo. It clears itself on the first tap, so repeat
     * taps during the opening do nothing, and slideToMapImage installs it again.
     */
    public void setMapImageOnClickListener(final ViewGroup container, final View view){
        mapImageView.setOnClickListener(null);
        mapImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A clickable panel consumes touches once it is fully open, instead of letting
                // them fall through.
                view.setClickable(true);

                mapCoverImageView.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);

                mapImageView.setOnClickListener(null);

                // The title background is sized to the title's height before the title moves down
                // by that height; slideToMapImage moves it back up by the same amount.
                titleBackgroundView.getLayoutParams().height = titleTextView.getMeasuredHeight();
                titleBackgroundView.requestLayout();
                titleTextView.animate().setInterpolator(new DecelerateInterpolator()).translationYBy(titleTextView.getMeasuredHeight());
                // translationY of 0 puts the panel at its laid-out position, fully open. The
                // header is shown once this animation starts.
                view.animate()
                    .setInterpolator(new DecelerateInterpolator())
                    .translationY(0)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            headerContainer.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
            }
        });
    }

    /**
     * Reverses the tap handler: it hides the header, brings back the overlay and close button, and
     * lowers the panel until only the map frame's height shows above the container's bottom. For a
     * 1800 px container and a 400 px frame, translationY is 1400.
     */
    public void slideToMapImage(final ViewGroup container, final View view){
        headerContainer.setVisibility(View.INVISIBLE);
        mapCoverImageView.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        titleTextView.animate().setInterpolator(new DecelerateInterpolator()).translationYBy(-titleTextView.getMeasuredHeight());
        view.animate()
                .setInterpolator(new DecelerateInterpolator())
                .translationY(container.getHeight() - mapFrameLayout.getHeight())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Header visibility was set to INVISIBLE just above. When the slide starts
                        // it becomes GONE, so it also stops taking up layout space.
                        headerContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

        container.setClickable(true);

        // Re-arms the one-shot photo tap so the panel can be opened again.
        setMapImageOnClickListener(container, view);
    }

    /**
     * Both lifecycle overrides only call through to the base Fragment.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
