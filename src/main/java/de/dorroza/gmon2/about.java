/*
 * Shows a fixed about screen. onCreate inflates the about layout and asks the package manager for
 * this app's own package info to get its version name. It then writes one long text into the
 * layout's text view: the version heading, contact lines, then the warranty, damages, support and
 * privacy sections. Only the text view reference is kept.
 */
package de.dorroza.gmon2;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class about extends Activity {
	/**
	 * Assigned only in onCreate, after the layout has been set.
	 */
	TextView tv_about1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before findViewById below, or the lookup finds no view.
		setContentView(R.layout.about);
		
		PackageInfo pinfo = null;
		try {
			// Flags of 0 request just the basic package info, which already carries versionName.
			pinfo = getPackageManager().getPackageInfo (getPackageName (),0);	
		} catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
		// The version name comes from the app's manifest and becomes part of the first line,
		// between "G-MoN " and " for Android 2.X".
		String versionName = pinfo.versionName;
		
		tv_about1 = (TextView)findViewById(R.id.tv_about);
		// The text is one concatenated string. A double newline ends each section, so every
		// heading stands apart from the paragraph before it.
		tv_about1.setText(
		    "G-MoN "+versionName+ " for Android 2.X\n" +
		    "© 2012 by A.Example and B.Sample\n\n" +
		    "Email or Google Talk:\n" +
		    "contact@mail.example\n"+
		    "G-MoN on Twitter:\n" +
		    "http://twitter.com/example_account\n\n" +
		    "WARRANTY DISCLAIMER\n\n" +
		    "The SOFTWARE is supplied 'AS IS'. " +
		    "the VENDOR disclaims all warranties, expressed or implied, " +
		    "including, without limitation, the warranties of merchantability " +
		    "and of fitness for any purpose. The user must assume the entire " +
		    "risk of using the SOFTWARE.\n\n" +
			
		    "DISCLAIMER OF DAMAGES\n\n" +
			
		    "The VENDOR assumes no liability for damages, direct or consequential, " +
		    "which may result from the use of the SOFTWARE, even if the VENDOR has " +
		    "been advised of the possibility of such damages. " +
		    "Any liability of the seller will be limited to refund the purchase price.\n\n"+
			
		    "UPGRADES, MAINTENANCE, SUPPORT\n\n" +
			
		    "During the term of this Agreement, the VENDOR is under no obligation to " +
		    "provide upgrades, maintenance, or installation support for the Software. " +
		    "The VENDOR reserves the right to revoke or modify support provided " +
		    "for the Software at any time, for any or no reason.\n\n" +
			
		    "PRIVACY\n\n" +
			
		    "For improving our application we log user behavior using Google Analytics. " +
		    "This logging is stored on the Google Analytics server. " +
		    "The Google Analytics usage license can be found on:" +
		    "\nhttp://www.google.com/intl/en_uk/analytics/tos.html\n" +
		    "You should note that the analytics currently can not be turned off."
		);

	}

}
