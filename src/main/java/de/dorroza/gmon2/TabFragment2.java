/*
 * Inflates the tab_frag2_layout page as this fragment's view, and returns no view when there is no
 * parent container.
 */
package de.dorroza.gmon2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TabFragment2 extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container there is nowhere to show a view, so the fragment gets no UI.
		if (container == null) {
			return null;
		}
		else {
			return inflater.inflate(R.layout.tab_frag2_layout, container, false);
		}
	}
}
