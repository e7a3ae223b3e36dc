package com.belletix.ringtonemobilelegend;

import android.widget.Toast;

/**
 * Failure path that closes dialog 3 and reports the error to the user.
 */
final class Audio539894_ShowInfoError implements Runnable
  {
    final Audio539894 activity;
    
    Audio539894_ShowInfoError(Audio539894 activity)
    {
      this.activity = activity;
    }
    
    @Override
    public final void run()
    {
      this.activity.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
  }
