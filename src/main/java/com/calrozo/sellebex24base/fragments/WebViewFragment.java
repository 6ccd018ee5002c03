/*
 * Shows a web page in a WebView under a toolbar, with the activity's wait panel shown from
 * construction until the page finishes loading. After construction the caller must call setLink to
 * set the title and start the load. The back key first steps back through the page history. A
 * toolbar navigation click sets a flag that skips the history and leaves the screen.
 */
package com.calrozo.sellebex24base.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.calrozo.sellebex24base.R;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

public class WebViewFragment extends AbstractMenuFragment {

    private WebView mWebView;
    private Toolbar mToolbar;

    /**
     * Cleared on every setLink. When set, onBackPressed leaves the screen even if the page has
     * history.
     */
    private boolean mForceBackClick = false;

    public WebViewFragment(Context context){
        super(context);

        inflate(context, R.layout.web_view_fragment, this);

        mToolbar = (Toolbar) findViewById(R.id.web_view_toolbar);
        mToolbar.setNavigationOnClickListener(getDefaultOnClickBackListener());

        mWebView = (WebView)findViewById(R.id.web_view_fragment_web_view);
        // A client is set so links open inside this view rather than being handed to another app;
        // setLink replaces it with one that tracks redirects.
        mWebView.setWebViewClient(new WebViewClient());

        getMainActivity().showWaitPanel(getResources().getString(R.string.loading_web_view_wait));
    }

    public void setLink(String title, String link){
        mForceBackClick = false;
        mToolbar.setTitle(title);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);

        mWebView.setWebViewClient(new WebViewClient() {

            // Together these track whether a load is complete. Example: page A starts, redirects
            // to B (redirect becomes true), A's finish only clears redirect, and B's finish sets
            // loadingFinished and hides the wait panel.
            Boolean loadingFinished = true;
            Boolean redirect = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                if (!loadingFinished) {
                    redirect = true;
                }

                loadingFinished = false;
                view.loadUrl(urlNewString);
                // Returning true means this view handles the URL itself, which it does with the
                // loadUrl call above.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingFinished = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!redirect) {
                    loadingFinished = true;
                }

                if (loadingFinished && !redirect) {
                    // The panel is hidden only when a finished page was not interrupted by a
                    // redirect.
                    getMainActivity().hideWaitPanel(true);
                } else {
                    redirect = false;
                }
            }
        });
        mWebView.loadUrl(link);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mWebView = null;
        if(getMainActivity() != null) {

            getMainActivity().hideWaitPanel(false);
        }
        // Writes cookies from this session to storage when the view leaves the window.
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public boolean onBackPressed(int fragmentType) {
        // The press goes to the page history, so the fragment type popped for it is handed back to
        // the activity and the screen stays open.
        if(mWebView.canGoBack() && !mForceBackClick){
            mWebView.goBack();
            getMainActivity().returnFragmentToBackStack(fragmentType);
            return true;
        }
        return super.onBackPressed(fragmentType);
    }

    @Override
    public OnClickListener getDefaultOnClickBackListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before onBackPressed so the page history is skipped and the
                // fragment leaves.
                mForceBackClick = true;

                MiscUtils.log("fragment on back click listener - returning to previous menu", false);
                onBackPressed(getMainActivity().popPreviousFragmentType());
            }
        };
    }

}
