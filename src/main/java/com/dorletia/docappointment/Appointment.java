/*
 * Holds the data for one appointment, with every value kept as a public String; AppointmentAdapter
 * reads apptDescription and apptInfo to fill each list row.
 */
package com.dorletia.docappointment;

public class Appointment {
	public String practitionerID;
	public String practitionerName;
	public String doctorNewPatients;
	public String patientID;
	public String apptDate;
	public String apptDescription;
	public String apptDateTime;
	/**
	 * Shown under the description; if it contains "Available" the adapter draws it in black
	 * instead of red.
	 */
	public String apptInfo;
	public String apptType;	
	public String apptLength;
	public String apptPos;
	public String apptSecs;
	public String apptID;
	
	/**
	 * Copies each argument into the field of the same name, in order, with no checks or
	 * conversion.
	 */
	public Appointment(String practitionerID, String practitionerName, String doctorNewPatients, String patientID, String apptDate, String apptDescription, String apptDateTime, String apptInfo, String apptType, String apptLength, String apptPos, String apptSecs, String apptID) {
	   this.practitionerID = practitionerID;
	   this.practitionerName = practitionerName;
	   this.doctorNewPatients = doctorNewPatients;
	   this.patientID = patientID;
	   this.apptDate = apptDate;
	   this.apptDescription = apptDescription;
	   this.apptDateTime = apptDateTime;
	   this.apptInfo = apptInfo;
	   this.apptType = apptType;
	   this.apptLength = apptLength;
	   this.apptPos = apptPos;
	   this.apptSecs = apptSecs;
	   this.apptID = apptID;
	}
}
