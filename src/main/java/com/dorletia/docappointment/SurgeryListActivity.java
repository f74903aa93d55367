/*
 * Shows the surgeries of one state, fetched from a server, and signs the locally stored user in as
 * a patient of whichever surgery is tapped. onCreate reads the "surgery_state" extra and starts an
 * asynchronous GET, and loadJSONResult turns the reply's "surgeries" array into list rows. A tap
 * in onListItemClick saves that row's surgery details to the "MyPrefsFile" preferences and calls
 * getPatient. getPatient posts the user's database row with the surgery id, and
 * registerResultHandler stores the returned patient id and offers the next screen in an alert. The
 * progress dialog field pd is shared by both requests and is replaced before the second one.
 */
package com.dorletia.docappointment;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurgeryListActivity extends ListActivity implements OnClickListener {
	
	/**
	 * Holds the last dialog built in registerResultHandler; the success branch needs it after
	 * show() to reach the message view.
	 */
	private AlertDialog alert;
	public static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * Set on each parse, but read only inside loadJSONResult.
	 */
	private JSONArray surgeries;

	/**
	 * Assigned in registerResultHandler; getPatient and onListItemClick use locals of the same
	 * name that shadow it.
	 */
	public static SharedPreferences settings  = null;
	
	/**
	 * Shown in onCreate and created again in getPatient; both failure callbacks hand it to
	 * MyConstants.showNoResponse, and the result handlers dismiss it.
	 */
	public ProgressDialog pd;

	
	private UsersDBAdapter udb;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sugery_list);
        
        pd = new ProgressDialog(this);
    	pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("Fetching surgeries...");
		pd.show();

        // The activity must be started with extras holding "surgery_state", as
        // SurgeryStatesActivity does; with no extras getExtras() returns null and this line
        // throws.
        String surgery_state = getIntent().getExtras().getString("surgery_state");
    	      	
    	/// Fetch list of state surgeries ///////////////////////////////////
    	AsyncHttpClient client = new AsyncHttpClient();
    	// The state code is appended to the query as it is, without URL encoding.
    	String url = "https://secure.clinicbooking.example/android/state_surgeries.php?surgery_state="+surgery_state;
        
        // The callbacks come back through a handler on the thread that made the request, here the
        // UI thread, so loadJSONResult can build the adapter directly.
        client.get(url,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                loadJSONResult(response);
            }
            @Override
            public void onFailure(Throwable error, String content) {
                MyConstants.showNoResponse(SurgeryListActivity.this, pd);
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
     * Builds one map per surgery and renames display_address_1 and display_address_2 to
     * surgery_address_1 and surgery_suburb_town. A missing field throws and leaves the loop, but
     * the rows already built are still shown, since the catch falls through to the adapter. For
     * example, if the second of three surgeries lacks "surgery_name", only the first is listed. A
     * reply that is not JSON gives an empty list.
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
            surgeries = json.getJSONArray("surgeries");
            
            Log.i("Surgerys",""+surgeries);
            
            for(int i=0;i<surgeries.length();i++){
            	
                map = new HashMap<String, String>();
                
            	JSONObject e = surgeries.getJSONObject(i);
          	
            	map.put("surgery_id",e.getString("surgery_id"));
            	map.put("surgery_name",e.getString("surgery_name"));
            	map.put("surgery_address_1",e.getString("display_address_1"));
            	map.put("surgery_suburb_town",e.getString("display_address_2"));
            	map.put("surgery_front_screen",e.getString("surgery_front_screen"));
            	map.put("surgery_make_appointment_alert",e.getString("surgery_make_appointment_alert"));
            	map.put("surgery_cancel_appointment_alert",e.getString("surgery_cancel_appointment_alert"));
            	
            	mylist.add(map);
            }            
	    } 
        catch (JSONException e) {
            Log.e("log_tag", "Error parsing data "+e.toString());
	    }
    	     
        // Only three of the seven keys are bound to views; the others stay in each map so that
        // onListItemClick can read them back from the clicked item.
        ListAdapter adapter = new SimpleAdapter(this, mylist , R.layout.surgery,
                        new String[] { "surgery_name", "surgery_address_1", "surgery_suburb_town" }, 
                        new int[] { R.id.surgery_name, R.id.surgery_address_1, R.id.surgery_suburb_town });

        setListAdapter(adapter);
                        
        // Lets typed keys filter the rows through the SimpleAdapter's filter.
        getListView().setTextFilterEnabled(true);
        
        // Reached after a parse failure too, so the spinner always clears and an empty or partial
        // list remains.
        pd.dismiss();
    }

	@Override
	public void onClick(View v) {
	        // The main menu button starts MainMenuActivity and leaves this screen on the back
	        // stack; the back button finishes this screen.
	        switch(v.getId()) {
	        case R.id.mainMenuBtn:
	        		Intent mm = new Intent(SurgeryListActivity.this, MainMenuActivity.class);
	        		SurgeryListActivity.this.startActivity(mm);
	                break;
	        
	        case R.id.backBtn:
					SurgeryListActivity.this.finish();
	                break;
	
	        }
        }

	   /**
	    * Reads the signed-in user's stored details, reformats the date of birth and posts
	    * everything with the chosen surgery id. The reply goes to registerResultHandler.
	    */
	   private void getPatient(String surgery_id) {
	    	  
	    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	        // Falls back to 0 when no user id has been saved.
	        long id = settings.getLong("user_id", 0);
	        
	        SharedPreferences.Editor editor = settings.edit();
	        // remove any patient ID for user from previous log in
        	editor.remove("patient_id");
        	editor.commit();
	        
    		udb = new UsersDBAdapter(this);			        		
       		udb.open();

       		// Columns are read by position, so these indexes must stay in step with the column
       		// order of the cursor getUser returns.
       		Cursor mCursor = udb.getUser(id);
       		String first_name = mCursor.getString(1);
       		String last_name = mCursor.getString(2);
       		String email = mCursor.getString(5);
       		String mobile = mCursor.getString(6);
       		String user_type = mCursor.getString(7);
       		String company = mCursor.getString(8);
       		String dob = mCursor.getString(9);
       		// Expects the date of birth as day, month and year separated by slashes.
       		String [] separated = dob.split("/");
       		String dob_string = "";
       		
       		String username = mCursor.getString(10);
	        String password = mCursor.getString(11);
   		
       		// All the needed values are already copied into strings, so the cursor and database
       		// can close before the request is sent.
       		mCursor.close();
       		udb.close();
       		
       		// Rebuild date of birth as dd/mm/yyyy
       		int n;
    	    // Pads the day and month to two digits and keeps the year as parsed, so "3/7/1985"
    	    // becomes "03/07/1985" and "12/11/1990" stays as it is. A part that fails to parse is
    	    // left out: "x/7/1985" becomes "07/1985".
    	    try {
    	    	// Check day
    	        n = Integer.parseInt(separated[0]);
    	        if (n < 10) {
    	        	dob_string = dob_string + "0" + n + "/";
    	        }
    	        else {
    	        	dob_string = dob_string + n + "/";
    	        }
    	    } catch (NumberFormatException nfe) {
    	        System.out.println("Could not parse day " + nfe);
    	    }
    	    try {
    	    	// Check month
    	        n = Integer.parseInt(separated[1]);
    	        if (n < 10) {
    	        	dob_string = dob_string + "0" + n;
    	        }
    	        else {
    	        	dob_string = dob_string + n;
    	        }
    	    } catch (NumberFormatException nfe) {
    	        System.out.println("Could not parse month " + nfe);
    	    }
    	    try {
    	    	// Check year
    	        n = Integer.parseInt(separated[2]);
    	        // The year gets no padding, and parseInt drops any leading zeros.
    	        dob_string = dob_string + "/" + n;
    	    } catch (NumberFormatException nfe) {
    	        System.out.println("Could not parse year " + nfe);
    	    }
    	    //log
    	    Log.i("SurgeryList", "new date = " + dob_string);

    	    // Post user details to the server for processing.
        	RequestParams params = new RequestParams();
        	params.put("surgery_id",surgery_id);
        	params.put("company",company);
        	params.put("first_name",first_name);
        	params.put("last_name",last_name);
        	params.put("user_type",user_type);
        	params.put("dob",dob_string);
        	params.put("email",email);
        	params.put("mobile",mobile);
        	
        	params.put("username",username);
       		params.put("password",password);	
       		
       		// Replacing pd means the failure callback and registerResultHandler dismiss this
       		// "Signing in" spinner, not the finished fetch spinner.
       		pd = new ProgressDialog(this);
	    	pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage("Signing in...");
			pd.show();
        	
    	    AsyncHttpClient client = new AsyncHttpClient();
    	    String url = "https://secure.clinicbooking.example/android/register_121106.php";
            
    	    client.post(url,params,new AsyncHttpResponseHandler() {  
                @Override
                public void onSuccess(String response) {
                    registerResultHandler(response);
                }
                @Override
                public void onFailure(Throwable error, String content) {
                    MyConstants.showNoResponse(SurgeryListActivity.this, pd);
                }
            });
	
    	
}
	   
	   /**
	    * Reads the first element of the "result" array and chooses a dialog by its "heading" text.
	    */
	   public void registerResultHandler(String response) {
		   
		   // Dismissed before parsing, so the spinner also clears when the reply cannot be read.
		   pd.dismiss();
		   
		   // Stays empty when the reply is not JSON, so that the reads below end in their catch.
		   JSONObject json = new JSONObject();
		   try {
			   json = new JSONObject(response);
		   } catch (JSONException e1) {
			   e1.printStackTrace();
		   }
	   	
		   try{
			   JSONArray result = json.getJSONArray("result");
    	          
			   Log.i("Register","result = "+result);
			   JSONObject e = result.getJSONObject(0);
			   
			   // getString throws when a key is absent, so a result without "patient_id" ends in
			   // the catch before any dialog is shown.
			   Log.i("Patient ID","patient id = "+e.getString("patient_id"));
			   
		       // An empty heading or "No Response!" gets a fixed retry alert, and no preferences
		       // change.
		       if(e.getString("heading") == null || e.getString("heading").equals("") || e.getString("heading").equals("No Response!")) {
		    	   
		    	// Alert - no response from server
			       AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("No Response!")
	    		       .setMessage("The surgery is not responding.\n\nPlease try again.")
	    		       .setCancelable(false)
	    		       .setNegativeButton("OK", new DialogInterface.OnClickListener() {
	    		           public void onClick(DialogInterface dialog, int id) {
	    		                dialog.cancel();
	    		           }
	    		       });
					alert = builder.create();
	    			alert.show();
					
			       
		       }
		       else {
		       
		    	   // Either success heading stores the patient id. It then shows a dialog titled
		    	   // with the surgery name, using the front-screen text as its message;
		    	   // onListItemClick saved both before this request.
		    	   if(e.getString("heading").equals("Log In Successful!") || e.getString("heading").equals("New ID Successful") ) {
		        
		    	   	  // store patient id in settings
		    	   	  settings = getSharedPreferences(PREFS_NAME, 0);
		    	   	  String surgery_name = settings.getString("surgery_name", "");
		    	   	  String surgery_front_screen = settings.getString("surgery_front_screen", "");
		   	  
		    	   	  SharedPreferences.Editor editor = settings.edit();

		  	        	
		    	   	  editor.putString("patient_id",e.getString("patient_id"));
		  	        	
		    	   	  editor.commit();
		 
		    	   	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	   	  builder.setTitle(surgery_name)
		    	   	  .setMessage(surgery_front_screen)
		    	   	  .setCancelable(false)
		    	   	  .setPositiveButton("Appointments", new DialogInterface.OnClickListener() {
		    	   	      public void onClick(DialogInterface dialog, int id) {
  
		    	   	    	  Intent u = new Intent(SurgeryListActivity.this, DoctorsListActivity.class);
	    	   	    		  SurgeryListActivity.this.startActivity(u);
		    			                
		    	   	    	  dialog.cancel();
		    	   	      }
		    	   	  })
		    	   	  .setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
		    	   	      public void onClick(DialogInterface dialog, int id) {
		    	   	           
		    	   	    	  Intent intent = new Intent(SurgeryListActivity.this, MainMenuActivity.class);
		    	   	    	  SurgeryListActivity.this.startActivity(intent);
		    	   	           
		    	   	    	  dialog.cancel();
		    	   	      }
		    	   	  });
	
		    	   	  alert = builder.create();
		    	   	  alert.show();
	
		    	   	  // Change body size
		    	   	  TextView dlgtext = (TextView) alert.findViewById(android.R.id.message);
		    	   	  dlgtext.setTextSize(14);
		        }
		        else if(e.getString("heading").equals("Username and/or Email In Use!") || e.getString("heading").equals("Username and/or Email Unavailable")  ) {
		    	   	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	   	  builder.setTitle(e.getString("heading"))
		    	   	  .setMessage(e.getString("message") + "\n\nWould you like to change your username and email now?")
		    	   	  .setCancelable(false)
		    	   	  .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    	   	      public void onClick(DialogInterface dialog, int id) {
		    	   	    	  
		    	   	    	Intent u = new Intent(SurgeryListActivity.this, UpdatePatientDetailsActivity.class);
	    	   	    		SurgeryListActivity.this.startActivity(u);
		    	   	           
		    	   	    	dialog.cancel();
		    	   	      }
		    	   	  })
		    	   	  .setNegativeButton("No", new DialogInterface.OnClickListener() {
		    	   	      public void onClick(DialogInterface dialog, int id) {
		    	   	           
		    	   	    	Intent intent = new Intent(SurgeryListActivity.this, MainMenuActivity.class);
		    	   	    	SurgeryListActivity.this.startActivity(intent);
		    	   	           
		    	   	    	dialog.cancel();
		    	   	      }
		    	   	  });
	
		    	   	  alert = builder.create();
		    	   	  alert.show();	    	   
		        }
		        else {
		    	   	  // Any other result - show server heading and message
		    	   	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	   	  builder.setTitle(e.getString("heading"))
		    	   	  .setMessage(e.getString("message"))
		    	   	  .setCancelable(false)
		    	   	  .setNegativeButton("OK", new DialogInterface.OnClickListener() {
		    	   	      public void onClick(DialogInterface dialog, int id) {
		    	   	    	  dialog.cancel();
		    	   	      }
		    	   	  });
	
		    	   	  alert = builder.create();
		    	   	  alert.show();
		        }
		       }
    	        
		    } catch(JSONException e) {
		               Log.e("log_tag", "Error parsing data "+e.toString());
		    }
      }

	   
	   
/**
 * The clicked item is the HashMap that loadJSONResult built for that position; the cast is
 * unchecked because the adapter returns Object.
 */
protected void onListItemClick(ListView l, View v, int position, long id) {
    	
        @SuppressWarnings("unchecked")
		HashMap<String, String> o = (HashMap<String, String>) l.getItemAtPosition(position);
        
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	    SharedPreferences.Editor editor = settings.edit();
    	
	    // Store surgery details
	    editor.putString("surgery_id", o.get("surgery_id"));
	    editor.putString("surgery_name", o.get("surgery_name"));
	    editor.putString("surgery_front_screen", o.get("surgery_front_screen"));
	    editor.putString("surgery_make_appointment_alert", o.get("surgery_make_appointment_alert"));
	    editor.putString("surgery_cancel_appointment_alert", o.get("surgery_cancel_appointment_alert"));
	        
	    // remove doctor id if exists
    	editor.remove("doctor_id");
    	
	    // commit() writes these values before getPatient runs, because getPatient and
	    // registerResultHandler read this same preferences file again.
	    editor.commit();
	    
	    // Sign the user in as a patient of the selected surgery
	    getPatient(o.get("surgery_id"));
	    
	}
	
}
