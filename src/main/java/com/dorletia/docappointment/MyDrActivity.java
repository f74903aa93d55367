/*
 * Shows an external web page inside a WebView with JavaScript turned on, and keeps link navigation
 * inside the view. The hardware Back key and the on-screen back button both step back through the
 * page history first. Once there is no history left, the key falls back to the default behaviour,
 * while the button opens AppointmentListActivity.
 */
package com.dorletia.docappointment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("SetJavaScriptEnabled")
public class MyDrActivity extends Activity implements View.OnClickListener {


	private WebView myWebView;

	
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydr);

		View backBtnClick = findViewById(R.id.backBtn);
		backBtnClick.setOnClickListener(this);

		View mainMenuBtnClick = findViewById(R.id.mainMenuBtn);
		mainMenuBtnClick.setOnClickListener(this);
	
			
		
		
		myWebView = (WebView) findViewById(R.id.webView1);
		myWebView.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        // Keep navigation inside this WebView
		        return false;
		    }
       		});
		
		myWebView.loadUrl("http://www.mydr.com.au/?client=1");
		myWebView.getSettings().setJavaScriptEnabled(true);	 
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		    // Consuming the key only while history exists lets Back leave the activity from the
		    // first page.
		    if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
		    	myWebView.goBack();
		        return true;
		    }
		    return super.onKeyDown(keyCode, event);
	}	
	
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.mainMenuBtn: {
			Intent mm = new Intent(MyDrActivity.this, MainMenuActivity.class);
			startActivity(mm);
			break;
		}

		case R.id.backBtn: {
			
			if(myWebView.canGoBack() == true){
				
				myWebView.goBack();
			
				}
			  	else{
			  		
			  		// With no history left, the on-screen button starts a new activity instead of
			  		// finishing, unlike the Back key.
			  		Intent a = new Intent(MyDrActivity.this, AppointmentListActivity.class);
			  		startActivity(a);
			  		
			  	}
			
			
			break;
		}
		}
	}

	
}
