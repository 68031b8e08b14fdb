/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The resulting playlist is kept in a static field shared by the whole process, and each outcome
 * is announced through local broadcasts. A load reads a playlist file and accepts it only within
 * the requested age. An expand rebuilds the current playlist from four string-array resources and
 * can save it afterwards. Every status change is written to private shared preferences, so the
 * static helpers can report progress without binding to the service. Cancel requests are acted on
 * in onStartCommand on the main thread, where they flag the running loader or builder.
 */
package com.zaltetia.collectionanimewallpaper2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597072445_c2d126bdee_PlaylistManager extends IntentService {

	/**
	 * Serves as the prefix for actions and broadcasts, and also as the shared preferences file
	 * name that readStatus reads and saveStatus writes.
	 */
	private static final String PACKAGE_PREFIX = "com.zaltetia.collectionanimewallpaper2020.Audioplayer_1597072445_c2d126bdee.PlaylistManager";

	public static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";

	/**
	 * The extras use their own prefix rather than PACKAGE_PREFIX, so senders and receivers must
	 * use these constants rather than building the keys.
	 */
	public static final String EXTRA_FILENAME = "com.zaltetia.collectionanimewallpaper2020.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zaltetia.collectionanimewallpaper2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.zaltetia.collectionanimewallpaper2020.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zaltetia.collectionanimewallpaper2020.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zaltetia.collectionanimewallpaper2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zaltetia.collectionanimewallpaper2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zaltetia.collectionanimewallpaper2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.zaltetia.collectionanimewallpaper2020.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.zaltetia.collectionanimewallpaper2020.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";

	/**
	 * Static, so the playlist outlives each service instance and other classes can read it through
	 * getCurrentPlaylist; only onHandleIntent on the worker thread replaces it after a load or
	 * expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public static String getPackagePrefix() {
		return Audioplayer_1597072445_c2d126bdee_PlaylistManager.PACKAGE_PREFIX + ".";
	}

	/** @return  An intent to load a playlist. Register with the local broadcast manager for {@link #BROADCAST_PLAYLIST_LOADED} and
	 *           {@link #BROADCAST_PLAYLIST_NOT_LOADED} results. */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597072445_c2d126bdee_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero makes loadPlaylist accept a file of any age; without this extra, onHandleIntent
		// would fall back to its 24-hour default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); /* no age limit */
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return Audioplayer_1597072445_c2d126bdee_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		Audioplayer_1597072445_c2d126bdee_PlaylistManager.currentPlaylist = pl;
	}

	/**
	 * Returns the last status persisted by setStatus, or UNKNOWN if none was saved yet;
	 * Enum.valueOf throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(Audioplayer_1597072445_c2d126bdee_PlaylistManager.PACKAGE_PREFIX, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audioplayer_1597072445_c2d126bdee_PlaylistManager() {
		super("Audioplayer_1597072445_c2d126bdee_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks an in-flight load cancelled when the service is destroyed, but leaves the loader
		// alone while a save is running so the write is not interrupted.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (builder != null
				&& (builder.isStarted() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Acted on here because onHandleIntent would only see this intent after the queued
			// work ahead of it had finished; stopSelf then leads to onDestroy.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent ignores it when it
		// arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default is 86,400,000 ms and applies only when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L); /* default is 24 hours */
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel that arrives during the load turns even a successfully read
					// playlist into a CANCELLED_LOADING error broadcast.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (builder == null || !builder.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent message = new Intent();
								message.setAction(BROADCAST_PLAYLIST_LOADED);
								message.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before sending, so receivers that call
								// getCurrentPlaylist see the new playlist.
								Audioplayer_1597072445_c2d126bdee_PlaylistManager.currentPlaylist = playlist;
								message.putExtra(EXTRA_FILENAME, filename);
								message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(message);
							}
						} else {
							Intent message = new Intent();
							message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist left behind, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
							// loaded.
							message.putExtra(EXTRA_STATUS, status.name());
							message.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(message);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audioplayer_1597072445_c2d126bdee_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each of the four ids must name a string-array resource, because each is
					// passed to getStringArray below.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME); /* only needed if SAVE_AFTER_EXPANDING == true */
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING after the EXPANDED broadcast.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (builder != null) {
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descResourceId);
								final String[] trackTypes = resources.getStringArray(typesResourceId);
								builder.description = playlist.description;
								builder.artworkUri = playlist.artworkUri;
								builder.author = playlist.author;
								builder.genre = playlist.genre;
								// Each track is built from the four parallel arrays, while the
								// playlist-level fields are copied from the current playlist.
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							} else
								expandedPlaylist = null;
						} else
							expandedPlaylist = null;
					} else
						expandedPlaylist = null;
					// Cancellation is checked first, so a cancel during building reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The player receives the expanded playlist before currentPlaylist is
						// replaced.
						Audioplayer_1597072445_c2d126bdee.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent message = new Intent();
							message.setAction(BROADCAST_PLAYLIST_EXPANDED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1597072445_c2d126bdee_PlaylistManager.currentPlaylist = expandedPlaylist;
							message.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(message);
						}
						// Saving runs after the EXPANDED broadcast, so receivers get that
						// broadcast before SAVED or ERROR.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the current static playlist; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audioplayer_1597072445_c2d126bdee_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/* cancellation is handled in onStartCommand */
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before reading, so age is measured from the start of the
				// request. For example, with the 86,400,000 ms limit and a file created 90,000,000
				// ms earlier, the status becomes STALE and null is returned. A negative age is
				// also STALE unless the limit is zero or below.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancellation or a reported error, null is returned and the status remains
				// LOADING.
				if (!loader.isCancelled() && !loader.hasError()) { /* no need to continue if CANCELLED OR ERROR */
					long age = now - loader.creationTime;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The player is notified here, before onHandleIntent stores the playlist
						// in currentPlaylist.
						Audioplayer_1597072445_c2d126bdee.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Only the successful path returns early; a null playlist, a null or empty filename, or an
		// IOException all fall through to ERROR_SAVING and an error broadcast.
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader so cancel requests and onDestroy act on this writer; onDestroy skips
			// marking it while the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory field and the persisted copy in step, so readStatus in other components
	 * sees each transition.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PACKAGE_PREFIX, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before setStatus
				// returns and before any broadcast that follows it.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent message = new Intent();
		message.setAction(BROADCAST_PLAYLIST_SAVED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(message);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent message = new Intent();
		message.setAction(BROADCAST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// Includes the current status name, so receivers can tell a cancellation from a failure.
		message.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			message.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(message);
	}
}
