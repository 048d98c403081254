/*
 * Shows a toolbar above a web view that loads one fixed dictionary site with JavaScript and zoom
 * enabled. If a session ID is stored locally, it is first set as a cookie for that site, so the
 * page can open in that session.
 */
package com.evrolia.intowords.activities;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evrolia.intowords.R;
import com.evrolia.intowords.external.SessionManager;

public class WebActivity extends AppCompatActivity{

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webactivity);
        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );

        WebView webview = findViewById(R.id.main_content);
        WebSettings webSettings = webview.getSettings();
        // Compatibility mode lets an HTTPS page load some insecure subresources, such as images,
        // instead of blocking all mixed content.
        webSettings.setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
        webSettings.setJavaScriptEnabled( true );
        webSettings.setBuiltInZoomControls( true );
        webSettings.setPluginState( WebSettings.PluginState.ON );

        WebChromeClient chromeClient = new WebChromeClient();
        webview.setWebChromeClient(chromeClient);

        String sessionID = SessionManager.fetchLocalSessionID( this  );
        // With no stored session ID, no cookie is written and the page loads without one.
        if (sessionID != null) {
            //setting the cookie upon activity creation
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = "mv_session_id=" + sessionID;
            // This cookie is set before loadUrl below so the first page request can already carry
            // it.
            cookieManager.setCookie("dictionary.example", cookie);
        }

        webview.loadUrl("https://dictionary.example/");
    }
}
