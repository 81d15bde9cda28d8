/*
 * Main screen after sign-in or guest entry, built around a navigation drawer with six rows. Four
 * rows swap fragments in the content frame, one opens the saved-searches screen, and one signs
 * out. The map fragment is placed once, on the first resume, and openDrawer is the listener hook
 * that opens the drawer from outside this class. Sign-out calls the web service and, on either
 * success or failure, clears the shared session state and restarts at the splash screen as a new
 * task. Back sends the whole task to the background rather than closing this screen.
 */
package com.welvinia.magicpro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvinia.magicpro.api.WebService;
import com.welvinia.magicpro.api.WebServiceCallback;
import com.welvinia.magicpro.api.WebServiceConnection;
import com.welvinia.magicpro.common.HomeActivityListener;
import com.welvinia.magicpro.common.SharedData;
import com.welvinia.magicpro.common.Util;

import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements MapFragment.MapFragmentListener, HomeActivityListener {

    static final String TAG = "HomeActivity";

    protected DrawerLayout drawerLayout;
    protected ListView navListView;
    /**
     * Guards onResume so the map fragment is added only on the first resume, not again each time
     * the screen returns.
     */
    protected boolean isInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        navListView = (ListView) findViewById(R.id.navListView);

        // The order of these labels defines the positions that the click handler and the icon
        // runnable below rely on. Inserting or reordering a label means changing both.
        navListView.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, new String[]{"Map", "About " + getResources().getString(R.string.app_subname), "Contact", "Saved Searches", "Helpful Hints", "Sign Out"}));

        // Posted so it runs after the list has laid out its rows. Before layout, getChildCount is
        // zero and no icons would be set.
        navListView.post(new Runnable() {
            @Override
            public void run() {
                // setCompoundDrawablesRelativeWithIntrinsicBounds exists only from API 17, so
                // older devices show rows with text only.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Only the rows that fit the drawer are laid out as children.
                    if (navListView.getChildCount() > 0) ((TextView) navListView.getChildAt(0)).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_home, 0, 0, 0);
                    // getChildAt counts visible rows, so child n matches adapter row n only while
                    // the first visible row is row 0, as it is right after the first layout.
                    if (navListView.getChildCount() > 1) ((TextView) navListView.getChildAt(1)).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_about, 0, 0, 0);
                    if (navListView.getChildCount() > 2) ((TextView) navListView.getChildAt(2)).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_contact, 0, 0, 0);
                    if (navListView.getChildCount() > 3) ((TextView) navListView.getChildAt(3)).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_magnifying_glass, 0, 0, 0);
                    if (navListView.getChildCount() > 4) ((TextView) navListView.getChildAt(4)).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_helpfulhints, 0, 0, 0);
                    if (navListView.getChildCount() > 5) ((TextView) navListView.getChildAt(5)).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_signout, 0, 0, 0);
                }
            }
        });

        navListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0, 1, 2 and 4 replace the content frame and close the drawer. Position
                // 3 opens a separate activity and position 5 signs out, and neither of those
                // closes the drawer.
                if (position == 0) {
                    MapFragment fragment = new MapFragment();
                    // replace drops whatever fragment is in the content frame, so choosing Map
                    // again builds a fresh MapFragment instead of reusing the old one.
                    getFragmentManager().beginTransaction().replace(R.id.contentFrame, fragment).commit();
                    drawerLayout.closeDrawer(navListView);
                }
                else if (position == 1) {
                    WebViewFragment fragment = new WebViewFragment();
                    fragment.setTitleText("About Us");
                    fragment.setContentUrl(getResources().getString(R.string.content_about_url));
                    getFragmentManager().beginTransaction().replace(R.id.contentFrame, fragment).commit();
                    drawerLayout.closeDrawer(navListView);
                }
                else if (position == 2) {
                    WebViewFragment fragment = new WebViewFragment();
                    fragment.setTitleText("Contact Us");
                    fragment.setContentUrl(getResources().getString(R.string.content_contact_url));
                    getFragmentManager().beginTransaction().replace(R.id.contentFrame, fragment).commit();
                    drawerLayout.closeDrawer(navListView);
                }
                else if (position == 3) {
                    Intent intent = new Intent(HomeActivity.this, SavedSearchesActivity.class);
                    startActivity(intent);
                    // Called right after startActivity so the slide animation applies to this
                    // transition.
                    HomeActivity.this.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                }
                else if (position == 4) {
                    WebViewFragment fragment = new WebViewFragment();
                    fragment.setTitleText("Helpful Hints");
                    fragment.setContentUrl(getResources().getString(R.string.content_helpful_hints_url));
                    getFragmentManager().beginTransaction().replace(R.id.contentFrame, fragment).commit();
                    drawerLayout.closeDrawer(navListView);
                }
                else if (position == 5) {
                    final ProgressDialog progressDialog = Util.showProgressDialog(HomeActivity.this, "Signing Out", "Please wait");
                    WebService ws = new WebService();
                    // The logout result does not change the outcome: both callbacks run the same
                    // local sign-out, so the user ends up signed out even if the server cannot be
                    // reached.
                    ws.logout(new WebServiceCallback() {
                        @Override
                        public void onSuccess(WebServiceConnection request, JSONObject responseData) {
                            progressDialog.dismiss();
                            // Clears the shared session before the splash screen starts, so the
                            // new task begins without user data.
                            SharedData.getSharedInstance().destroy();
                            Intent intent = new Intent(HomeActivity.this, SplashActivity.class);
                            // NEW_TASK combined with CLEAR_TASK removes this and every other
                            // activity in the task, so back from the splash screen cannot return
                            // here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onError(WebServiceConnection request, Exception exception) {
                            progressDialog.dismiss();
                            SharedData.getSharedInstance().destroy();
                            Intent intent = new Intent(HomeActivity.this, SplashActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs when the user returns from saved searches or other screens. The flag
        // keeps those returns from replacing the fragment the drawer last chose.
        if (!isInitialized) {
            isInitialized = true;
            MapFragment fragment = new MapFragment();
            getFragmentManager().beginTransaction().replace(R.id.contentFrame, fragment).commit();
        }
    }

    @Override
    public void openDrawer() {
        // Gravity.START opens the drawer attached to the leading edge, which is the left edge in
        // left-to-right layouts.
        drawerLayout.openDrawer(Gravity.START);
    }

    @Override
    public void onBackPressed() {
        // Backgrounds the whole task and keeps this activity alive, so reopening the app shows the
        // same screen.
        moveTaskToBack(true);
    }
}
