/*
 * Binds a list of Appointment objects to rows built from one layout resource, filling two text
 * views per row. getView reuses a recycled row when the list passes one, and otherwise inflates
 * the layout into a new LinearLayout wrapper. It then sets the description and info text and
 * colors the info by availability.
 */
package com.dorletia.docappointment;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class AppointmentAdapter extends ArrayAdapter<Appointment> {
   /**
    * Layout resource id passed to the constructor and inflated for every new row.
    */
   int resource;
   String                    response;
   Context                   context;
   
   public AppointmentAdapter(Context context, int resourceId, List<Appointment> items) {
      super(context, resourceId, items);
      resource = resourceId;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {   
      Log.i("apptAdapter", "doing getView");
      
      //Get the current appointment object
      Appointment appt = getItem(position);
      
      // Inflate the view
      LinearLayout appointmentView;
      if (convertView == null) {
         appointmentView = new LinearLayout(getContext());
         String inflater = Context.LAYOUT_INFLATER_SERVICE;
         LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
         // attachToRoot is true, so the layout becomes a child of the wrapper and the wrapper is
         // what gets returned; this is why a recycled convertView can be cast back to
         // LinearLayout.
         vi.inflate(resource,  appointmentView, true);
      } else {
         appointmentView = (LinearLayout) convertView;
      }
            
      TextView apptDescription = (TextView)appointmentView.findViewById(R.id.ApptDescription);
      TextView apptInfo = (TextView)appointmentView.findViewById(R.id.ApptInfo);

      Log.i("apptAdapter",  appt.apptDescription + " and " + appt.apptInfo);
      apptDescription.setText(appt.apptDescription);
      // apptInfo must be non-null, because it is searched for "Available" next. The match is
      // case-sensitive, so "Available 9:00" turns black and "available" stays red.
      apptInfo.setText(appt.apptInfo);
      
      // available appointments in black, all others in red
      if (appt.apptInfo.indexOf("Available") > -1) {
    	  apptInfo.setTextColor(Color.parseColor("#000000"));
      } else {
    	  apptInfo.setTextColor(Color.parseColor("#EE2F24"));
      }
      
      return appointmentView;
   }
}
