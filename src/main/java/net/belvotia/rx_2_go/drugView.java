/*
 * Shows a drug image served from a web page in a zoomable WebView, taking the image name from the
 * imageUrl intent extra, and keeps only the logout item of the shared menu.
 */
package net.belvotia.rx_2_go;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageView;

public class drugView extends Activity {
	
	WebView drugView;
	ImageView imageView;
	Bitmap drugImage;
	String imageUrl;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drugview);
		
		drugView = (WebView) findViewById(R.id.drugImgView);
		
		imageUrl = (String) getIntent().getExtras().get("imageUrl");
		// The extra is appended to the query string exactly as given.
		drugView.loadUrl("https://iphone.refill-service.example/viewimage.aspx?img=" + imageUrl);
		drugView.getSettings().setBuiltInZoomControls(true);
		drugView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.ua_menu, menu);
		// The shared menu's refresh and preference items are removed, leaving logout.
		menu.removeItem(R.id.refresh);
		menu.removeItem(R.id.pref);
	    return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
			// Logout just finishes this screen with RESULT_OK. Other items fall through to the
			// default handling.
			if (itemId == R.id.logout) { setResult(RESULT_OK); finish(); }
    	return super.onOptionsItemSelected(item);
	}
}
