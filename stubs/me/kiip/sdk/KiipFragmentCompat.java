// Stand-in for the Kiip SDK's KiipFragmentCompat: the headless support fragment that shows
// rewards. Rewards it is given wait in its queue; the stand-in service gives none (null).
package me.kiip.sdk;

import android.support.v4.app.Fragment;

import java.util.Queue;

public class KiipFragmentCompat extends Fragment {
	private static Queue<Poptart> defaultQueue;

	public static void setDefaultQueue(Queue<Poptart> queue) {
		defaultQueue = queue;
	}

	public void showPoptart(Poptart poptart) {
		if (poptart != null && defaultQueue != null) {
			defaultQueue.add(poptart);
		}
	}
}
