/*
 * Shows a web page in a WebView and starts a forecast-download service each time its view is
 * built. The page address goes into the fragment's arguments through newInstance and is copied
 * into mapAddress by onCreate. onCreate also builds a spinner dialog, which onCreateView shows
 * before loading the page; the chrome client cancels it when progress reaches 100. onDestroyView
 * dismisses it. Because onCreateView uses both mapAddress and the dialog, it relies on onCreate
 * having run first, which the fragment lifecycle guarantees. The host activity must implement
 * OnFragmentInteractionListener, or attaching throws.
 */
package com.jaltenor.sokar.stormwarning;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jaltenor.sokar.stormwarning.service.EstofexXMLForecastIntentService;

public class EstofexMapFragment extends Fragment{
    //region DEFINITIONS

    public static final String TAG = EstofexMapFragment.class.getSimpleName();
    /**
     * Set in onAttach and cleared in onDetach. The interface declares no methods, so its only
     * effect is the type check in onAttach.
     */
    private OnFragmentInteractionListener listener;

    /**
     * Stays null until onCreate, then lasts for the whole fragment and is shown again by every new
     * view.
     */
    private ProgressDialog progressDialog = null;

    // Dane pobierane w czasie tworzenia Fragment
    private String mapAddress;

    //endregion

    //region Implemented listener

    public interface OnFragmentInteractionListener {
    }

    //endregion


    //region STATIC METHODS
    //region newInstance
    public static EstofexMapFragment newInstance(String address) {
        // The address travels in the arguments Bundle rather than a field, so a fragment that the
        // system recreates gets the same address back in onCreate.
        EstofexMapFragment fragment = new EstofexMapFragment();
        Bundle args = new Bundle();
        args.putString("map_address", address);
        fragment.setArguments(args);
        return fragment;
    }
    //endregion
//region getMapAddress
    public String getMapAddress() {
        // Returns null before onCreate has run, or when no arguments were given.
        return mapAddress;
    }
//endregion

    //endregion
    //region OVERRIDES
//region onAttach
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the listener makes attaching fail with a
        // RuntimeException carrying the host's name.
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

        // Without arguments, mapAddress stays null, and that null is what onCreateView passes to
        // loadUrl.
        if (getArguments() != null) {
            mapAddress = getArguments().getString("map_address");
        }
        setHasOptionsMenu(false);
        // The dialog is built here on the activity so that onCreateView can show it at once.
        // Because it is cancellable, the back key can close the spinner before loading ends.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

    }
//endregion

//region onCreateView
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        final View viewRoot = layoutInflater.inflate(R.layout.fragment_estofex_map, viewGroup, false);
        final WebView myWebView = viewRoot.findViewById(R.id.webview_in_estofex_map_fragment);


        // Shown before loadUrl, so the spinner covers the whole load until the progress callback
        // reaches 100.
        progressDialog.show();

        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Update the progress bar with page loading progress
                progressDialog.setProgress(progress * 1000);
                // WebView reports progress from 0 to 100, so the dialog closes only on a completed
                // load.
                if (progress >= 100) {
                    progressDialog.cancel();
                    // Hide the progress bar, the page has finished loading
                }
            }
        });
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error only shows a toast. The dialog still depends on progress reaching
                // 100 or on the user cancelling it.
                Toast.makeText(getActivity(), R.string.loading_page_error, Toast.LENGTH_SHORT).show();
            }
        });
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setSupportZoom(true);
        myWebView.getSettings().setDisplayZoomControls(false);
        myWebView.getSettings().setDatabaseEnabled(true);
        // getDir returns the app-private directory named "database", creating it if needed, and
        // WebView keeps its database storage there.
        String databasePath = getActivity().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        myWebView.getSettings().setDatabasePath(databasePath);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        myWebView.getSettings().setGeolocationEnabled(true);
        myWebView.setBackgroundColor(Color.BLACK);

        myWebView.setPadding(0, 0, 0, 0);
        Log.v(TAG, "Scale by myWebView.getSettings().setLoadWithOverviewMode(true)");
        // Together with the wide viewport on the next line, the page opens zoomed out to fit the
        // screen width.
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.loadUrl(mapAddress);

        // This runs on every onCreateView, so each rebuilt view, for example after rotation, sends
        // another start request to the service.
        getActivity().startService(new Intent(getActivity(), EstofexXMLForecastIntentService.class));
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

//region onDetach
    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host activity once the fragment is detached.
        listener = null;
    }
//endregion

//region onSaveInstanceState
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }
//endregion
//endregion


}
