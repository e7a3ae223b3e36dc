/*
 * Runnable for a failed Audio539896 track-info lookup: removes dialog 3 and shows a long toast
 * with unable_to_get_track_info.
 */
package com.belletix.ringtonemobilelegend;

import android.widget.Toast;

final class Audio539896_ShowInfoError implements Runnable {
	final Audio539896 activity;

	Audio539896_ShowInfoError(Audio539896 activity) {
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
