/*
 * An IntentService that loads a playlist from a file, expands the loaded playlist with tracks
 * taken from string-array resources, and saves a playlist back to a file, handling one queued
 * intent at a time on its worker thread. Each step records a PlaylistStatus both in a field and in
 * a private SharedPreferences entry, so other components can poll it through the static test
 * methods, and results are announced with local broadcasts. The playlist produced by a successful
 * load or expand is kept in a static field, which a later save or expand reads, so a load must
 * come first. Cancel intents are also acted on immediately in onStartCommand, on the main thread,
 * while work is still running.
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

public class Audioplayer_1597069614_83429e07e7_PlaylistManager extends IntentService 
{
	/**
	 * Static, so it outlives this service instance and is shared with callers in the same process;
	 * it stays null until a load or expand succeeds or setLoadedPlaylist is called.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Actions and broadcasts all begin with the string returned by getActionPrefix.
	 */
	public static final String
		ACTION_LOAD = "com.zaltetia.collectionanimewallpaper2020.Audioplayer_1597069614_83429e07e7.PlaylistManager.action.LOAD",
		ACTION_EXPAND = "com.zaltetia.collectionanimewallpaper2020.Audioplayer_1597069614_83429e07e7.PlaylistManager.action.EXPAND",
		ACTION_SAVE = "com.zaltetia.collectionanimewallpaper2020.Audioplayer_1597069614_83429e07e7.PlaylistManager.action.SAVE",
		ACTION_CANCEL = "com.zaltetia.collectionanimewallpaper2020.Audioplayer_1597069614_83429e07e7.PlaylistManager.action.CANCEL",
		
		BROADCAST_PLAYLIST_LOADED = "com.zaltetia.collectionanimewallpaper2020.Audioplayer_1597069614_83429e07e7.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = "com.zaltetia.collectionanimewallpaper2020.Audioplayer_1597069614_83429e07e7.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = "com.zaltetia.collectionanimewallpaper2020.Audioplayer_1597069614_83429e07e7.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_NOT_LOADED = "com.zaltetia.collectionanimewallpaper2020.Audioplayer_1597069614_83429e07e7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_ERROR = "com.zaltetia.collectionanimewallpaper2020.Audioplayer_1597069614_83429e07e7.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extras use a shorter prefix without the player segment, so getActionPrefix does not match
	 * them.
	 */
	public static final String
		EXTRA_FILES_RES_ID = "com.zaltetia.collectionanimewallpaper2020.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.zaltetia.collectionanimewallpaper2020.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.zaltetia.collectionanimewallpaper2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.zaltetia.collectionanimewallpaper2020.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_FILENAME = "com.zaltetia.collectionanimewallpaper2020.PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID = "com.zaltetia.collectionanimewallpaper2020.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_STATUS = "com.zaltetia.collectionanimewallpaper2020.PlaylistManager.extra.STATUS",
		EXTRA_SAVE_AFTER_EXPANDING = "com.zaltetia.collectionanimewallpaper2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_MAX_AGE_MILLISECS = "com.zaltetia.collectionanimewallpaper2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work; each load, save or expand replaces the previous
	 * object.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFile fileLoader;
	
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send
	 * this value, so it must be set before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Only ever set to true, so once a cancel arrives, any load or expand handled later by the
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1597069614_83429e07e7_PlaylistManager()
	{
		super(Audioplayer_1597069614_83429e07e7_PlaylistManager.class.getSimpleName());
	}
	
	// {{ Static helper methods

	static Intent loadIntent(Context context, String filename)
	{
		// A max age of 0 makes loadPlaylist skip the age check, so a file loaded through this
		// intent is never reported as stale.
		Intent loadIntent = new Intent(Audioplayer_1597069614_83429e07e7_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1597069614_83429e07e7_PlaylistManager.class);
		loadIntent.putExtra(Audioplayer_1597069614_83429e07e7_PlaylistManager.EXTRA_FILENAME, filename);
		loadIntent.putExtra(Audioplayer_1597069614_83429e07e7_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}

	
	/**
	 * Reads the entry written by putStatus and falls back to UNKNOWN when there is none; valueOf
	 * throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences("com.zaltetia.collectionanimewallpaper2020.Audioplayer_1597069614_83429e07e7.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	// }} Static helper methods

	// {{ Static accessor methods
	
	/**
	 * get the action prefix used in intents created by the service
	 */
	public static String getActionPrefix()
	{
		return "com.zaltetia.collectionanimewallpaper2020.Audioplayer_1597069614_83429e07e7.PlaylistManager.";
	}
	
	/**
	 * get the playlist which was last loaded or expanded
	 */
	static Playlist getLoadedPlaylist()
	{
		// Null until a load or expand has succeeded in this process.
		return Audioplayer_1597069614_83429e07e7_PlaylistManager.loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	// }} Static accessor methods 
	
	// {{ Static test methods
	
	/**
	 * test if the status of the service is 'expanding'
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// These checks read the persisted status rather than the instance field, so they work from
		// components that hold no reference to the service.
		PlaylistStatus status = Audioplayer_1597069614_83429e07e7_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * test if the status of the service is 'loading' or 'expanding'
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audioplayer_1597069614_83429e07e7_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * test if the status of the service is 'saving' or 'expanding'
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audioplayer_1597069614_83429e07e7_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// }} Static test methods

	// {{ Writeable properties
	
	/**
	 * update the status of the service and write it to a sharedPreferences setting to make it available to the caller
	 */
	private void setStatus(PlaylistStatus value)
	{
		// The field is set first, and putStatus commits synchronously, so the status is visible to
		// readers before any broadcast that follows.
		status = value;
		putStatus("STATUS", value);
	}
	
	// }} Writeable properties

	// {{ Lifecycle methods
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must run before onHandleIntent, which sends every broadcast through this in-process
		// manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While a save is under way the file loader is left alone, so an interrupted save is not
		// marked cancelled; loads are.
		if (status != PlaylistStatus.SAVING)
		{
			if (fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving()))
				fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here because IntentService runs queued intents one after another, so a
		// cancel waiting in the queue would only be seen after the current work had finished.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (fileLoader != null)
					fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				// Stopping the service makes onDestroy run its own cancellation checks as well.
				stopSelf();
			}
		}
		
		// Every intent, including cancel, is still passed on and queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// }} Lifecycle methods
	
	// {{ Background IntentService methods
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			Playlist playlist = null;
			
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
								
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (86400000 ms) applies only when the extra is absent;
				// loadIntent always supplies 0.
				long maxAge = intent.getLongExtra(Audioplayer_1597069614_83429e07e7_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename reports ERROR_LOADING; a null filename is left out of
				// the error broadcast.
				if (filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked after the load returns and takes priority, so a
					// playlist that did load is neither stored nor announced.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						Intent notificationIntent = new Intent();
						notificationIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notificationIntent.putExtra(EXTRA_STATUS, this.status.name());
						notificationIntent.putExtra(EXTRA_FILENAME, filename);
							
						broadcastManager.sendBroadcast(notificationIntent);
					}
					else if (playlist != null)
					{
						Intent notificationIntent = new Intent();
						notificationIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
						// Stored before the broadcast, so receivers that call getLoadedPlaylist
						// get the new playlist.
						Audioplayer_1597069614_83429e07e7_PlaylistManager.setLoadedPlaylist(playlist);
						notificationIntent.putExtra(EXTRA_FILENAME, filename);
						notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
						broadcastManager.sendBroadcast(notificationIntent);					
					}
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has been loaded yet, savePlaylist receives null and reports
				// ERROR_SAVING.
				Playlist loaded = Audioplayer_1597069614_83429e07e7_PlaylistManager.getLoadedPlaylist();
				savePlaylist(loaded, filename);
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loaded = Audioplayer_1597069614_83429e07e7_PlaylistManager.getLoadedPlaylist();
				if (loaded != null)
				{
					// All four resource ids must be supplied; the default of 0 is not a valid
					// resource, and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename passes the empty-string test: with the extra set to true,
					// savePlaylist then receives null and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Catches a cancel that arrived before this intent was handled, before any
					// building starts.
					if (cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, loaded.id);
						return;
					}
					else if (loaded != null)
					{
						Resources r = this.getResources();
						if (r != null)
						{
							// The expanded playlist keeps the original id and title, and description,
							// artwork URI, author and genre are copied below.
							expander = new Playlist.PlaylistBuilder(loaded.id, loaded.title);
							if (expander != null)
							{
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.description = loaded.description;
								expander.artworkUri = loaded.artworkUri;
								expander.author = loaded.author;
								expander.genre = loaded.genre;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel sent to the builder while it was running reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, loaded.id);
					}
					else if (playlist != null)
					{
						// If a save follows, the status moves on to SAVING and then to SAVED or
						// ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);
						
						// The player receives the expanded playlist; the static reference is
						// switched to it below.
						Audioplayer_1597072445_c2d126bdee.onPlaylistExpanded(playlist);
						
						if (playlist != null)
						{
							Intent notificationIntent = new Intent();
							notificationIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
							Audioplayer_1597069614_83429e07e7_PlaylistManager.setLoadedPlaylist(playlist);
							notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
							broadcastManager.sendBroadcast(notificationIntent);					
						}
						
						// Saves the expanded playlist passed in directly, not the static
						// reference.
						if (saveAfterExpanding)
						{
							this.savePlaylist(playlist, filename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, loaded.id);
					}
				}
				else
				{
					// With no loaded playlist there is nothing to expand, so the error broadcast
					// carries neither filename nor id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				// do nothing this intent is a signal to any worker threads that they should stop what they're doing
			}
		}
	}
	// }} Background IntentService methods

	// {{ Service implementation methods
	
	/**
	 * load a playlist from file; a file older than maxAge (if maxAge is positive) is reported as stale
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		
		// A new loader for each call, so a cancel from the main thread reaches the file currently
		// being read.
		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader != null)
		{
			try 
			{
				// Captured before loading, so the time spent reading the file is not counted in
				// the age.
				long now = System.currentTimeMillis();
				
				fileLoader.load(this, filename);
				
				// On cancellation or a loader error no status is set here, and the result stays
				// null.
				if (!fileLoader.isCancelled() && !fileLoader.hasError())
				{
					// Example: maxAge 86400000 and a file created two hours ago gives age 7200000,
					// which is within the limit, so the result is FRESH. A creation time later
					// than now gives a negative age, which counts as STALE.
					long age = now - fileLoader.creationTime;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						result = fileLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The player is notified on the worker thread, before onHandleIntent sends
						// the loaded broadcast.
						Audioplayer_1597072445_c2d126bdee.onPlaylistLoaded(result);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			} 
			catch (FileNotFoundException ex)
			{
				// Caught ahead of IOException because it is a subclass and needs its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;		
	}

	/**
	 * save a playlist to file
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Set both for invalid arguments and for a failed write; either way the result is an
		// ERROR_SAVING broadcast.
		boolean errorFound = false;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Also used after an expand, replacing EXPANDED with SAVING so that
			// isSavingOrExpanding still reports true.
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the shared field so onDestroy can see that a save is in progress.
			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader != null)
			{
				try 
				{
					fileLoader.save(this, filename);
					
					// Reached only when save returned without throwing.
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} 
				catch (IOException ex)
				{
					ex.printStackTrace();
					errorFound = true;
				}
			}
		}
		else
		{
			errorFound = true;
		}
		
		if (errorFound)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * write the status to a preference item
	 * 
	 * @param key
	 * @param status
	 */
	private void putStatus(String key, PlaylistStatus status)
	{
		// The file name must match the one readStatus opens, or callers will read only UNKNOWN.
		SharedPreferences preferences = this.getSharedPreferences("com.zaltetia.collectionanimewallpaper2020.Audioplayer_1597069614_83429e07e7.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor preferenceEditor = preferences.edit();
			if (preferenceEditor != null)
			{
				preferenceEditor.putString(key, status.name());
	            // commit writes synchronously, which blocks only this worker thread and guarantees
	            // the value is stored before the next step.
	            preferenceEditor.commit();
			}
		}
	}
	
	/**
	 * broadcast notification that a playlist was saved
	 */
	private void broadcastSaved(String filename)
	{
		// Unlike the error broadcast, no status extra is sent; the filename is the only payload.
		Intent notificationIntent = new Intent();
        notificationIntent.setAction(Audioplayer_1597069614_83429e07e7_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra(Audioplayer_1597069614_83429e07e7_PlaylistManager.EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(notificationIntent);
	}
	
	/**
	 * broadcast error status information
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent notificationIntent = new Intent();
		notificationIntent.setAction(BROADCAST_ERROR);
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers set the status before calling this; a
		// null filename or id is left out rather than put as an empty extra.
		notificationIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			notificationIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			
		broadcastManager.sendBroadcast(notificationIntent);
	}
	
	// }} Service implementation methods
	
}
