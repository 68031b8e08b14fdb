package com.zaltetia.collectionanimewallpaper2020;

/**
 * Bound to one item. Results are forwarded to the outer instance together with that item.
 */
final class Audioplayer_1597072445_c2d126bdee$16 implements ItemInfoLoader.Listener
{
	final Audioplayer_1597072445_c2d126bdee this$0;
	final AudioItem val$item;

	Audioplayer_1597072445_c2d126bdee$16(Audioplayer_1597072445_c2d126bdee paramAudioService, AudioItem paramSongItem) {
		this$0 = paramAudioService;
		val$item = paramSongItem;
	}

	@Override
	public final void onLoaded(ItemInfo songInfo)
	{
		Audioplayer_1597072445_c2d126bdee.access$3300(this$0, val$item, songInfo);
	}

	@Override
	public final void onError(String paramString, int errorCode)
	{
		// Only error codes -3 and -1 record the message. Every other code is ignored.
		if ((errorCode == -3) || (errorCode == -1))
			this$0.infoError = paramString;
	}
}
