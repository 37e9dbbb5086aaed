package br.com.obdetec.tv;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/** The start: the page in a WebView over the player's surface, with the bridge. */
public class MainActivity extends Activity {

    private NativePlayer player;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        WebView web = new WebView(this);
        // Adds the video surface and the black cover to root, under the page.
        player = new NativePlayer(this, root, web);
        web.getSettings().setJavaScriptEnabled(true);
        web.setBackgroundColor(Color.TRANSPARENT);
        root.addView(web, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        web.addJavascriptInterface(player, "NativePlayer");
        web.loadUrl("file:///android_asset/index.html");
        setContentView(root);
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.suspend();
    }

    @Override
    protected void onResume() {
        super.onResume();
        player.restore();
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }
}
