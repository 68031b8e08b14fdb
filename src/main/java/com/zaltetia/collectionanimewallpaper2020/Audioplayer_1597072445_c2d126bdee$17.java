package com.zaltetia.collectionanimewallpaper2020;

final class Audioplayer_1597072445_c2d126bdee$17 implements ResultCallback
{
	final Audioplayer_1597072445_c2d126bdee this$0;
	final AudioItem val$item;

	Audioplayer_1597072445_c2d126bdee$17(Audioplayer_1597072445_c2d126bdee paramAudioService, AudioItem paramSongItem) {
		this$0 = paramAudioService;
		val$item = paramSongItem;
	}

	@Override
	public final void onResult(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown at the end.
		this$0.removeDialog(3);
		Audioplayer_1597072445_c2d126bdee.access$5300(this$0);
		this$0.trackTitle = val$item.title;
		// A null trackInfo leaves artist, album and genre empty rather than null.
		if (trackInfo != null)
		{
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackGenre = trackInfo.genre;
		}
		else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		// The comment is always cleared, whatever the lookup returned.
		this$0.trackComment = "";
		this$0.trackPath = val$item.path;
		Audioplayer_1597072445_c2d126bdee.access$5100(this$0);
		// Here the flag is set before access$5500 runs. The Runnable fallback calls access$5500
		// first.
		this$0.trackInfoReady = true;
		Audioplayer_1597072445_c2d126bdee.access$5500(this$0);
		this$0.showDialog(2);
	}
}
