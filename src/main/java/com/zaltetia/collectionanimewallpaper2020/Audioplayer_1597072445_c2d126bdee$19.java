package com.zaltetia.collectionanimewallpaper2020;

import android.widget.Toast;

final class Audioplayer_1597072445_c2d126bdee$19 implements Runnable
{
	final Audioplayer_1597072445_c2d126bdee this$0;

	Audioplayer_1597072445_c2d126bdee$19(Audioplayer_1597072445_c2d126bdee paramAudioService) {
		this$0 = paramAudioService;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Toast length 1 is Toast.LENGTH_LONG. Dialog 3 is removed and dialog 2 is not shown.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
