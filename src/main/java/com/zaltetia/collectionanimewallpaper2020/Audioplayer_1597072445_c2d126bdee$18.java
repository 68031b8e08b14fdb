package com.zaltetia.collectionanimewallpaper2020;

final class Audioplayer_1597072445_c2d126bdee$18 implements Runnable
{
	final Audioplayer_1597072445_c2d126bdee this$0;
	final AudioItem val$item;

	Audioplayer_1597072445_c2d126bdee$18(Audioplayer_1597072445_c2d126bdee paramAudioService, AudioItem paramSongItem) {
		this$0 = paramAudioService;
		val$item = paramSongItem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1597072445_c2d126bdee.access$5300(this$0);
		Audioplayer_1597072445_c2d126bdee.access$5500(this$0);
		// This gives the same track state as a null lookup result: title and path come from the
		// item and the metadata is empty.
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackPath = val$item.path;
		Audioplayer_1597072445_c2d126bdee.access$5100(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
