package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.zenrenix.tmtaxicaller.api.payment.PaymentGateServiceWrapper;

/**
 * Shows a page of the payment server, or HTML given as text, in a WebView. A host that implements
 * WebFragmentListener is told when the page has loaded or failed.
 */
public class WebFragment extends Fragment {

    private static final String URL_ARGUMENT = "url";
    private static final String HTML_ARGUMENT = "html";

    private WebFragmentListener mListener;

    public WebFragment() {
        // Required empty public constructor
    }

    /**
     * The page is fetched through the payment gate client, which presents its client certificate.
     */
    public static WebFragment newInstance(String url) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(URL_ARGUMENT, url);
        fragment.setArguments(args);
        return fragment;
    }

    public static WebFragment newInstanceFromString(String html) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(HTML_ARGUMENT, html);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // Load reports go through mListener, which is set only while attached, so a page that ends
        // after detach reports nothing.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (mListener != null) {
                    mListener.onLoadFinished();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (mListener != null) {
                    mListener.onLoadError();
                }
            }
        });

        // Only when no url argument is present is the HTML argument shown, so an instance from
        // newInstanceFromString always takes the else branch.
        String url = getArguments().getString(URL_ARGUMENT);
        if (url != null) {
            PaymentGateServiceWrapper.instance().loadUrl(webView, url);
        } else {
            // The text is decoded as UTF-8, and with a null base URL its relative links have no
            // server to resolve against.
            webView.loadDataWithBaseURL(null, getArguments().getString(HTML_ARGUMENT), "text/html", "utf-8", null);
        }
        return webView;
    }

    /**
     * Both overloads are kept because older platforms call only the Activity one. A host that does
     * not implement the listener (PaymentAuthorizationActivity) just gets no reports.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof WebFragmentListener) {
            mListener = (WebFragmentListener) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof WebFragmentListener) {
            mListener = (WebFragmentListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a load that ends later does not call back into a host that has gone.
        mListener = null;
    }

    /**
     * Implemented by the host activity. A WebView may still call onPageFinished after an error, so
     * one load can report both.
     */
    public interface WebFragmentListener {
        void onLoadFinished();
        void onLoadError();
    }
}
