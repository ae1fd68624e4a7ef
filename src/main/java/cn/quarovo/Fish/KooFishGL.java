package cn.quarovo.Fish;

import android.os.Bundle;

import cn.quarovo.ui.KooUiActivity;

public class KooFishGL extends KooUiActivity {

	static {
		// Loaded once when the class is initialised, before any native method can run.
		System.loadLibrary("koofish"); 
	}
 
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}
}
