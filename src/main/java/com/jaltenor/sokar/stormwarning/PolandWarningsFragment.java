/*
 * Loads one web address in a WebView, with a spinner dialog covering the load. newInstance packs
 * the address and a second string into the arguments, and onCreate reads both back and builds the
 * dialog. onCreateView shows the dialog, applies zoom and overview scaling, and loads the address;
 * the dialog is cancelled once progress reaches 100 and dismissed in onDestroyView. Unlike the
 * Estofex map screen, it sets no JavaScript or storage options and starts no service. The host
 * activity must implement OnFragmentInteractionListener.
 */
package com.jaltenor.sokar.stormwarning;

import android.app.ProgressDialog;
import android.content.Context;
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

/**
 * Shows one warnings page in a WebView.
 */
public class PolandWarningsFragment extends Fragment{
    //region DEFINITIONS

    private static final String TAG = PolandWarningsFragment.class.getSimpleName();
    /**
     * Held between onAttach and onDetach. The interface has no methods, so it only enforces the
     * host's type.
     */
    private OnFragmentInteractionListener listener;

    // Parametry Fragment
    private String mapAddress = null;
    /**
     * Filled from the "param2" argument in onCreate.
     */
    private String secondParam;
    private ProgressDialog progressDialog = null;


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
        // Attaching to a host that lacks the interface throws a RuntimeException naming that host.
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

        // With no arguments, both fields keep their defaults, and mapAddress stays null for
        // loadUrl.
        if (getArguments() != null) {
            mapAddress = getArguments().getString("map_address");
            secondParam = getArguments().getString("param2");
        }
        // Created once per fragment, so every view that onCreateView builds reuses the same
        // dialog.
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
        final View viewRoot = layoutInflater.inflate(R.layout.fragment_weather_warnings_for_poland, viewGroup, false);
        final WebView myWebView = viewRoot.findViewById(R.id.webview_in_fragment_weather_warnings_for_poland);


        // Shown before the page starts loading. Only the progress callback or the user cancelling
        // it closes the spinner.
        progressDialog.show();

        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Update the progress bar with page loading progress
                progressDialog.setProgress(progress * 1000);
                // Progress runs from 0 to 100, so the dialog is cancelled only when the load
                // completes.
                if (progress >= 100) {
                    progressDialog.cancel();
                    // Hide the progress bar, the page has finished loading
                }
            }
        });
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Errors only produce a short toast and leave the spinner to the progress
                // callback.
                Toast.makeText(getActivity(), R.string.loading_page_error, Toast.LENGTH_SHORT).show();
            }
        });
        myWebView.setPadding(0, 0, 0, 0);
        Log.v(TAG, "Scale by myWebView.getSettings().setLoadWithOverviewMode(true)");
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setSupportZoom(true);
        myWebView.getSettings().setDisplayZoomControls(false);
        // Overview mode with a wide viewport opens the page fitted to the screen width, and
        // built-in pinch zoom is kept while the on-screen buttons are hidden.
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.loadUrl(mapAddress);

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
        // Releases the host activity so the detached fragment holds no reference to it.
        listener = null;
    }
//endregion
//endregion

    //region STATIC METHODS
//region newInstance
    public static Fragment newInstance(String address, String param2) {
        // The return type is Fragment, so callers need a cast to reach this class's members. The
        // Bundle keys must match the ones onCreate reads.
        Fragment fragment = new PolandWarningsFragment();
        Bundle args = new Bundle();
        // The address is loaded, and param2 is stored under the key param2.
        args.putString("map_address", address);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }
//endregion

    //endregion
}
