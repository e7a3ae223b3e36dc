package com.belletix.ringtonemobilelegend;

import android.widget.Toast;

final class Audio539896_ShowInfoError implements Runnable {
	final Audio539896 this$0;

	Audio539896_ShowInfoError(Audio539896 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
