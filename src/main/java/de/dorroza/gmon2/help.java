/*
 * Shows a fixed help screen. onCreate inflates the help layout, finds its text view and fills it
 * with one constant instruction text. The text covers wifi scanning, CLF cell import, RX level
 * logging to kml or csv, the terrain profile and crash logs. Nothing is read from storage or
 * settings here, and only the text view reference is kept.
 */
package de.dorroza.gmon2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class help extends Activity {
	/**
	 * Set once in onCreate, after the layout exists.
	 */
	TextView tv_help1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before findViewById, since the view is looked up in this layout.
		setContentView(R.layout.help);
		tv_help1 = (TextView)findViewById(R.id.tv_help);
		// The CLF part only describes the import format; no parsing happens here. A line has nine
		// semicolon-separated fields. The sample line splits into MCCMNC 26203, CID 02012, LAC
		// 00032, RNC 00000, latitude 52.26378, longitude 10.54179, precision -1 for an exact
		// position, a free-text description, and a trailing 0.
		tv_help1.setText(
		    "G-MoN is a Wardriving scanner to collect and map all received wifi access points. "+
		    "It is also a 2G/3G/CDMA netmonitor and field test drive tool for radio planning engineers.\n" +
		    "\n"+
		    "Needs enabled GPS for correct position in map!\n\n" +
		    
		    "To import a V3.0 (decimal cell data and coordinates without characters) CLF file, "+
		    "remove all comment lines, rename it to import.clf and copy it to /sdcard/gmon/ then " +
		    "start import CLF from menue. This is an example line of the clf file:\n" +
		    "26203;02012;00032;00000;52.26378;10.54179;-1;Put your text here;0\n\n" +
		    "1.field: MCCMNC, 2. field: CID 5 digits decimal, 3. field: LAC 5 digits decimal, " +
		    "4. field: RNC 5 digits decimal (put 00000 if you don't use it), " +
		    "5. field: LAT coordinate WGS84 decimal degrees with a point, " +
		    "6. field: LON coordinate WGS84 decimal degrees with a point, " +
		    "7. field POS-RAT percision of the coordinate -1 for exact position, " +
		    "8. field description of the cell, avoid characters like \" ; and ' " +
		    "9. field is not defined but should be always 0. " +
		    "For CDMA/EVDO networks, use basestation ID for Cell ID and system ID for LAC in the clf. " +
		    "System ID with 5 leading zeros!\n\n" +
		    
		    "You can log the GSM or UMTS RX level into a kml file for Google Earth or a csv file. " +
		    "There are 5 color groups for different levels. These levels can be defined by the user in the settings menue. " +
		    "This file is saved into the gmon folder on the sdcard or external memory. When the log is running, " +
		    "the G-MoN Notification Icon changes color to red. 2G/3G logging does not work when the screen is off!\n\n" +
		    
		    "To calculate the terrain profile from the current GPS position to a displayed neighbor cell in the 2g/3g map, " +
		    "just tap on the balloon item of the neigbour cell. Internet is needed for the calculation.\n\n" +
		    
		    "If G-MoN crashes on your phone, please send me a log file made with the Android System Info app from the Market. " +
		    "Start it after the crash, go to the Logs tab and save the main log file to your sd card and send it to me.\n\n" +
		    
		    "You can upload your Wifi APs to the WarDrive competition server on http://community.example " +
		    "if you are a registred user.\n\n" +
		    
		    "For more information about G-MoN go to\n" +
		    "http://www.community.example/wiki/G-MoN \n" +
		    "Scroll down for English!\n" +
		    "Or for information about GSM cells and CLF files to\n" +
		    "http://www.celldata.example "
		);
	}
}
