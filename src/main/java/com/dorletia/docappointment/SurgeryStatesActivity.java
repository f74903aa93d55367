/*
 * Lists the states that have surgeries and opens SurgeryListActivity for the one tapped. onCreate
 * shows a spinner and starts an asynchronous GET, and loadJSONResult turns the reply's
 * "surgery_states" array into two-field rows and dismisses the spinner. onListItemClick passes the
 * row's short "surgery_state" code as the extra that SurgeryListActivity reads in onCreate. The
 * back button finishes this screen, and the main menu button starts MainMenuActivity.
 */
package com.dorletia.docappointment;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurgeryStatesActivity extends ListActivity implements OnClickListener {
	
	public static final String PREFS_NAME = "MyPrefsFile";
	private JSONArray surgery_states;

	public ProgressDialog pd;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sugery_states_list);
        
        pd = new ProgressDialog(this);
    	pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("Fetching states...");
		pd.show();

    	      	
    	/// Fetch list of surgery States ///////////////////////////////////
    	AsyncHttpClient client = new AsyncHttpClient();
    	String url = "https://secure.clinicbooking.example/android/states.php";
        
        // A success goes to loadJSONResult; a failure hands pd to MyConstants.showNoResponse,
        // since no list is built to dismiss it.
        client.get(url,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                loadJSONResult(response);
            }
            @Override
            public void onFailure(Throwable error, String content) {
                MyConstants.showNoResponse(SurgeryStatesActivity.this, pd);
            }
        });
    	    	
     // Listeners buttons
    	View backBtnClick = findViewById(R.id.backBtn);
	    backBtnClick.setOnClickListener(this);
	    
	    View mainMenuBtnClick = findViewById(R.id.mainMenuBtn);
	    mainMenuBtnClick.setOnClickListener(this);

    }

    @Override
    public void onStart() {
      super.onStart();
      EasyTracker.getInstance(this).activityStart(this);
    }
  
    @Override
    public void onStop() {
    	super.onStop();
    	EasyTracker.getInstance(this).activityStop(this);
    }
		

    /**
     * Builds one map per state, holding its short and long names. For example, a reply with
     * "surgery_states" holding one object that has both fields gives one row. A missing field
     * throws and leaves the loop, keeping the rows already built, and a reply that is not JSON
     * gives an empty list.
     */
    public void loadJSONResult(String response) {
    	
    	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;
             
 	    // Stays empty when the reply is not JSON, so that the reads below end in their catch.
 	    JSONObject json = new JSONObject();
		try {
			json = new JSONObject(response);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

    	try{
            surgery_states = json.getJSONArray("surgery_states");
            
            for(int i=0;i<surgery_states.length();i++){
            	
                map = new HashMap<String, String>();
                
            	JSONObject e = surgery_states.getJSONObject(i);
          	
            	map.put("surgery_state",e.getString("surgery_state"));
            	map.put("surgery_state_long",e.getString("surgery_state_long"));
            	
            	mylist.add(map);
            }            
	    } 
        catch (JSONException e) {
            Log.e("log_tag", "Error parsing data "+e.toString());
	    }
    	     
        // Both keys are bound to views, and the short code stays in the map for onListItemClick.
        ListAdapter adapter = new SimpleAdapter(this, mylist , R.layout.surgery_state,
                        new String[] { "surgery_state", "surgery_state_long" }, 
                        new int[] { R.id.surgery_state, R.id.surgery_state_long });

        setListAdapter(adapter);
                        
        getListView().setTextFilterEnabled(true);
        
        // Reached whatever the parse outcome, so the spinner always clears.
        pd.dismiss();
    }

	public void onClick(View v) {
	        switch(v.getId()) {
	        case R.id.mainMenuBtn:
	        		Intent mm = new Intent(SurgeryStatesActivity.this, MainMenuActivity.class);
	        		SurgeryStatesActivity.this.startActivity(mm);
	                break;
	        
	        case R.id.backBtn:
					SurgeryStatesActivity.this.finish();
	                break;
	
	        }
	    }
	
	
	/**
	 * Only the short "surgery_state" code is passed on; the long name is for display only.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
	    	
	        @SuppressWarnings("unchecked")
			HashMap<String, String> o = (HashMap<String, String>) l.getItemAtPosition(position);
	        
	        Intent intent = new Intent(SurgeryStatesActivity.this, SurgeryListActivity.class);
	    	intent.putExtra("surgery_state",o.get("surgery_state"));
	    	SurgeryStatesActivity.this.startActivity(intent);      
	    }
	
}
