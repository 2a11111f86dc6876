/*
 * Inflates the tab_frag3_layout page as this fragment's view, and returns no view when there is no
 * parent container.
 */
package de.dorroza.gmon2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TabFragment3 extends Fragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		else {
			// Passing true here would make the inflater add the view to container, which the
			// fragment manager also does.
			return inflater.inflate(R.layout.tab_frag3_layout, container, false);
		}
	}

}
