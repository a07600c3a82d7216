/*
 * Runs Twitter's OAuth sign-in inside a WebView and hands the outcome back to the calling activity
 * as its result. onCreate sets up the WebView and calls getOAuthToken, which fetches a request
 * token on a background thread and then loads the authorization page on the main thread through
 * mHandler. MyWebViewClient watches for the redirect to the callback address, reads the token and
 * verifier from its query, and exchanges them for an access token on another thread. The access
 * token, its secret and the screen name are saved in private preferences, and the activity
 * finishes with RESULT_OK and the screen name. A denial or the back key ends it with
 * RESULT_CANCELED, and mTwitter and mRequestToken carry state from the first network step to the
 * second.
 */
package com.oblaza.phoenixdartHK.menu4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.oblaza.phoenixdartHK.G;
import com.oblaza.phoenixdartHK.R;
import com.oblaza.phoenixdartHK.utils.L;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterAuthDialog extends Activity {

    protected static String TAG = "TwitterAuthDialog";
    private Twitter mTwitter;
    /**
     * Set by getOAuthToken and read again in the callback exchange, which needs this same request
     * token together with the verifier.
     */
    private RequestToken mRequestToken;
    private WebView mWebview;

    private LinearLayout mLoadingProress;
    private SharedPreferences mPrefsTwitter;
    /**
     * Created in onCreate on the main thread, so Runnables posted to it from the background
     * threads run where the WebView and the activity may be touched.
     */
    private Handler mHandler;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.m4_twitter_auth_dialog);
        G.getInstance();
        G.mActivity = this;
        // Stretches the window to full width and height so the sign-in page gets the whole screen.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        mHandler = new Handler();
        mLoadingProress = (LinearLayout) findViewById(R.id.loading_proress);
        mWebview = (WebView) findViewById(R.id.webViewTwitter);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);  
        // With this client, links and redirects stay in this WebView and pass through
        // shouldOverrideUrlLoading, where the callback is caught.
        mWebview.setWebViewClient(new MyWebViewClient());

        // Private preferences file that receives the access token, its secret and the screen name
        // after a successful exchange.
        mPrefsTwitter = getSharedPreferences("twitter_reference_name_key", Context.MODE_PRIVATE);
        getOAuthToken();
    }

    public void getOAuthToken() {
        // The request token is a network call, so it is fetched off the main thread. loadUrl is
        // then posted to the handler, which is bound to the main thread that owns the WebView.
        new Thread(new Runnable() {

            @Override
            public void run() {
                final ConfigurationBuilder confbuilder = new ConfigurationBuilder();
                confbuilder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
                confbuilder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
                final Configuration conf = confbuilder.build();

                mTwitter = new TwitterFactory(conf).getInstance();

                String url = "";
                try {
                    // The callback address must match the prefix tested in
                    // shouldOverrideUrlLoading, because Twitter redirects there after the user
                    // approves or denies.
                    mRequestToken = mTwitter.getOAuthRequestToken("oauth://phoenixdart");
                    url = mRequestToken.getAuthorizationURL();
                } catch (TwitterException e) {
                    e.printStackTrace();
                }

                final String authorizationUrl = url;
                mHandler.post(new Runnable() {
                    public void run() {
                        // The authorization URL already carries a query, so the language parameter
                        // is appended with '&' rather than '?'.
                        mWebview.loadUrl(authorizationUrl+"&lang=ja");
                    }
                });
            }
        }).start();
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            L.v(TAG, url);
            
            // Only callback redirects are parsed here; every other URL is loaded into the same
            // WebView in the else branch.
            if (url != null && url.startsWith("oauth://phoenixdart")) {
                String urlParameters[] = url.split("\\?")[1].split("&");

                try {
                    String oauth_token = "";
                    String oauth_verifier = "";

                    // A denied redirect carries "denied=" as its first parameter instead of a
                    // token and verifier.
                    if (urlParameters[0].startsWith("denied=")) {
                        // Deny Application on Twitter
                        TwitterAuthDialog.this.setResult(RESULT_CANCELED, null);
                        TwitterAuthDialog.this.finish();
                    } else {
                        // Grant permission
                        if (urlParameters[0].startsWith("oauth_token"))
                            oauth_token = urlParameters[0].split("=")[1];
                        else if (urlParameters[1].startsWith("oauth_token"))
                            oauth_token = urlParameters[1].split("=")[1];

                        // Token and verifier may come in either order, so each of the first two
                        // parameters is tested for each name.
                        if (urlParameters[0].startsWith("oauth_verifier"))
                            oauth_verifier = urlParameters[0].split("=")[1];
                        else if (urlParameters[1].startsWith("oauth_verifier"))
                            oauth_verifier = urlParameters[1].split("=")[1];

                        // The access token comes from the stored request token plus the verifier.
                        // This is a network call, so it is made off the thread delivering WebView
                        // callbacks, and the result is handed back to that thread.
                        final String verifier = oauth_verifier;
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    final AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
                                    final SharedPreferences.Editor edit = mPrefsTwitter.edit();
                                    edit.putString("twitter_access_token", accessToken.getToken());
                                    edit.putString("twitter_access_token_secret", accessToken.getTokenSecret());

                                    final String name = accessToken.getScreenName();
                                    edit.putString("twitter_name", name);
                                    // commit writes synchronously, which is acceptable here
                                    // because this runs on the background thread.
                                    edit.commit();

                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            // The launching intent is reused as the result data,
                                            // with the screen name added, so the caller receives
                                            // its own extras back.
                                            Intent intent = TwitterAuthDialog.this.getIntent();
                                            intent.putExtra("screen_name", name);
                                            TwitterAuthDialog.this.setResult(RESULT_OK, intent);
                                            TwitterAuthDialog.this.finish();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Any failure in the exchange or while saving leaves the
                                    // result at RESULT_CANCELED.
                                    TwitterAuthDialog.this.setResult(RESULT_CANCELED, null);
                                }
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Also catches parsing errors, such as a callback query with fewer parameters
                    // than the code indexes.
                    TwitterAuthDialog.this.setResult(RESULT_CANCELED, null);
                }
            } else {
                view.loadUrl(url);
            }
            // Returning true stops the WebView from handling the URL itself; non-callback URLs
            // were already loaded explicitly above.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The loading panel is shown at every page start and hidden again when the page
            // finishes or fails.
            if (! mLoadingProress.isShown())
                mLoadingProress.setVisibility(View.VISIBLE);
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            mLoadingProress.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mLoadingProress.setVisibility(View.GONE);
        }
    };
    
    /**
     * Back ends the flow as a cancellation, so the caller never receives a partial result.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event){        
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED, null);
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
