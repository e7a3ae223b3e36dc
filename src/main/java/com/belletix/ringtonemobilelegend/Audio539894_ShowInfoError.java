/*
 * Runnable bound to one Audio539894 activity for a failed track-info lookup; run() removes dialog
 * 3 and shows unable_to_get_track_info as a long toast, changing no other state.
 */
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
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
