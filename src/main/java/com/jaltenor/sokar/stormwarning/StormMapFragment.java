/*
 * Shows a storm map image in a WebView, with an options menu that toggles a legend and can switch
 * between map regions. newInstance stores the image address and a zoom-menu flag as arguments, and
 * onCreate reads them back. onCreateOptionsMenu adds the region items only when the flag is set.
 * Choosing a region replaces this fragment in the activity's container with a new instance for
 * that region's image. The legend is an indefinite Snackbar kept in a static field so that later
 * instances can dismiss it. Its visibility is saved in onSaveInstanceState, rebuilt in
 * onCreateView after recreation, and the field is cleared in onDestroy once the activity itself is
 * destroyed.
 */
package com.jaltenor.sokar.stormwarning;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

public class StormMapFragment extends Fragment{
    //region DEFINITIONS

    public static final String TAG = StormMapFragment.class.getSimpleName();
    /**
     * Set in onAttach, cleared in onDetach. The interface has no methods, so this only checks the
     * host's type.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Built in onCreate, shown at the start of each onCreateView, cancelled at full progress,
     * dismissed in onDestroyView.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Static, so it outlives this instance and is shared by every instance of one activity. The
     * legend toggle and the saved-state flag both read it.
     */
    public static Snackbar legendSnackbar;


    // Dane pobierane w czasie tworzenia Fragment
    private String mapAddress;
    /**
     * False when there are no arguments or the key is missing. It decides whether the region items
     * appear in the menu.
     */
    private boolean hasZoomMenu;

    //endregion

    //region Implemented listener

    public interface OnFragmentInteractionListener {
    }

    //endregion

    //region OVERRIDES
//region onAttach
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface makes attaching throw a RuntimeException naming that host.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    //endregion
//region onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, mapAddress stays null and hasZoomMenu stays false.
        if (getArguments() != null) {
            mapAddress = getArguments().getString("map_address");
            hasZoomMenu = getArguments().getBoolean("has_zoom_menu", false);
        }
        // Without this, the system would call neither onCreateOptionsMenu nor
        // onOptionsItemSelected for this fragment, and neither the legend item nor the region
        // items would work.
        setHasOptionsMenu(true);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

    }
    //endregion
//region onCreateOptionsMenu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The legend menu is always added. The region menu is appended after it only for instances
        // created with hasZoomMenu true.
        menuInflater.inflate(R.menu.map_fragment_menu, menu);
        if (hasZoomMenu)
            menuInflater.inflate(R.menu.zoom_map_menu, menu);
    }
//endregion
//region onCreateView
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState){
        final View viewRoot = layoutInflater.inflate(R.layout.fragment_map, viewGroup, false);
        final WebView myWebView = viewRoot.findViewById(R.id.webview_in_fragment_map);

        // Shown before loading starts. The chrome client below cancels it when progress reaches
        // 100.
        progressDialog.show();

        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Update the progress bar with page loading progress
                progressDialog.setProgress(progress * 1000);
                // Progress counts from 0 to 100, so only a finished load closes the spinner.
                if (progress >= 100) {
                    progressDialog.cancel();
                    // Hide the progress bar, the page has finished loading
                }
            }
        });
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors show a toast and do not close the spinner.
                Toast.makeText(getActivity(), R.string.loading_page_error, Toast.LENGTH_SHORT).show();
            }
        });
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setSupportZoom(true);
        myWebView.getSettings().setDisplayZoomControls(false);
        myWebView.setPadding(0, 0, 0, 0);
        Log.v(TAG, "Scale by myWebView.getSettings().setLoadWithOverviewMode(true)");
        // With the wide viewport on the next line, the map image opens fitted to the screen width,
        // and pinch zoom stays available.
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.loadUrl(mapAddress);

// Check whether we're recreating a previously destroyed instance
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            if (savedInstanceState.getBoolean("mapLegendSnackbar_is_shown")) {
                // The old Snackbar was tied to the destroyed views, so a new one is built. It is
                // anchored to the activity's container rather than this fragment's view. The saved
                // key is only ever written as true, so a missing key reads as false and no legend
                // is rebuilt.
                legendSnackbar = Snackbar.make(getActivity().findViewById(R.id.container), Html.fromHtml(getString(R.string.map_legend_text)), Snackbar.LENGTH_INDEFINITE);
                legendSnackbar.show();
            }
        }

        // Returns the inflated layout. The WebView inside it is already loading the address.
        return viewRoot;
    }
//endregion
//region onDestroyView
    @Override
    public void onDestroyView() {
        // The spinner belongs to this view's page: the next view shows it again.
        progressDialog.dismiss();
        super.onDestroyView();
    }
//endregion
//region onDestroy
    @Override
    public void onDestroy() {
        // When only this fragment is destroyed, for instance when it is replaced by a region
        // choice, the activity is still alive and the static Snackbar is kept, so the new
        // instance's toggle can still dismiss it. On rotation, onSaveInstanceState has already
        // recorded the flag before this runs.
        super.onDestroy();
        // The legend lives in the activity's views, so it is let go with the activity.
        if (getActivity().isDestroyed())
            legendSnackbar = null;
    }
//endregion
//region onSaveInstanceState
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        // Writes the key only when a legend is visible. The restore in onCreateView treats an
        // absent key as "not shown".
        if (legendSnackbar != null && legendSnackbar.isShown())
            savedInstanceState.putBoolean("mapLegendSnackbar_is_shown", true);
    }
//endregion
//region onOptionsItemSelected
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Works as a toggle: it dismisses a visible legend, or otherwise builds and shows a new
        // indefinite one. It returns true in both cases, so the item is consumed here.
        if (item.getItemId() == R.id.action_map_legend) {
            if (legendSnackbar != null && legendSnackbar.isShown())
                legendSnackbar.dismiss();
            else {
                legendSnackbar = Snackbar.make(getActivity().findViewById(R.id.container), Html.fromHtml(getString(R.string.map_legend_text)), Snackbar.LENGTH_INDEFINITE);
                legendSnackbar.show();
            }
            return true;
        }
        // Holds the first group's full-map address here and is reassigned at the second group.
        // Each group reuses this one variable for its "ALL" choice.
        String ALL_url = "https://burze.dzis.net/burze.gif";

        // The region items act only while the current address is one of this group's six images,
        // so a choice stays within the same map set. For example, if the current address is this
        // group's NW image and SE is picked, a new instance for this group's SE image replaces
        // this one.
        if (mapAddress.equals("https://burze.dzis.net/burze.gif")||mapAddress.equals("https://burze.dzis.net/burze_polska_nw.gif")||mapAddress.equals("https://burze.dzis.net/burze_polska_ne.gif")||mapAddress.equals("https://burze.dzis.net/burze_polska_c.gif")||mapAddress.equals("https://burze.dzis.net/burze_polska_sw.gif")||mapAddress.equals("https://burze.dzis.net/burze_polska_se.gif")){
            String NW_url = "https://burze.dzis.net/burze_polska_nw.gif";
            String NE_url = "https://burze.dzis.net/burze_polska_ne.gif";
            String C_url = "https://burze.dzis.net/burze_polska_c.gif";
            String SW_url = "https://burze.dzis.net/burze_polska_sw.gif";
            String SE_url = "https://burze.dzis.net/burze_polska_se.gif";

            if (item.getItemId() == R.id.ALL) {
                Log.v(TAG, "Selected: ALL");
                // The replace is committed without addToBackStack, so Back does not return to the
                // previous region. The new instance takes this fragment's place in the container.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // Passing true keeps the region menu on the new instance, so the user can keep
                // switching regions.
                Fragment newFragment = StormMapFragment.newInstance(ALL_url,true);
                ft.replace(R.id.container, newFragment).commit();
                return true;
            }
            if (item.getItemId() == R.id.NW) {
                Log.v(TAG, "Selected: NW");
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment newFragment = StormMapFragment.newInstance(NW_url,true);
                ft.replace(R.id.container, newFragment).commit();
                return true;
            }
            if (item.getItemId() == R.id.NE) {
                Log.v(TAG, "Selected: NE");
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment newFragment = StormMapFragment.newInstance(NE_url,true);
                ft.replace(R.id.container, newFragment).commit();
                return true;
            }
            if (item.getItemId() == R.id.Center) {
                Log.v(TAG, "Selected: Center");
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment newFragment = StormMapFragment.newInstance(C_url,true);
                ft.replace(R.id.container, newFragment).commit();
                return true;
            }
            if (item.getItemId() == R.id.SW) {
                Log.v(TAG, "Selected: SW");
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment newFragment = StormMapFragment.newInstance(SW_url,true);
                ft.replace(R.id.container, newFragment).commit();
                return true;
            }
            if (item.getItemId() == R.id.SE) {
                Log.v(TAG, "Selected: SE");
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment newFragment = StormMapFragment.newInstance(SE_url,true);
                ft.replace(R.id.container, newFragment).commit();
                return true;
            }

        }


        // Switches ALL_url to the second group's full map before the checks for that group.
        ALL_url = "https://burze.dzis.net/sturm_deutschland.gif";

        // This is the same region switch for the second set of six images. If the address is in
        // neither group, or the item matches none of the ids, control falls through to the
        // superclass.
        if (mapAddress.equals("https://burze.dzis.net/sturm_deutschland.gif")||mapAddress.equals("https://burze.dzis.net/sturm_deutschland_nw.gif")||mapAddress.equals("https://burze.dzis.net/sturm_deutschland_ne.gif")||mapAddress.equals("https://burze.dzis.net/sturm_deutschland_c.gif")||mapAddress.equals("https://burze.dzis.net/sturm_deutschland_sw.gif")||mapAddress.equals("https://burze.dzis.net/sturm_deutschland_se.gif")){
            String NW_url = "https://burze.dzis.net/sturm_deutschland_nw.gif";
            String NE_url = "https://burze.dzis.net/sturm_deutschland_ne.gif";
            String C_url = "https://burze.dzis.net/sturm_deutschland_c.gif";
            String SW_url = "https://burze.dzis.net/sturm_deutschland_sw.gif";
            String SE_url = "https://burze.dzis.net/sturm_deutschland_se.gif";


            if (item.getItemId() == R.id.ALL) {
                Log.v(TAG, "Selected: ALL");
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment newFragment = StormMapFragment.newInstance(ALL_url,true);
                ft.replace(R.id.container, newFragment).commit();
                return true;
            }
            if (item.getItemId() == R.id.NW) {
                Log.v(TAG, "Selected: NW");
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment newFragment = StormMapFragment.newInstance(NW_url,true);
                ft.replace(R.id.container, newFragment).commit();
                return true;
            }
            if (item.getItemId() == R.id.NE) {
                Log.v(TAG, "Selected: NE");
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment newFragment = StormMapFragment.newInstance(NE_url,true);
                ft.replace(R.id.container, newFragment).commit();
                return true;
            }
            if (item.getItemId() == R.id.Center) {
                Log.v(TAG, "Selected: Center");
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment newFragment = StormMapFragment.newInstance(C_url,true);
                ft.replace(R.id.container, newFragment).commit();
                return true;
            }
            if (item.getItemId() == R.id.SW) {
                Log.v(TAG, "Selected: SW");
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment newFragment = StormMapFragment.newInstance(SW_url,true);
                ft.replace(R.id.container, newFragment).commit();
                return true;
            }
            if (item.getItemId() == R.id.SE) {
                Log.v(TAG, "Selected: SE");
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment newFragment = StormMapFragment.newInstance(SE_url,true);
                ft.replace(R.id.container, newFragment).commit();
                return true;
            }

        }

        // Fragment's default returns false, leaving the item to other handlers.
        return super.onOptionsItemSelected(item);
    }
//endregion
//region onDetach
    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference once the fragment is detached.
        listener = null;
    }
//endregion
//endregion

    //region STATIC METHODS
//region newInstance
    public static Fragment newInstance(String address,boolean hasZoomMenu) {
        // The keys must match those read in onCreate. Because the values live in arguments, a
        // recreated fragment gets the same address and menu choice back.
        Fragment fragment = new StormMapFragment();
        Bundle args = new Bundle();
        args.putString("map_address", address);
        args.putBoolean("has_zoom_menu", hasZoomMenu);
        fragment.setArguments(args);
        return fragment;
    }
//endregion
//region getMapAddress
    public String getMapAddress() {
        // Null until onCreate has run with arguments.
        return mapAddress;
    }
//endregion
//region getHasZoomMenu
    public boolean getHasZoomMenu() {
        // False until onCreate reads the arguments, or when no flag was passed.
        return hasZoomMenu;
    }
    //endregion
//endregion
}
