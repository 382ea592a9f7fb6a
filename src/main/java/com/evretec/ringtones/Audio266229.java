/*
 * Shows a list of bundled or remote audio tracks, plays them through a bound playback service, and
 * lets the user set a track as ringtone, notification or alarm sound, share it, view its track
 * info or manage its cached download. The playlist is either built here from resource arrays or,
 * when the track arrays are expandable, loaded or expanded by the playlist manager service, whose
 * local broadcasts replace m_playlist and pass it to the playback service through
 * transferServicePlaylist. Playback commands are start-service intents built from the bound
 * service's action strings, and the service's broadcasts redraw the list. A ringtone request needs
 * the write-settings grant first and then storage permission, and m_pendingRingtoneType and
 * m_pendingTrackIndex carry it across those asynchronous results. onStart binds the service and
 * registers the receivers, and onStop undoes both and saves an expandable playlist.
 */
package com.evretec.ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the transport buttons and as the list adapter's item-click
 * and context-menu listener, so taps and long-presses on rows all arrive in this class.
 */
public class Audio266229 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
		{
		@Override
		protected String getActivityTypeForAnalytics()
			{
			return "Soundboard";
			}

		/**
		 * Lower-cases the constant type name and appends a suffix, giving "soundboard_event"; the
		 * call sites below invoke it together with getActivityTitleForAnalytics without storing
		 * either result.
		 */
		private static String getAnalyticsEventName()
			{
			return "Soundboard".toLowerCase() + "_event";
			}

		/**
		 * Builds the share text for one item and always passes it through the listening_to format
		 * resource, so even a null item yields that resource formatted with an empty string. Only
		 * the item's title, artist, album, year, uri and remote flag are read.
		 */
		private String buildNowPlayingText(final AudioItem item)
			{
			String nowPlayingText = "";

			if (item != null)
				{
				final String itemTitle = item.title;

				if (itemTitle != null && itemTitle.length() > 0)
					{
					final String artist = item.artist;
					final String album = item.album;
					final String year = item.year;
					boolean hasArtist = (artist != null && artist.length() > 0);
					boolean hasAlbum = (album != null && album.length() > 0);
					boolean hasYear = (year != null && year.length() > 0);

					String titleAndArtistAndAlbumAndYear;

					// The bracket lists only the non-empty fields, comma-separated, in artist,
					// album, year order. Example: title "T", artist "A", no album, year "1999"
					// gives "T (A, 1999)"; title "T" with only album "B" gives "T (B)"; a title
					// with none of the three stays "T".
					if (hasArtist || hasAlbum || hasYear)
						{
						titleAndArtistAndAlbumAndYear = itemTitle + " (";

						if (hasArtist)
							{
							titleAndArtistAndAlbumAndYear += artist;

							if (hasAlbum)
								{
								titleAndArtistAndAlbumAndYear += ", " + album;

								if (hasYear)
									titleAndArtistAndAlbumAndYear += ", " + year;
								}
							else if (hasYear)
								titleAndArtistAndAlbumAndYear += ", " + year;
							}
						else if (hasAlbum)
							{
							titleAndArtistAndAlbumAndYear += album;

							if (hasYear)
								titleAndArtistAndAlbumAndYear += ", " + year;
							}
						else if (hasYear)
							titleAndArtistAndAlbumAndYear += year;

						titleAndArtistAndAlbumAndYear += ")";
						}
					else
						titleAndArtistAndAlbumAndYear = itemTitle;

					// Remote items also carry their address: "T (A)" becomes "T (A) " followed by
					// item.uri, so a shared message points at the remote source; local items get
					// the title text alone.
					if (item.isRemote())
						{
						if (titleAndArtistAndAlbumAndYear.length() > 0)
							nowPlayingText = titleAndArtistAndAlbumAndYear += " ";

						nowPlayingText += item.uri;
						}
					else
						nowPlayingText += titleAndArtistAndAlbumAndYear;
					}
				else
					{
					// An item with a null or empty title falls back to its uri alone, and to the
					// empty string when the uri is also missing.
					final String url = item.uri;

					if (url != null && url.length() > 0)
						{
						nowPlayingText = item.uri;
						}
					}
				}

			return getString(R.string.listening_to, nowPlayingText);
			}

		@Override
		public final void onItemClick(int itemIndex)
			{
			// A negative index, such as -1 for a row with no adapter position, is ignored; any
			// other index starts playback of that row at once through playTrack.
			if (itemIndex < 0)
				return;

			playTrack(itemIndex);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			}

		/**
		 * Builds the long-press menu for one row: the group id selects the action (1 ringtone, 2
		 * notification, 3 alarm, 4 share) and the item id carries the row position, which
		 * onContextItemSelected decodes. Positions the playlist rejects get no entries at all.
		 */
		@Override
		public final void onCreateItemContextMenu(ContextMenu menu, int position)
			{
			if (m_playlist != null && m_playlist.isValidIndex(position))
				{
				final AudioItem item = m_playlist.getItem(position);

				if (item != null)
					menu.setHeaderTitle(item.title);
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);

				final int groupId = position;

				// The ringtone entry needs a phone radio as reported by hasTelephony, the same
				// rule that setRingtoneFromItem applies; the notification and alarm entries depend
				// only on their option flags.
				if (m_showRingtoneOption && hasTelephony())
					menu.add(1, groupId, 0, R.string.audio_context_menu_ringtone);

				if (m_showNotificationOption)
					menu.add(2, groupId, 0, R.string.audio_context_menu_notification_sound);

				if (m_showAlarmOption)
					menu.add(3, groupId, 0, R.string.audio_context_menu_alarm_sound);

				if (m_showShareOption)
					menu.add(4, groupId, 0, R.string.audio_context_menu_share);
				}
			}

		@Override
		protected String getActivityTitleForAnalytics()
			{
			return getString(R.string.Audio266229_activity_title);
			}

		@Override
		protected boolean getHandleCustomWindowColor()
			{
			return false;
			}

		@Override
		public String[] getParentClassNamesArray()
			{
			return getResources().getStringArray(R.array.activity_000_classes);
			}

		@Override
		protected boolean isDetailActivity()
			{
			return false;
			}

		@Override
		protected boolean isParentReachable()
			{
			// Delegates to the static ParentChecker shared by every instance of this class,
			// passing the string "material".
			return parentChecker.isReachable(this, "material");
			}

		@Override
		protected boolean isToolbarEnabled()
			{
			return true;
			}

		/**
		 * Resumes a ringtone request when the system write-settings screen returns.
		 * requestWriteSettingsPermission stored the type and index before opening it; with the
		 * grant now present the request continues through requestSetRingtone, which handles
		 * storage permission next, and without it the stored request is dropped. Other request
		 * codes go straight to the base class.
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
			{
			if (requestCode == REQUEST_WRITE_SETTINGS)
				{
				if (canWriteSettings())
					{
					if (m_pendingRingtoneType != -1 && m_pendingTrackIndex != -1)
						requestSetRingtone(m_pendingRingtoneType, m_pendingTrackIndex);
					}
				else
					{
					m_pendingRingtoneType = -1;
					m_pendingTrackIndex = -1;
					}
				}

			super.onActivityResult(requestCode, resultCode, data);
			}

		@Override
		public void onBackPressed()
			{
			super.onBackPressed();
			}

		/**
		 * Routes the transport buttons by view id. Play, pause and stop need a bound service and
		 * otherwise do nothing, while prev and next fall back to moving the local cursor.
		 */
		@Override
		public void onClick(View v)
			{
			if (v == null)
				return;

			final int id = v.getId();

			if (id == R.id.play)
				{
				if (audioService != null)
					{
					// The service is given this playlist before the play intent so that
					// TRACK_INDEX refers to this list; with no playlist the index sent is 0.
					audioService.setPlaylist(m_playlist);
					audioService.playerType = 1;

					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", m_playlist != null ? m_playlist.getCurrentIndex() : 0);
					intent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					}
				}
			else if (id == R.id.pause)
				{
				if (audioService != null)
					{
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					}
				}
			else if (id == R.id.stop)
				{
				if (audioService != null)
					{
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				}
			else if (id == R.id.prev)
				{
				// Prev and next become service commands only when the service holds this playlist;
				// otherwise the playlist cursor moves without starting playback and the list
				// redraws to mark the new current row, or a toast reports that there is no
				// playlist.
				if (isPlaylistPlaying())
					{
					final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
					}
				else
					{
					if (m_playlist != null)
						{
						m_playlist.previous();

						final RecyclerView.Adapter adapter = m_recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
						}
					else
						{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				}
			else if (id == R.id.next)
				{
				if (isPlaylistPlaying())
					{
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					}
				else
					{
					if (m_playlist != null)
						{
						m_playlist.next(Playlist.AdvanceReason.MANUAL);

						final RecyclerView.Adapter adapter = m_recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
						}
					else
						{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				}
			else if (id == R.id.indicator_shuffle)
				{
				// Shuffle is a two-way toggle between SEQUENTIAL and SHUFFLE, announced by a short
				// toast.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			else if (id == R.id.indicator_repeat)
				{
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				String message;

				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each
				// new mode; setRepeatMode also persists it so that getRepeatMode returns it next
				// time.
				switch (repeatMode)
					{
					case OFF:
						message = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
						break;
					case ONE_TRACK:
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
						break;
					case ALL_TRACKS:
						message = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, message);
						break;
					default:
						break;
					}
				}
			}

		/**
		 * Decodes a context-menu choice: the group id names the action and the item id is the
		 * playlist position. An item id of -1, and any group without a case here, go to the base
		 * class; every handled group returns true even when its preconditions fail and nothing
		 * happens.
		 */
		@Override
		public boolean onContextItemSelected(MenuItem item)
			{
			final int itemId = item.getItemId();

			if (itemId != -1)
				{
				final int groupId = item.getGroupId();

				switch (groupId)
					{
					// Groups 1 to 3 each check their option flag, then either set the sound now
					// when system settings are writable or first ask for that grant. The group
					// number is also the ringtone type code that requestSetRingtone later uses as
					// its storage-permission request code.
					case 1:
						if (m_showRingtoneOption)
							{
							if (canWriteSettings())
								requestSetRingtone(1, itemId);
							else
								requestWriteSettingsPermission(1, itemId);
							}

						break;

					case 2:
						if (m_showNotificationOption)
							{
							if (canWriteSettings())
								requestSetRingtone(2, itemId);
							else
								requestWriteSettingsPermission(2, itemId);
							}

						break;

					case 3:
						if (m_showAlarmOption)
							{
							if (canWriteSettings())
								requestSetRingtone(3, itemId);
							else
								requestWriteSettingsPermission(3, itemId);
							}

						break;

					case 4:
						if (m_showShareOption)
							{
							// Share builds its text from the chosen row, not from what is playing;
							// sendIntent stays null on every failure path, so nothing is started
							// after the toast.
							Intent sendIntent = null;

							if (m_playlist != null)
								{
								final AudioItem shareItem = m_playlist.getItem(itemId);

								if (shareItem != null)
									{
									String text = buildNowPlayingText(shareItem);

									// An empty result falls back to the listening_to text
									// formatted with the app name for the current theme colour.
									if (text.length() == 0)
										text = getString(R.string.listening_to, ThemeHelper.getAppName(this, m_themeColor));

									sendIntent = new Intent(Intent.ACTION_SEND);
									sendIntent.setType("text/plain");
									sendIntent.putExtra(Intent.EXTRA_TEXT, text);
									}
								else
									{
									final int messageResId = R.string.error_could_not_get_selected_item;
									Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
									}
								}
							else
								{
								final int messageResId = R.string.error_no_playlist;
								Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
								}

							if (sendIntent != null)
								startActivity(sendIntent);
							}

						break;

					case 6:
						{
						// Track info
						if (m_playlist != null)
							{
							final AudioItem infoItem = m_playlist.getItem(itemId);

							if (infoItem != null)
								{
								// The fetch does not start here: the item is parked in
								// m_pendingItem, and onPrepareDialog for the progress dialog reads
								// it and launches the matching task.
								m_pendingItem = infoItem;
								showDialog(DIALOG_PROGRESS);
								}
							}

						break;
						}

					case 11:
						// Download the track, then play it
						if (m_playlist != null)
							{
							final AudioItem trackAt = m_playlist.getItem(itemId);

							if (trackAt != null && trackAt.isDownloadable() && !trackAt.type.isLiveStream())
								{
								// Two separate codes from RequestCodes.next keep the play
								// PendingIntent and the load PendingIntent distinct. The play
								// intent names this playlist, the manager's action prefix, the
								// optional title and a pending intent that loads
								// PLAYLIST_FILENAME, so whatever fires it after the download
								// carries all of these.
								final int requestCode = RequestCodes.next();

								final Playlist playlist = m_playlist;
								final String title = trackAt.title;

								final Intent playIntent = new Intent("com.evretec.ringtones.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);

								if (playlist != null)
									playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_ID", playlist.id);

								playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio266229_PlaylistManager.getActionPrefix());

								if (title != null && !title.isEmpty())
									playIntent.putExtra("com.evretec.ringtones.extra.TITLE", title);

								final Intent plmIntent = Audio266229_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
								final PendingIntent plmAction = PendingIntent.getService(this, RequestCodes.next(), plmIntent, 0);
								playIntent.putExtra("com.evretec.ringtones.extra.PLAYLIST_LOAD_INTENT", plmAction);

								final PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);

								if (intent != null)
									{
									// With the cache service bound, the download is requested
									// directly as hidden and cancelable, carrying the pending play
									// intent. When it is not bound, the same request goes to the
									// cache service as a start intent with AUTOPLAY true and that
									// intent attached.
									if (m_audioCacheService != null)
										{
										final boolean visibleToUser = false;
										final boolean cancelable = true;

										m_audioCacheService.download(trackAt.uri, visibleToUser, cancelable, intent);
										}
									else
										{
										final Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", trackAt.uri);
										downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY_INTENT", intent);
										startService(downloadIntent);
										}

									getAnalyticsEventName();
									getActivityTitleForAnalytics();
									}
								else
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}

						break;

					case 12:
						{
						// Download the track
						if (m_playlist != null)
							{
							final AudioItem trackAt = m_playlist.getItem(itemId);

							// A plain download with no playback afterwards. Live streams and items
							// that are not downloadable are skipped, and the unbound path sends
							// AUTOPLAY false.
							if (trackAt != null && trackAt.isDownloadable() && !trackAt.type.isLiveStream())
								{
								if (m_audioCacheService != null)
									m_audioCacheService.downloadFile(trackAt.uri);
								else
									{
									final Intent downloadIntent = new Intent("com.evretec.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", trackAt.uri);
									downloadIntent.putExtra("com.evretec.ringtones.extra.AUTOPLAY", false);
									startService(downloadIntent);
									}
								}
							}

						break;
						}
					case 13:
						{
						// Pause the download
						if (m_playlist != null && m_audioCacheService != null)
							{
							// Pausing a download needs a bound cache service; without one the
							// choice is accepted but nothing is sent.
							final AudioItem trackAt = m_playlist.getItem(itemId);

							if (trackAt != null)
								m_audioCacheService.cancelDownload(trackAt.uri);
							}

						break;
						}
					case 14:
					case 15:
						// Groups 14 and 15 share one path: both play the chosen row exactly as a
						// tap would.
						playTrack(itemId);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;

					case 16:
						{
						// Pause the track if it is the current one
						if (audioService != null && m_playlist != null && m_playlist.isSameAs(audioService.getPlaylist()) && m_playlist.isCurrent(itemId))
							{
							// Takes effect only when the service holds this same playlist and the
							// chosen row is its current track; autoplay is turned off on the
							// service before the pause command is sent.
							audioService.playerType = 1;
							audioService.setAutoPlay(false);

							final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							}

						break;
						}
					case 17:
						{
						// Stop the track if it is the current one
						if (audioService != null && m_playlist != null && m_playlist.isSameAs(audioService.getPlaylist()) && m_playlist.isCurrent(itemId))
							{
							audioService.playerType = 1;
							audioService.setAutoPlay(false);

							final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							}

						break;
						}
					case 18:
						{
						// Remove the cached file
						boolean adapterChanged = false;

						// For the current track of the playing list, playback is reset before the
						// cached copy is unpinned, and the list redraws even with no cache service
						// bound. For any other row, the unpin and redraw need a bound cache
						// service. Nothing happens without a bound audio service or a playlist.
						if (audioService != null && m_playlist != null)
							{
							if (m_playlist.isSameAs(audioService.getPlaylist()) && m_playlist.isCurrent(itemId))
								{
								audioService.playerType = 1;
								audioService.setAutoPlay(false);
								audioService.reset();

								if (m_audioCacheService != null)
									m_audioCacheService.setItemPinned(m_playlist.getUri(itemId), false);

								adapterChanged = true;
								}
							else if (m_audioCacheService != null)
								{
								m_audioCacheService.setItemPinned(m_playlist.getUri(itemId), false);
								adapterChanged = true;
								}

							if (adapterChanged)
								{
								final RecyclerView.Adapter adapter = m_recyclerView.getAdapter();

								if (adapter != null)
									adapter.notifyDataSetChanged();
								}
							}

						break;
						}
					case 19:
						// Delete the cached file
						if (m_playlist != null)
							{
							final AudioItem trackAt = m_playlist.getItem(itemId);

							if (trackAt != null)
								{
								// Deletion goes to the bound cache service directly, or otherwise
								// as a DELETE start intent carrying the item's uri.
								if (m_audioCacheService != null)
									m_audioCacheService.deleteCachedFile(trackAt.uri);
								else
									{
									final Intent deleteIntent = new Intent("com.evretec.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.evretec.ringtones.extra.FROM_URI", trackAt.uri);
									startService(deleteIntent);
									}
								}
							}

						break;

					default:
						return super.onContextItemSelected(item);
					}
				}
			else
				{
				return super.onContextItemSelected(item);
				}

			return true;
			}

		/**
		 * Restores dialog and refresh state from the bundle and reads an autoplay index only on a
		 * fresh launch. It then gets the playlist in one of three ways: it asks the manager to
		 * load a saved copy when the track arrays are expandable, builds the list here from
		 * resource arrays when they are not, or, while the manager is already loading or
		 * expanding, only sets flags and shows refresh progress. View and theme setup come first
		 * because setTrackTitle and refreshPlaylistView rely on them.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState)
			{
			super.onCreate(savedInstanceState);

			m_localBroadcastManager = LocalBroadcastManager.getInstance(this);

			setToolbarTitle(R.string.Audio266229_activity_title);

			m_recyclerView = findViewById(R.id.recycler);
			m_recyclerView.setHasFixedSize(true);

			m_layoutManager = new LinearLayoutManager(this);
			m_recyclerView.setLayoutManager(m_layoutManager);

			// -1 marks the theme colour as not yet resolved, so it is looked up only once per
			// instance.
			if (m_themeColor == -1)
				m_themeColor = ThemeHelper.getThemeColor(this);

			final boolean gettingTrackInfo;

			if (savedInstanceState != null)
				{
				m_showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
				m_lastBad7Html = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
				m_pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
				// A fetch counts as in progress when the info dialog was open or an item was still
				// waiting for its info when the state was saved.
				gettingTrackInfo = m_showingTrackInfo || (m_pendingItem != null);

				m_trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
				m_trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
				m_trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
				m_trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
				m_trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
				m_trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
				m_trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

				m_statusText = savedInstanceState.getString(STATE_TRACK_TITLE_TEXT);

				// The saved status text is shown again; setTrackTitle also stores it back into
				// m_statusText.
				if (m_statusText != null)
					setTrackTitle(m_statusText);

				m_refreshProgressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_PENDING);
				m_needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
				m_playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
				}
			else
				{
				gettingTrackInfo = false;
				}

			final Intent startIntent = getIntent();

			// The autoplay index is taken only on a fresh start, so a recreated activity keeps -1
			// and does not replay it. The notification flag is read but not kept.
			if (startIntent != null && savedInstanceState == null)
				{
				m_autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
				startIntent.getBooleanExtra("fromNotification", false);
				}

			m_autoPlayPending = false;

			if (!Audio266229_PlaylistManager.isLoadingOrExpanding(this))
				{
				final int trackTypes = R.array.Audio266229_track_types;
				final int trackFiles = R.array.Audio266229_track_files;
				m_playlistIsExpandable = Playlist.isExpandable(this, trackTypes, trackFiles);

				if (m_playlistIsExpandable)
					{
					m_needRefreshAction = true;
					final boolean reset;

					// reset is true whenever the track-info dialog was open or fetching. It
					// changes the load's maximum age from PLAYLIST_SAVED_MAX_AGE_MILLISECS
					// (86,400,000 ms, one day) to 0.
					if (!m_showingTrackInfo && !gettingTrackInfo)
						reset = false;
					else
						reset = true;

					loadPlaylist(reset ? 0L : PLAYLIST_SAVED_MAX_AGE_MILLISECS);
					}
				else
					{
					// Non-expandable tracks are built right here from the four resource arrays,
					// with shuffle and repeat taken from saved preferences, and shown at once
					// without going through the manager.
					final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
					expander.path = "Audio266229/playlist_29";

					final Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio266229_track_files, R.array.Audio266229_track_titles, R.array.Audio266229_track_descriptions, R.array.Audio266229_track_types);
					tracksExpander.source = Playlist.PlaylistSource.MANUAL;
					tracksExpander.shuffleMode = getShuffleMode();
					tracksExpander.repeatMode = getRepeatMode();
					tracksExpander.className = getClass().getName();
					m_playlist = tracksExpander.build();

					refreshPlaylistView();
					}
				}
			else
				{
				// While the manager is busy, the flags are recomputed only on a fresh launch;
				// after recreation they came from the bundle. If the manager is expanding, refresh
				// progress shows until PLAYLIST_EXPANDED or an expansion error arrives.
				if (savedInstanceState == null)
					{
					final int trackTypes = R.array.Audio266229_track_types;
					final int trackFiles = R.array.Audio266229_track_files;
					m_needRefreshAction = m_playlistIsExpandable = Playlist.isExpandable(this, trackTypes, trackFiles);
					}

				if (Audio266229_PlaylistManager.isExpanding(this))
					beginRefresh();
				}

			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			final LinearLayout adContentLayout = findViewById(R.id.contentAdLayout);
			AdManager.loadContentAd(this, adContentLayout);

			// The rotation at creation is kept so that onPause can tell a rotation apart from the
			// user leaving.
			final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			final Display display = wm.getDefaultDisplay();
			if (display != null)
				m_displayRotation = display.getRotation();
			}

		/**
		 * Creates the two managed dialogs. The info dialog's view is inflated here and kept in
		 * m_trackInfoView so that onPrepareDialog can fill it each time it is shown; OK and cancel
		 * both clear m_showingTrackInfo so the dialog is not restored after recreation. Other ids
		 * go to the base class.
		 */
		@Override
		protected Dialog onCreateDialog(int id)
			{
			Dialog dialog = null;

			switch (id)
				{
				case DIALOG_AUDIO_INFO:
					{
					final LayoutInflater inflater = LayoutInflater.from(this);
					m_trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.track_info_dialog_title);
					builder.setView(m_trackInfoView);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
					@Override
					public final void onClick(DialogInterface dlg, int which)
						{
						m_showingTrackInfo = false;
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					@Override
					public final void onCancel(DialogInterface dlg)
						{
						m_showingTrackInfo = false;
						}
					});

					dialog = builder.create();
					break;
					}
				case DIALOG_PROGRESS:
					{
					final ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					final String loadingText = getString(R.string.getting_track_info);
					progressDialog.setMessage(loadingText);
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					@Override
					public final void onCancel(DialogInterface dlg)
						{
						// Cancelling has an effect only while a fetch task exists: it stops the
						// task, forgets the item and removes the dialog, so a later showDialog
						// builds a fresh one.
						if (m_infoTask != null)
							{
							m_infoTask.cancel(true);
							m_infoTask = null;
							m_pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
							}
						}
					});
					break;
					}
				default:
					{
					dialog = super.onCreateDialog(id);
					}
				}

			return dialog;
			}

		@Override
		public boolean onCreateOptionsMenu(Menu menu)
			{
			final MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.soundboard_list_options_menu, menu);

			// The share item is pinned to the toolbar with an icon only when m_showShareAction is
			// set, and is removed otherwise.
			if (m_showShareAction)
				{
				final MenuItem share = menu.findItem(R.id.share);

				if (share != null)
					{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					if (share != null)
						{
						share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						share.setIcon(R.drawable.ic_share_black_24dp);
						}
					}
				}
			else
				{
				menu.removeItem(R.id.share);
				}

			// The refresh item exists only for expandable playlists. If beginRefresh ran before
			// this menu existed, it left m_refreshProgressPending set, and the progress starts now
			// that the item can be found.
			if (m_needRefreshAction)
				{
				m_refreshAction = menu.findItem(R.id.refresh);

				if (m_refreshProgressPending)
					beginRefresh();
				}
			else
				{
				m_refreshAction = null;
				menu.removeItem(R.id.refresh);
				}

			return super.onCreateOptionsMenu(inflater, menu, false);
			}

		@Override
		public void onDelayedAdLoad()
			{
			super.onDelayedAdLoad();

			final LinearLayout adContentLayout = findViewById(R.id.contentAdLayout);
			AdManager.loadContentAd(this, adContentLayout);
			}

		/**
		 * Stops playback when the activity is really going away, but not when it is being
		 * recreated for a configuration change, which onRetainCustomNonConfigurationInstance flags
		 * beforehand. Any info task is cancelled and the service reference is dropped.
		 */
		@Override
		public void onDestroy()
			{
			if (audioService != null && !m_configurationChanging && audioService.isPlaying())
				{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				}

			if (m_infoTask != null)
				{
				m_infoTask.cancel(true);
				m_infoTask = null;
				}

			m_pendingItem = null;
			audioService = null;
			super.onDestroy();
			}

		@Override
		public boolean onOptionsItemSelected(MenuItem item)
			{
			boolean handled = false;

			final int itemId = item.getItemId();

			switch (itemId)
				{
				case R.id.goto_current_track:
					{
					// This item only reports that there is no current track, whatever the playlist
					// state.
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

					handled = true;
					break;
					}
				case R.id.refresh:
					{
					// The scroll position is saved before expanding so that refreshPlaylistView,
					// called when PLAYLIST_EXPANDED arrives, returns the list to the same row.
					saveListScroll();
					expandPlaylist();

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					handled = true;
					break;
					}
				case R.id.repeat_mode_all:
					if (m_playlist != null)
						{
						// The repeat and shuffle menu entries pass a null message, so they change
						// the mode without a toast; with no playlist they are left to the base
						// class.
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
						handled = true;
						}
					break;

				case R.id.repeat_mode_off:
					if (m_playlist != null)
						{
						setRepeatMode(Playlist.RepeatMode.OFF, null);
						handled = true;
						}
					break;

				case R.id.repeat_mode_single:
					if (m_playlist != null)
						{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
						handled = true;
						}
					break;

				case R.id.share:
					{
					String shareText = "";

					// With an active service, the text comes from its now-playing text, skipping
					// the no_track placeholder, plus the uri of a remote current item. Otherwise
					// it is built with buildNowPlayingText from the playlist's current item, if
					// there is one.
					if (audioService != null && audioService.isActive())
						{
						final String title = audioService.getNowPlayingText();

						if (title != null && title.length() > 0)
							{
							if (!title.equals(getString(R.string.no_track)))
								shareText = getString(R.string.listening_to, title);
							}

						final AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null && currentItem.isRemote())
							{
							if (shareText.length() > 0)
								shareText += " ";

							shareText += currentItem.uri;
							}
						}
					else
						{
						if (m_playlist != null)
							{
							final int currentTrackIndex = m_playlist.getCurrentIndex();

							if (currentTrackIndex != -1)
								{
								final AudioItem currentItem = m_playlist.getCurrentItem();
								shareText = buildNowPlayingText(currentItem);
								}
							}
						}

					// Whichever path was taken, an empty result becomes the listening_to text with
					// the app name, so the send intent always carries text.
					if (shareText.length() == 0)
						shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, m_themeColor));

					final Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(sendIntent);

					handled = true;
					break;
					}
				case R.id.shuffle_mode_off:
					if (m_playlist != null)
						{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
						handled = true;
						}
					break;

				case R.id.shuffle_mode_on:
					if (m_playlist != null)
						{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
						handled = true;
						}
					break;

				case R.id.stop:
					{
					if (audioService != null)
						{
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						}

					handled = true;
					break;
					}
				default:
					break;
				}

			// Unhandled ids, including repeat and shuffle choices made with no playlist, fall
			// through to the base class.
			return handled || super.onOptionsItemSelected(item);
			}

		@Override
		public void onPause()
			{
			super.onPause();

			// Stops audio on pause unless the display rotation has changed since onCreate, so a
			// rotation keeps it playing while other pauses stop it. Example: created at ROTATION_0
			// and paused at ROTATION_90 keeps playing; paused still at ROTATION_0 sends stop. A
			// null display also keeps it playing.
			if (audioService != null && audioService.isPlaying())
				{
				boolean stopMedia = false;

				final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				final Display display = wm.getDefaultDisplay();

				if (display != null)
					{
					final int currentRotation = display.getRotation();
					stopMedia = (m_displayRotation == currentRotation);
					}

				if (stopMedia)
					{
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				}

			saveListScroll();

			// Cleared at every pause. In a configuration change the platform calls
			// onRetainCustomNonConfigurationInstance after onPause and before onDestroy, so the
			// flag is set again in time for onDestroy to read it.
			m_configurationChanging = false;
			}

		/**
		 * Fills a dialog just before it appears. The info dialog shows each field's heading,
		 * divider and text only when that field is non-empty. The progress dialog starts the fetch
		 * for m_pendingItem, and that fetch's callback later swaps the progress dialog for the
		 * info dialog.
		 */
		@Override
		protected void onPrepareDialog(int id, Dialog dialog)
			{
			super.onPrepareDialog(id, dialog);

			if (id == DIALOG_AUDIO_INFO)
				{
				if (m_showingTrackInfo && m_trackInfoView != null)
					{
					final TextView titleView = m_trackInfoView.findViewById(R.id.title_text);

					if (titleView != null)
						{
						// An empty or missing title shows the track_has_no_title text instead of
						// hiding the row. The artist, album, year, stream statistics and
						// description sections below follow the same hide-when-empty pattern.
						final String infoTitle = (m_trackInfoTitle != null && m_trackInfoTitle.length() > 0) ? m_trackInfoTitle : getString(R.string.track_has_no_title);
						titleView.setText(infoTitle);
						}

					View artistHeading = m_trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = m_trackInfoView.findViewById(R.id.artist_line);
					final TextView artistView = m_trackInfoView.findViewById(R.id.artist_text);

					if (m_trackInfoArtist != null && m_trackInfoArtist.length() > 0)
						{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);

						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (artistView != null)
							{
							artistView.setText(m_trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);

						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (artistView != null)
							artistView.setVisibility(View.GONE);
						}

					View albumHeading = m_trackInfoView.findViewById(R.id.album_heading);
					View albumLine = m_trackInfoView.findViewById(R.id.album_line);
					final TextView albumView = m_trackInfoView.findViewById(R.id.album_text);

					if (m_trackInfoAlbum != null && m_trackInfoAlbum.length() > 0)
						{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);

						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);

						if (albumView != null)
							{
							albumView.setText(m_trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);

						if (albumLine != null)
							albumLine.setVisibility(View.GONE);

						if (albumView != null)
							albumView.setVisibility(View.GONE);
						}

					View yearHeading = m_trackInfoView.findViewById(R.id.year_heading);
					View yearLine = m_trackInfoView.findViewById(R.id.year_line);
					final TextView yearView = m_trackInfoView.findViewById(R.id.year_text);

					if (m_trackInfoYear != null && m_trackInfoYear.length() > 0)
						{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);

						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);

						if (yearView != null)
							{
							yearView.setText(m_trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);

						if (yearLine != null)
							yearLine.setVisibility(View.GONE);

						if (yearView != null)
							yearView.setVisibility(View.GONE);
						}

					View shoutcastHeading = m_trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = m_trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastView = m_trackInfoView.findViewById(R.id.shoutcast_text);

					if (m_trackInfoShoutcast != null && m_trackInfoShoutcast.length() > 0)
						{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);

						if (shoutcastView != null)
							{
							shoutcastView.setText(m_trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);

						if (shoutcastView != null)
							shoutcastView.setVisibility(View.GONE);
						}

					View descriptionHeading = m_trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = m_trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionView = m_trackInfoView.findViewById(R.id.description_text);

					if (m_trackInfoDescription != null && m_trackInfoDescription.length() > 0)
						{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);

						if (descriptionView != null)
							{
							descriptionView.setText(m_trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = m_trackInfoView.findViewById(R.id.scrollview);

							// The saved scroll offset is applied through post so that it runs
							// after the new description text has been laid out; it is restored
							// only when a description exists.
							if (scrollView != null)
								scrollView.post(new Runnable()
								{
								@Override
								public final void run()
									{
									scrollView.scrollTo(0, m_trackInfoScrollY);
									}
								});
							}
						}
					else
						{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);

						if (descriptionView != null)
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			else if (id == DIALOG_PROGRESS)
				{
				final AudioItem item = m_pendingItem;

				if (item != null)
					{
					final boolean isStream = item.type.isLiveStream();

					if (isStream)
						{
						// A stream fetch starts only when the item's uri differs from
						// m_lastBad7Html; when they are equal, the info dialog opens at once with
						// empty stream statistics.
						if (hasNewErrorMessage(item.uri))
							{
							// Scrape the Shoutcast page of the stream in the background
							m_pendingItem = item;

							final StreamInfoTask.MetadataCallback taskCallback = new StreamInfoTask.MetadataCallback()
							{
							@Override
							public final void onMetadata(TrackInfo2 info)
								{
								showTrackInfoDialog(item, info);
								}

							@Override
							public final void onError(String htmlCode, int errorCode)
								{
								// Only error codes -3 and -1 store htmlCode in m_lastBad7Html,
								// which hasNewErrorMessage compares with the uri of the next
								// stream.
								if (errorCode == -3 || errorCode == -1)
									m_lastBad7Html = htmlCode;
								}
							};

							final StreamInfoTask htmlTask = new StreamInfoTask(taskCallback);
							// The task is kept in m_infoTask so that cancelling the progress
							// dialog or destroying the activity can stop it.
							m_infoTask = htmlTask;
							htmlTask.execute(new String[] { item.uri });
							}
						else
							{
							showTrackInfoDialog(item, TrackInfo2.empty());
							}

						return;
						}
					else
						{
						m_pendingItem = item;

						// Shared by local assets and remote files. It replaces the progress dialog
						// with the info dialog, taking title and description from the item and
						// artist, album and year from the fetched info, or empty strings when the
						// info is null.
						final TrackInfoCallback metadataCallback = new TrackInfoCallback()
						{
						@Override
						public final void onTrackInfo(TrackInfo info)
							{
							removeDialog(DIALOG_PROGRESS);

							m_pendingItem = null;

							m_trackInfoTitle = item.title;

							if (info != null)
								{
								m_trackInfoArtist = info.artist;
								m_trackInfoAlbum = info.album;
								m_trackInfoYear = info.year;
								}
							else
								{
								m_trackInfoArtist = "";
								m_trackInfoAlbum = "";
								m_trackInfoYear = "";
								}

							m_trackInfoShoutcast = "";

							m_trackInfoDescription = item.description;

							m_trackInfoScrollY = 0;
							m_showingTrackInfo = true;
							m_infoTask = null;

							showDialog(DIALOG_AUDIO_INFO);
							}
						};

						if (item.isAsset())
							{
							final AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
							m_infoTask = assetTask;

							try
								{
								// Asset paths are relative to the playlist's folder when one is
								// set. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3";
								// a null or empty folder opens "a.mp3".
								String address = item.uri;
								final String audioFolder = m_playlist != null ? m_playlist.folder : null;

								if (audioFolder != null && !"".equals(audioFolder))
									address = audioFolder + "/" + address;

								final AssetFileDescriptor afd = getAssets().openFd(address);
								assetTask.execute(new AssetFileDescriptor[] { afd });
								}
							catch (IOException e)
								{
								// If the asset cannot be opened, the info dialog still opens with
								// the item's own title and description. The switch is posted to
								// the handler, so it runs after this onPrepareDialog call returns.
								e.printStackTrace();

								m_infoTask = null;
								m_pendingItem = null;

								if (handler != null)
									{
									final Runnable dialogRunnable = new Runnable()
										{
										@Override
										public final void run()
											{
											removeDialog(DIALOG_PROGRESS);

											m_pendingItem = null;
											m_infoTask = null;
											m_trackInfoTitle = item.title;

											m_trackInfoArtist = "";
											m_trackInfoAlbum = "";
											m_trackInfoYear = "";
											m_trackInfoShoutcast = "";

											m_trackInfoDescription = item.description;

											m_trackInfoScrollY = 0;
											m_showingTrackInfo = true;

											showDialog(DIALOG_AUDIO_INFO);
											}
										};

									handler.post(dialogRunnable);
									}
								}
							}
						else
							{
							final RemoteInfoTask streamTask = new RemoteInfoTask(metadataCallback);
							// Items that are neither streams nor assets are fetched by uri.
							m_infoTask = streamTask;
							streamTask.execute(new String[] { item.uri });
							}
						}
					}
				else if (handler != null)
					{
					// With no pending item, the progress dialog is removed on the next handler
					// turn and a toast reports the failure.
					final Runnable dialogRunnable = new Runnable()
						{
						@Override
						public final void run()
							{
							removeDialog(DIALOG_PROGRESS);

							final int messageResId = R.string.unable_to_get_track_info;
							Toast.makeText(Audio266229.this, messageResId, Toast.LENGTH_LONG).show();
							}
						};

					handler.post(dialogRunnable);
					}
				}
			}

		@Override
		public boolean onPrepareOptionsMenu(Menu menu)
			{
			// Checks the repeat submenu entry that matches the current mode; OFF, and any mode
			// without a case, select repeat_mode_off.
			final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

			if (repeatMode != null)
				{
				final SubMenu subMenu = repeatMode.getSubMenu();

				if (subMenu != null)
					{
					final Playlist.RepeatMode mode = getRepeatMode();
					int menuItemId = R.id.repeat_mode_off;

					switch (mode)
						{
						case ONE_TRACK:
							menuItemId = R.id.repeat_mode_single;
							break;
						case ALL_TRACKS:
							menuItemId = R.id.repeat_mode_all;
							break;
						default:
							break;
						}

					final MenuItem selection = subMenu.findItem(menuItemId);

					if (selection != null)
						{
						selection.setChecked(true);
						}
					}
				}

			return super.onPrepareOptionsMenu(menu);
			}

		/**
		 * Request codes 1 to 3 are the ringtone type codes that requestSetRingtone passed as
		 * request codes, and they are mapped back to RingtoneManager types here. The stored track
		 * index is used only on a grant, and both pending fields are cleared after every result,
		 * including codes handed to the base class.
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
			{
			switch (requestCode)
				{
				case REQUEST_STORAGE_FOR_RINGTONE:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
						{
						setRingtoneFromItem(m_pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
						}
					break;
				}

				case REQUEST_STORAGE_FOR_NOTIFICATION:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
						{
						setRingtoneFromItem(m_pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
						}

					break;
				}

				case REQUEST_STORAGE_FOR_ALARM:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
						{
						final int alarmType = RingtoneManager.TYPE_ALARM;
						final int trackIndex = m_pendingTrackIndex;

						setRingtoneFromItem(trackIndex, alarmType);
						}

					break;
				}

				default:
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					break;
				}

			m_pendingRingtoneType = -1;
			m_pendingTrackIndex = -1;
			}

		@Override
		protected void onRestart()
			{
			super.onRestart();

			// Only expandable playlists are refreshed here. The receivers are unregistered between
			// onStop and onStart, so any manager broadcast in that gap was not received: an
			// EXPANDED status requests a new expansion, and a SAVED status requests a load limited
			// to an age of one day.
			if (m_playlistIsExpandable)
				{
				AdManager.refresh();

				final PlaylistStatus status = Audio266229_PlaylistManager.getStatus(this);

				if (status == PlaylistStatus.EXPANDED)
					{
					expandPlaylist();
					return;
					}

				if (status == PlaylistStatus.SAVED)
					loadPlaylist(PLAYLIST_SAVED_MAX_AGE_MILLISECS);
				}
			}

		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState)
			{
			super.onRestoreInstanceState(savedInstanceState);
			}

		@Override
		public void onResume()
			{
			super.onResume();
			}

		@Override
		public Object onRetainCustomNonConfigurationInstance()
			{
			// Set when the platform keeps state across a configuration change, so that onDestroy
			// and onUserLeaveHint leave playback running.
			m_configurationChanging = true;
			return super.onRetainCustomNonConfigurationInstance();
			}

		@Override
		public void onSaveInstanceState(Bundle outState)
			{
			super.onSaveInstanceState(outState);

			// The item is saved only while its info is still being fetched; onCreate treats its
			// presence as a fetch in progress.
			if (m_pendingItem != null)
				outState.putParcelable(STATE_GETTING_TRACK_INFO, m_pendingItem);

			outState.putString(STATE_LAST_BAD7_HTML, m_lastBad7Html);
			outState.putBoolean(STATE_SHOWING_TRACK_INFO, m_showingTrackInfo);

			if (m_showingTrackInfo)
				{
				// The scroll offset is read from the live view only while the info dialog is
				// shown; otherwise no offset is written and onCreate restores 0.
				if (m_trackInfoView != null)
					{
					final View scrollView = m_trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null)
						{
						m_trackInfoScrollY = scrollView.getScrollY();
						outState.putInt(STATE_TRACK_INFO_SCROLL_Y, m_trackInfoScrollY);
						}
					}
				}

			outState.putString(STATE_TRACK_INFO_TITLE, m_trackInfoTitle);
			outState.putString(STATE_TRACK_INFO_ALBUM, m_trackInfoAlbum);
			outState.putString(STATE_TRACK_INFO_ARTIST, m_trackInfoArtist);
			outState.putString(STATE_TRACK_INFO_YEAR, m_trackInfoYear);
			outState.putString(STATE_TRACK_INFO_SHOUTCAST, m_trackInfoShoutcast);
			outState.putString(STATE_TRACK_INFO_DESCRIPTION, m_trackInfoDescription);

			outState.putBoolean(STATE_START_PROGRESS_PENDING, m_refreshProgressPending);
			outState.putBoolean(STATE_NEED_REFRESH_ACTION, m_needRefreshAction);
			outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, m_playlistIsExpandable);
			outState.putString(STATE_TRACK_TITLE_TEXT, m_statusText);
			}

		@Override
		public void onStart()
			{
			super.onStart();

			// The player type preference is read again at every start.
			m_playerType = PodcastPreferences.getPlayerType(this);

			// Binding starts only once: serviceBinding blocks a second bind while one is in
			// progress, and serviceBound blocks it once connected. The receiver blocks below are
			// guarded by null in the same way, so repeated onStart calls register nothing twice;
			// onStop undoes all of them.
			if (!serviceBound && !serviceBinding)
				{
				serviceBinding = true;

				Intent startIntent = new Intent("com.evretec.ringtones.soundboard.action.START", null, this, SoundboardService.class);
				startIntent.putExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 1);
				bindService(startIntent, trackServiceConnection, Context.BIND_AUTO_CREATE);
				}

			if (m_audioServiceReceiver == null)
				{
				// Playback service broadcasts for state, now-playing text, position, track and
				// error, all handled in AudioServiceReceiver.
				IntentFilter filter = new IntentFilter("com.evretec.ringtones.broadcast.STATE_CHANGED");
				filter.addAction("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
				filter.addAction("com.evretec.ringtones.broadcast.POSITION_CHANGED");
				filter.addAction("com.evretec.ringtones.broadcast.TRACK_CHANGED");
				filter.addAction("com.evretec.ringtones.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				m_audioServiceReceiver = new AudioServiceReceiver();

				if (m_audioServiceReceiver != null)
					m_localBroadcastManager.registerReceiver(m_audioServiceReceiver, filter);
				}

			if (m_setRingtoneReceiver == null)
				{
				// Results of SetRingtoneService, which setRingtoneFromItem starts.
				IntentFilter filter = new IntentFilter("com.evretec.ringtones.SetRingtoneService.RINGTONE_SET");
				filter.addAction("com.evretec.ringtones.SetRingtoneService.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				m_setRingtoneReceiver = new SetRingtoneReceiver();

				if (m_setRingtoneReceiver != null)
					m_localBroadcastManager.registerReceiver(m_setRingtoneReceiver, filter);
				}

			if (m_playlistManagerReceiver == null)
				{
				// Playlist manager results for load, expand, save and error, handled in
				// PlaylistManagerReceiver.
				IntentFilter filter = new IntentFilter("com.evretec.ringtones.Audio266229.PlaylistManager.broadcast.PLAYLIST_LOADED");
				filter.addAction("com.evretec.ringtones.Audio266229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				filter.addAction("com.evretec.ringtones.Audio266229.PlaylistManager.broadcast.PLAYLIST_SAVED");
				filter.addAction("com.evretec.ringtones.Audio266229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				filter.addAction("com.evretec.ringtones.Audio266229.PlaylistManager.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				m_playlistManagerReceiver = new PlaylistManagerReceiver();

				if (m_playlistManagerReceiver != null)
					m_localBroadcastManager.registerReceiver(m_playlistManagerReceiver, filter);
				}
			}

		/**
		 * Saves an expandable playlist unless the manager is already saving or expanding. It then
		 * cancels the cache sync task, unbinds, unregisters all three receivers and forgets the
		 * cached title view and seek bar, so they are looked up again.
		 */
		@Override
		public void onStop()
			{
			super.onStop();

			if (m_playlistIsExpandable)
				{
				if (!Audio266229_PlaylistManager.isSavingOrExpanding(this))
					savePlaylist();
				}

			if (m_cacheSyncTask != null)
				{
				m_cacheSyncTask.cancel(true);
				m_cacheSyncTask = null;
				}

			if (serviceBound)
				{
				unbindService(trackServiceConnection);
				serviceBound = false;
				// Both flags reset so the next onStart binds again; audioService itself keeps its
				// value until onDestroy.
				serviceBinding = false;
				}

			if (m_audioServiceReceiver != null)
				{
				m_localBroadcastManager.unregisterReceiver(m_audioServiceReceiver);
				m_audioServiceReceiver = null;
				}

			if (m_setRingtoneReceiver != null)
				{
				m_localBroadcastManager.unregisterReceiver(m_setRingtoneReceiver);
				m_setRingtoneReceiver = null;
				}

			if (m_playlistManagerReceiver != null)
				{
				m_localBroadcastManager.unregisterReceiver(m_playlistManagerReceiver);
				m_playlistManagerReceiver = null;
				}

			m_trackTitleTextView = null;
			m_playerSeekBar = null;

			// Refresh progress is dropped at stop; paths such as expandPlaylist begin it again
			// when the manager is asked to work.
			endRefresh();
			}

		@Override
		protected void onToolbarSwatchReady(final int primaryColor, final int accentColor)
			{
			// -1 means no colour was extracted, so the previous swatch colour is kept.
			if (primaryColor != -1)
				m_toolbarSwatchColor = primaryColor;
			}

		@Override
		protected void onUserLeaveHint()
			{
			// Called when the user navigates away on their own, for instance by pressing Home;
			// playback stops unless a configuration change is in progress.
			if (audioService != null && !m_configurationChanging && audioService.isPlaying())
				{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				}
			}

		@Override
		protected void setContentView()
			{
			setContentView(R.layout.audio_main);
			}

		private void beginRefresh()
			{
			// Expands the refresh action view to show progress. If the options menu has not been
			// created yet, there is no action item, so the request is kept in
			// m_refreshProgressPending for onCreateOptionsMenu to start.
			boolean progressPending = true;

			if (m_refreshAction != null)
				{
				android.support.v4.view.MenuItemCompat.expandActionView(m_refreshAction);
				progressPending = false;
				}

			m_refreshProgressPending = progressPending;
			}

		private boolean canWriteSettings()
			{
			// The write-settings grant exists only from API 23 (M); older versions are treated as
			// always allowing it.
			final boolean canWrite;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				canWrite = Settings.System.canWrite(this);
			else
				canWrite = true;

			return canWrite;
			}

		private void endRefresh()
			{
			// Collapses the progress view if the menu exists and clears any pending start, so a
			// later onCreateOptionsMenu does not begin it.
			if (m_refreshAction != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(m_refreshAction);

			m_refreshProgressPending = false;
			}

		private void expandPlaylist()
			{
			// Hand the playlist parameters to the Playlist Manager and ask it to
			// build and save a new playlist
			final Intent plmIntent = new Intent("com.evretec.ringtones.Audio266229.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266229_PlaylistManager.class);

			// The built expander is handed over through the static setCurrentPlaylist before the
			// intent is started, while the track data travels as resource ids. Progress begun here
			// ends when PlaylistManagerReceiver gets PLAYLIST_EXPANDED, or an ERROR whose status
			// is ERROR_EXPANDING.
			final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			expander.path = "Audio266229/playlist_29";
			expander.source = Playlist.PlaylistSource.MANUAL;
			expander.shuffleMode = getShuffleMode();
			expander.repeatMode = getRepeatMode();
			expander.className = getClass().getName();

			Audio266229_PlaylistManager.setCurrentPlaylist(expander.build());

			plmIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266229_track_files);
			plmIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266229_track_titles);
			plmIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266229_track_descriptions);
			plmIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266229_track_types);
			plmIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			plmIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(plmIntent);

			beginRefresh();
			}

		private boolean hasTelephony()
			{
			// A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on
			// devices without a phone radio, rules it out.
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
			}

		private boolean hasNewErrorMessage(final String address)
			{
			// True when the address is non-null and differs from m_lastBad7Html. Example: if
			// m_lastBad7Html holds "x", the address "x" gives false and no stream fetch starts,
			// while "y" gives true; a null address always gives false.
			boolean newMessage = false;

			if (address != null)
				{
				if (!address.equals(m_lastBad7Html))
					newMessage = true;
				}

			return newMessage;
			}

		private static boolean isExternalStorageMounted()
			{
			final String state = Environment.getExternalStorageState();
			// Only MEDIA_MOUNTED counts; a read-only mount or absent storage gives false.
			return Environment.MEDIA_MOUNTED.equals(state);
			}

		private boolean isPlaylistPlaying()
			{
			// True when the bound service holds a playlist that isSameAs this one, whether its
			// audio is playing, paused or stopped. It gates prev, next and every
			// AudioServiceReceiver broadcast.
			return (audioService != null && m_playlist != null && m_playlist.isSameAs(audioService.getPlaylist()));
			}

		// Whether the cache service holds the given file on disk
		private boolean cacheFileExists(final String fileName)
			{
			// Each test short-circuits, so an unbound cache service or a null or empty name gives
			// false before any File is built from getFilePath.
			return m_audioCacheService != null && fileName != null && fileName.length() > 0 && new File(m_audioCacheService.getFilePath(fileName)).exists();
			}

		private void loadPlaylist(long maxAge)
			{
			// The maximum age travels as an extra: onCreate passes 0 or one day, and onRestart one
			// day. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
			// starts an expansion.
			final Intent plmIntent = new Intent("com.evretec.ringtones.Audio266229.PlaylistManager.action.LOAD", null, this, Audio266229_PlaylistManager.class);

			plmIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			plmIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

			startService(plmIntent);
			}

		private void refreshPlaylistView()
			{
			// Does nothing before onCreate has found the RecyclerView. The adapter is created on
			// the first call and afterwards only given the new playlist; then the saved scroll
			// position is restored.
			if (m_recyclerView == null)
				return;

			if (m_recyclerView.getAdapter() == null)
				{
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, m_playlist, R.layout.audio_list_row_audio266229);
				m_recyclerView.setAdapter(adapter);
				}
			else
				{
				PlaylistAdapter adapter = (PlaylistAdapter) m_recyclerView.getAdapter();

				if (adapter != null)
					adapter.setPlaylist(m_playlist);
				}

			restoreListScroll();

			// Autoplay waits for a bound service; if it is not bound yet, trackServiceConnection
			// handles the same pending index when it connects. A launch index plays when the
			// service is stopped, or paused on another playlist, and is used up either way;
			// m_autoPlayPending plays track 0 under the same rule.
			if (m_playlist != null && audioService != null)
				{
				if (m_autoPlayTrackIndex >= 0)
					{
					final boolean samePlaylist = m_playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						playTrack(m_autoPlayTrackIndex);

					m_autoPlayTrackIndex = -1;
					}
				else
					{
					if (!m_autoPlayPending)
						return;

					final boolean samePlaylist = m_playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						playTrack(0);
					}

				m_autoPlayPending = false;
				}
			}

		/**
		 * Stores the request so the permission result can resume it. It then either asks for
		 * WRITE_EXTERNAL_STORAGE with the type as request code, showing a rationale dialog first
		 * when the platform says one is due, or, with the permission already held, sets the sound
		 * now and clears the stored request. Types 1, 2 and 3 equal the REQUEST_STORAGE_FOR_
		 * constants, so onRequestPermissionsResult can map them back.
		 */
		private void requestSetRingtone(final int type, final int trackIndex)
			{
			m_pendingRingtoneType = type;
			m_pendingTrackIndex = trackIndex;

			int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (result != PackageManager.PERMISSION_GRANTED)
				{
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
					{
					String messageString = getString(R.string.file_save_permission_request);

					showConfirmDialog(messageString, new DialogInterface.OnClickListener()
					{
					@Override
					public final void onClick(DialogInterface dlg, int which)
						{
						// showConfirmDialog registers this one listener for both buttons, so the
						// button is identified by which; any answer other than OK drops the stored
						// request.
						switch (which)
							{
							case DialogInterface.BUTTON_NEGATIVE:
								m_pendingRingtoneType = -1;
								m_pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								{
								String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };

								ActivityCompat.requestPermissions(Audio266229.this, permissions, m_pendingRingtoneType);
								break;
								}
							default:
								m_pendingRingtoneType = -1;
								m_pendingTrackIndex = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
					@Override
					public final void onCancel(DialogInterface dlg)
						{
						m_pendingRingtoneType = -1;
						m_pendingTrackIndex = -1;
						}
					});
					return;
					}

				String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };

				ActivityCompat.requestPermissions(this, permissions, type);
				return;
				}

			switch (type)
				{
				case REQUEST_STORAGE_FOR_RINGTONE:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_STORAGE_FOR_NOTIFICATION:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_STORAGE_FOR_ALARM:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
				}

			m_pendingRingtoneType = -1;
			m_pendingTrackIndex = -1;
			}

		/**
		 * Stores the request, asks the user, and on OK opens the system write-settings screen for
		 * this package with REQUEST_WRITE_SETTINGS (50, kept apart from the storage codes 1 to 3);
		 * onActivityResult then resumes or drops the request. Cancel, the negative button or back
		 * clear it.
		 */
		private void requestWriteSettingsPermission(final int type, final int trackIndex)
			{
			m_pendingRingtoneType = type;
			m_pendingTrackIndex = trackIndex;

			String messageString = getString(R.string.write_settings_permission_request);

			showConfirmDialog(messageString, new DialogInterface.OnClickListener()
			{
			@Override
			public final void onClick(DialogInterface dlg, int which)
				{
				switch (which)
					{
					case DialogInterface.BUTTON_NEGATIVE:
						m_pendingRingtoneType = -1;
						m_pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						{
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.evretec.ringtones"));
						Audio266229.this.startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
						break;
						}
					default:
						m_pendingRingtoneType = -1;
						m_pendingTrackIndex = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
			@Override
			public final void onCancel(DialogInterface dlg)
				{
				m_pendingRingtoneType = -1;
				m_pendingTrackIndex = -1;
				}
			});
			}

		private void restoreListScroll()
			{
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
				{
				// Reads the row saved by saveListScroll from this activity's private preferences;
				// with nothing saved, the list scrolls to the top, row 0.
				final int index = prefs.getInt("listIndex", 0);

				if (m_layoutManager != null)
					{
					m_layoutManager.scrollToPosition(index);
					}
				}
			}

		private void saveListScroll()
			{
			if (m_layoutManager != null)
				{
				// Saves the first fully visible row; when no row is fully visible, the layout
				// manager returns -1, which is stored as 0. commit writes synchronously, so the
				// value is on disk before the caller continues.
				int index = m_layoutManager.findFirstCompletelyVisibleItemPosition();

				if (index == -1)
					index = 0;

				final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

				if (prefs != null)
					{
					final SharedPreferences.Editor editor = prefs.edit();

					if (editor != null)
						{
						editor.putInt("listIndex", index);
						editor.commit();
						}
					}
				}
			}

		private void playTrack(final int trackIndex)
			{
			// Moves the playlist cursor first, even when playback cannot start, so the list shows
			// the chosen row as current. Playback needs both an adapter item at that index and a
			// bound service.
			if (m_playlist != null)
				m_playlist.setCurrentIndex(trackIndex);

			final PlaylistAdapter adapter = (PlaylistAdapter) m_recyclerView.getAdapter();

			if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null)
				{
				audioService.setPlaylist(m_playlist);
				audioService.playerType = 1;
				audioService.setAutoPlay(false);

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.evretec.ringtones.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				m_trackTitleTextView = null;

				// If the service is not bound, the same play intent is reused to bind, since its
				// component names the service class.
				if (!serviceBound)
					{
					serviceBinding = true;
					bindService(intent, trackServiceConnection, Context.BIND_AUTO_CREATE);
					}
				}
			}

		private void savePlaylist()
			{
			// Puts the current playlist in place through the static setCurrentPlaylist before the
			// SAVE intent is started; a null m_playlist is handed over as it is.
			final Intent plmIntent = new Intent("com.evretec.ringtones.Audio266229.PlaylistManager.action.SAVE", null, this, Audio266229_PlaylistManager.class);
			plmIntent.putExtra("com.evretec.ringtones.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			Audio266229_PlaylistManager.setCurrentPlaylist(m_playlist);
			startService(plmIntent);
			}

		/**
		 * Applies the mode in three places: the service, the local playlist and the shared
		 * preferences file, whose value getRepeatMode reads first. A non-empty message reuses a
		 * single Toast, so rapid taps update one toast instead of stacking new ones.
		 */
		private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
			{
			if (audioService != null)
				audioService.setRepeatMode(repeatMode);

			if (m_playlist != null)
				m_playlist.repeatMode = repeatMode;

			final SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);

			if (prefs != null)
				{
				final SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
					{
					editor.putString("REPEAT_MODE", repeatMode.name());

					editor.commit();
					}
				}

			if (message != null && message.length() > 0)
				{
				if (m_toast == null)
					{
					final int duration = Toast.LENGTH_SHORT;
					m_toast = Toast.makeText(this, "", duration);
					}

				if (m_toast != null)
					{
					m_toast.setText(message);
					m_toast.show();
					}
				}
			}

		private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message)
			{
			// The same three-place update as setRepeatMode, stored under SHUFFLE_MODE in the same
			// preferences file and using the same reused Toast.
			if (audioService != null)
				audioService.setShuffleMode(shuffleMode);

			if (m_playlist != null)
				m_playlist.shuffleMode = shuffleMode;

			final SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);

			if (prefs != null)
				{
				final SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
					{
					editor.putString("SHUFFLE_MODE", shuffleMode.name());

					editor.commit();
					}
				}

			if (message != null && message.length() > 0)
				{
				if (m_toast == null)
					{
					final int duration = Toast.LENGTH_SHORT;
					m_toast = Toast.makeText(this, "", duration);
					}

				if (m_toast != null)
					{
					m_toast.setText(message);
					m_toast.show();
					}
				}
			}

		/**
		 * Checks, in order, for mounted external storage, a playlist, a valid item, an item that
		 * is not a live stream, and telephony when the type is a ringtone, and toasts the first
		 * failure. On success, the item, the playlist folder and the RingtoneManager type go to
		 * SetRingtoneService, whose result broadcast reaches SetRingtoneReceiver.
		 */
		private void setRingtoneFromItem(final int trackIndex, final int type)
			{
			if (isExternalStorageMounted())
				{
				if (m_playlist != null)
					{
					AudioItem item = null;

					if (m_playlist.isValidIndex(trackIndex))
						item = m_playlist.getItem(trackIndex);

					if (item != null)
						{
						if (item.type.isLiveStream())
							{
							final String messageString = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
							Toast.makeText(this, messageString, Toast.LENGTH_LONG).show();
							return;
							}

						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
							{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
							}

						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.evretec.ringtones.SetRingtoneService.AUDIO_FOLDER", m_playlist.folder);
						intent.putExtra("com.evretec.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
						return;
						}

					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
					}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
				}

			final String messageString = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, messageString, Toast.LENGTH_LONG).show();
			}

		private String getRingtoneTypeName(final int type)
			{
			int resId;

			// Only the three RingtoneManager types passed by setRingtoneFromItem have names; any
			// other value throws IllegalArgumentException.
			switch (type)
				{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				case RingtoneManager.TYPE_ALARM:
					resId = R.string.alarm_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
				}

			final String typeName = getString(resId);
			return typeName;
			}

		private Playlist.RepeatMode getRepeatMode()
			{
			// The saved preference wins; the playlist, then the service, then OFF are used only
			// when readSavedRepeatMode returns null. With nothing saved, the default name "OFF" is
			// read back as OFF.
			Playlist.RepeatMode repeatMode = readSavedRepeatMode();

			if (repeatMode == null)
				{
				if (m_playlist != null)
					repeatMode = m_playlist.repeatMode;
				else if (audioService != null)
					repeatMode = audioService.getRepeatMode();
				else
					repeatMode = Playlist.RepeatMode.OFF;
				}

			return repeatMode;
			}

		private Playlist.ShuffleMode getShuffleMode()
			{
			// Mirrors getRepeatMode: the saved preference first, then the playlist, the service
			// and finally SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();

			if (shuffleMode == null)
				{
				if (m_playlist != null)
					shuffleMode = m_playlist.shuffleMode;
				else if (audioService != null)
					shuffleMode = audioService.getShuffleMode();
				else
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}

			return shuffleMode;
			}

		private Playlist.RepeatMode readSavedRepeatMode()
			{
			final SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);

			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// RepeatMode constant; with no stored value, the default OFF name is parsed.
			return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
			}

		private Playlist.ShuffleMode readSavedShuffleMode()
			{
			final SharedPreferences prefs = getSharedPreferences("com.evretec.ringtones.SoundBoardActivity", Context.MODE_PRIVATE);

			// Parses the same way as readSavedRepeatMode, with SEQUENTIAL as the default name.
			return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
			}

		private void setTrackTitle(final String text)
			{
			// The text is stored first, so onSaveInstanceState keeps it even when the view is not
			// found. The view lookup is cached until onStop or playTrack clears it.
			m_statusText = text;

			if (m_trackTitleTextView == null)
				m_trackTitleTextView = findViewById(R.id.track_title);

			if (m_trackTitleTextView != null)
				m_trackTitleTextView.setText(text);
			}

		private void setCurrentTimeText(final String text)
			{
			// The time view is looked up once and then cached.
			if (m_currentTimeTextView == null)
				m_currentTimeTextView = findViewById(R.id.time_current);

			if (m_currentTimeTextView != null)
				m_currentTimeTextView.setText(text);
			}

		private void showConfirmDialog(final String message, final DialogInterface.OnClickListener positiveButtonListener, final DialogInterface.OnCancelListener onCancelListener)
			{
			// One listener handles both OK and Cancel, so callers switch on which; back or a touch
			// outside the dialog calls onCancelListener instead.
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(message);

			builder.setPositiveButton(android.R.string.ok, positiveButtonListener);
			builder.setNegativeButton(android.R.string.cancel, positiveButtonListener);
			builder.setOnCancelListener(onCancelListener);
			final AlertDialog dialog = builder.create();
			dialog.show();
			}

		// Keeps the service's playback position when it is handed the freshly loaded playlist
		private void transferServicePlaylist(final Playlist playlist)
			{
			// When the service's playlist still matches m_playlist, only the playback state is
			// copied. When it is a different instance of the same list by isSameAs, its current
			// index is carried over. When it is another list entirely, nothing is handed over.
			if (audioService == null || playlist == null)
				return;

			final Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
				{
				Playlist.prepare();

				if (!servicePlaylist.matches((Object) m_playlist))
					{
					if (!servicePlaylist.isSameAs(playlist))
						return;

					int currentTrackIndex = servicePlaylist.getCurrentIndex();

					// The index is looked up again when it is -1 or the new list holds a different
					// item there. Example: the service is at index 3 but the reloaded list has
					// another item at 3, so indexOf and then indexOfUri on the service's current
					// item find the new position; -1 from both leaves the new list's index as it
					// was.
					if (currentTrackIndex == -1 || !AudioItem.areSame(playlist.getItem(currentTrackIndex), audioService.getCurrentItem()))
						{
						final AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
							{
							currentTrackIndex = playlist.indexOf(currentItem);

							if (currentTrackIndex == -1)
								currentTrackIndex = playlist.indexOfUri(currentItem.uri);
							}
						else
							{
							currentTrackIndex = -1;
							}
						}

					if (playlist.isValidIndex(currentTrackIndex))
						playlist.setCurrentIndex(currentTrackIndex);
					}

				playlist.playbackState = audioService.getPlaybackState();
				}

			// Also reached when the service had no playlist, so an idle service simply receives
			// the new one.
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			}

		/**
		 * Clears the task and pending item at once, then swaps the progress dialog for the info
		 * dialog on the handler. Stream statistics are formatted one per line as status, current
		 * and unique listeners, peak, maximum and bitrate; artist, album and year are always
		 * blanked for streams.
		 */
		private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 shoutcastInfo)
			{
			m_infoTask = null;
			m_pendingItem = null;

			if (handler != null)
				{
				final Runnable dialogRunnable = new Runnable()
					{
					@Override
					public final void run()
						{
						removeDialog(DIALOG_PROGRESS);

						String shoutcastText;

						// This is a reference comparison, so only the very instance returned by
						// TrackInfo2.empty() counts as "no info".
						if (shoutcastInfo != null && shoutcastInfo != TrackInfo2.empty())
							{
							final String newline = System.getProperty("line.separator");
							// A non-empty song title is shown under the item title after a blank
							// line, for example "Station", an empty line, then "Song".
							m_trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ? item.title + newline + newline + shoutcastInfo.getSongTitle() : item.title;

							// Any non-zero status counts as online.
							final String status = getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);

							final StringBuilder sb = new StringBuilder();

							sb.append(status).append(newline);
							sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(newline);
							sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))).append(newline);
							sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))).append(newline);
							sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)));

							shoutcastText = sb.toString();
							}
						else
							{
							m_trackInfoTitle = item.title;
							shoutcastText = "";
							}

						m_trackInfoShoutcast = shoutcastText;

						m_trackInfoArtist = "";
						m_trackInfoAlbum = "";
						m_trackInfoYear = "";

						m_trackInfoDescription = item.description;

						m_trackInfoScrollY = 0;
						m_showingTrackInfo = true;

						showDialog(DIALOG_AUDIO_INFO);
						hasNewErrorMessage(item.uri);
						}
					};

				handler.post(dialogRunnable);
				}
			}

		/**
		 * Background pass that checks each playlist item's cache record against the files on disk
		 * and, with a bound service, against what is playing. It returns whether any record
		 * changed so that onPostExecute can redraw. It reads the activity's fields through
		 * activity, which must be set before execute, and each loop stops early once the task is
		 * cancelled.
		 */
		final class CacheSyncTask extends AsyncTask {
		Audio266229 activity;

		@Override
		protected final Object doInBackground(Object[] emptyParams) {
			boolean refreshNeeded = false;

			if (activity.m_playlist != null && activity.m_audioCacheService != null) {
				final boolean isCachingEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Rows can be active only when the service holds this playlist; otherwise
					// items are compared against AudioItem.empty().
					final boolean isPlaying = activity.m_playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int playlistLength = activity.m_playlist.size();

					for (int playlistIndex = 0; playlistIndex < playlistLength && !isCancelled(); ++playlistIndex) {
						final AudioItem playlistItem = activity.m_playlist.getItem(playlistIndex);

						if (playlistItem == null) {
							continue;
						}

						final String fromUri = playlistItem.uri;
						final boolean isPlaylistItemActive = playlistItem.matches(currentItem);

						if (activity.m_audioCacheService.hasItem(fromUri)) {
							final CacheItem cacheItem = activity.m_audioCacheService.getCacheItem(fromUri);

							// Pinned entries lose the pin when caching is off or the file is gone.
							// Unpinned DOWNLOADED entries are pinned when caching is on and the
							// file exists, and are reset to NONE otherwise. Both cases count as a
							// change.
							if (cacheItem.pinned) {
								if (!(isCachingEnabled && activity.cacheFileExists(cacheItem.fileName))) {
									activity.m_audioCacheService.setItemPinned(fromUri, false);
									refreshNeeded = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (isCachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
									activity.m_audioCacheService.setItemPinned(fromUri, true);
								} else {
									activity.m_audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}

								refreshNeeded = true;
							}

							final CacheItem.CacheState cacheState = cacheItem.state;

							// With auto-download on, QUEUED entries that are downloadable and not
							// live streams start downloading. Otherwise a PLAYING or STREAMING
							// mark on a row that is not the active track becomes STOPPED.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
									activity.m_audioCacheService.downloadFile(playlistItem.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isPlaylistItemActive)) {
								activity.m_audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
								refreshNeeded = true;
							}
						}

						// The active row is marked STREAMING or PLAYING while audio plays and
						// PAUSED while paused; a service in neither state leaves the row
						// untouched.
						if (isPlaying && isPlaylistItemActive) {
							final CacheItem.CacheState newCacheState;

							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newCacheState = CacheItem.CacheState.STREAMING;
								} else {
									newCacheState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}

								newCacheState = CacheItem.CacheState.PAUSED;
							}

							activity.m_audioCacheService.setItemStatus(fromUri, newCacheState);
							refreshNeeded = true;
						}
					}
				} else {
					// Without a bound audio service, only the pin and downloaded-file checks run;
					// every cached entry that reaches the end of the loop body counts as a change.
					final int playlistLength = activity.m_playlist.size();

					for (int playlistIndex = 0; playlistIndex < playlistLength && !isCancelled(); ++playlistIndex) {
						final AudioItem playlistItem = activity.m_playlist.getItem(playlistIndex);

						if (playlistItem == null) {
							continue;
						}

						final String fromUri = playlistItem.uri;

						if (activity.m_audioCacheService.hasItem(fromUri)) {
							final CacheItem cacheItem = activity.m_audioCacheService.getCacheItem(fromUri);

							if (cacheItem.pinned) {
								if (isCachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}

								activity.m_audioCacheService.setItemPinned(fromUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								if (isCachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
									activity.m_audioCacheService.setItemPinned(fromUri, true);
								} else {
									activity.m_audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
							}

							refreshNeeded = true;
						}
					}
				}
			}

			// Boxed to Boolean for onPostExecute.
			return refreshNeeded;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object param) {
			// Redraws only when the task was not cancelled, something changed, and the list view
			// still exists.
			final Boolean refreshNeeded = (Boolean) param;

			if (!isCancelled() && refreshNeeded && activity.m_recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.m_recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Values 1 to 3 double as the ringtone type codes carried from the context-menu group through
	 * requestSetRingtone to onRequestPermissionsResult.
	 */
	private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_STORAGE_FOR_NOTIFICATION = 2;
	private static final int REQUEST_STORAGE_FOR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, kept apart from the storage codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * The one file name used by load, save and expand requests and by the pending load intent.
	 */
	private static final String PLAYLIST_FILENAME = "Audio266229_playlist.json";
	/**
	 * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_PENDING = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_TRACK_TITLE_TEXT = "StatusText";
	/**
	 * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_AUDIO_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * 86,400,000 ms is one day, the age limit passed when a saved playlist is loaded.
	 */
	private static final long PLAYLIST_SAVED_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * Delay between the position updates that m_progressUpdater posts while audio plays.
	 */
	private static final long PLAYER_SEEK_UPDATE_INTERVAL_MILLISECONDS = 1000L;

	private static boolean debugEnabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last title or error text shown in the title view, saved across recreation.
	 */
	private String m_statusText;
	/**
	 * Playback service taken from the binder in trackServiceConnection; null before the first
	 * connection and after onDestroy.
	 */
	private AudioService audioService;
	private AudioServiceReceiver m_audioServiceReceiver;
	private boolean m_cacheServiceBound;
	private AudioCacheService m_audioCacheService;
	private SetRingtoneReceiver m_setRingtoneReceiver;
	private PlaylistManagerReceiver m_playlistManagerReceiver;
	private LocalBroadcastManager m_localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private Audio266229.CacheSyncTask m_cacheSyncTask;
	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog.
	 */
	private View m_trackInfoView;
	/**
	 * Info dialog contents, written by the fetch callbacks and read in onPrepareDialog; each one
	 * is saved in the bundle, so the dialog reopens with the same text and scroll offset.
	 */
	int m_trackInfoScrollY;
	String m_trackInfoTitle;
	String m_trackInfoAlbum;
	String m_trackInfoArtist;
	String m_trackInfoYear;
	String m_trackInfoShoutcast;
	String m_trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is in progress.
	 */
	AudioItem m_pendingItem;
	TrackInfoTask m_infoTask;
	/**
	 * volatile, so a value written from another thread is seen when the UI thread reads it in
	 * hasNewErrorMessage.
	 */
	volatile String m_lastBad7Html;
	private boolean m_playlistIsExpandable;
	private boolean m_autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; while it is true,
	 * onDestroy and onUserLeaveHint leave playback running.
	 */
	private boolean m_configurationChanging;
	protected RecyclerView m_recyclerView;
	protected LinearLayoutManager m_layoutManager;
	/**
	 * Refresh menu item; null while the menu does not exist or the playlist is not expandable.
	 */
	private MenuItem m_refreshAction;
	/**
	 * Set when beginRefresh ran before the refresh item existed, so that onCreateOptionsMenu
	 * starts the progress later.
	 */
	private boolean m_refreshProgressPending;
	private boolean m_needRefreshAction;
	boolean m_showingTrackInfo;
	private Playlist m_playlist;
	private PlaylistLoader m_cacheListener;
	private SeekBar m_playerSeekBar;
	private TextView m_currentTimeTextView;
	private TextView m_trackTitleTextView;
	private int m_toolbarSwatchColor;
	int m_themeColor = -1;
	/**
	 * Ringtone request waiting for a permission result; -1 in either field means there is none.
	 */
	private int m_pendingRingtoneType = -1;
	private int m_pendingTrackIndex = -1;
	private PlayerType m_playerType = PlayerType.STREAM;
	private Toast m_toast = null;
	private int m_primaryTextColor = -536870913;
	private int m_secondaryTextColor = -536870913;
	/**
	 * serviceBound is true while connected; serviceBinding is true from the bind call until
	 * onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Option flags for the context-menu and toolbar entries; share is off by default, so neither
	 * the share menu entry nor the toolbar share action appears unless these change.
	 */
	private boolean m_showRingtoneOption = true;
	private boolean m_showNotificationOption = true;
	private boolean m_showAlarmOption = true;
	private boolean m_showShareOption = false;
	private boolean m_showShareAction = false;
	private boolean m_blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so the runnables posted to it swap dialogs on
	 * that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * -1 until onCreate reads the display; onPause compares the current rotation with it.
	 */
	private int m_displayRotation = -1;
	private int m_autoPlayTrackIndex = -1;

	/**
	 * On connect, adopts the service's playlist when it is the same list, so the rows show the
	 * service's live state. It hands the service this playlist when the service has none or an
	 * empty one, and leaves a non-empty different playlist alone. Then a pending autoplay index
	 * plays, or track 0 plays when m_autoPlayPending is set.
	 */
	private ServiceConnection trackServiceConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
			{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			if (m_playlist != null && audioService != null)
				{
				final Playlist audioPlaylist = audioService.getPlaylist();

				if (audioPlaylist != null && audioPlaylist.size() != 0)
					{
					final boolean samePlaylist = m_playlist.isSameAs(audioPlaylist);

					if (samePlaylist)
						{
						m_playlist = audioPlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						final PlaylistAdapter adapter = (PlaylistAdapter) m_recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(audioPlaylist);
						}
					}
				else
					{
					audioService.setPlaylist(m_playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					}

				if (m_autoPlayTrackIndex >= 0)
					{
					playTrack(m_autoPlayTrackIndex);
					m_autoPlayTrackIndex = -1;
					m_autoPlayPending = false;
					return;
					}

				if (m_autoPlayPending)
					{
					playTrack(0);
					m_autoPlayPending = false;
					}
				}
			}

		@Override
		public final void onServiceDisconnected(ComponentName name)
			{
			// Only the bound flag drops; audioService keeps its last value.
			serviceBound = false;
			}
		};

	/**
	 * On connect, selects audio_cache.dat as the cache file and then calls mergeAndDelete with
	 * this activity's own cache file name; on disconnect, the bound flag and m_cacheListener are
	 * cleared.
	 */
	private ServiceConnection m_cacheServiceConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
			{
			m_audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			m_cacheServiceBound = true;
			m_audioCacheService.selectFile("audio_cache.dat");
			m_audioCacheService.mergeAndDelete("Audio266229_cache.dat");
			}

		@Override
		public final void onServiceDisconnected(ComponentName name)
			{
			m_cacheServiceBound = false;
			m_cacheListener = null;
			}
		};

	/**
	 * Each tick flips the current-time text between visible and invisible; the flag flips only
	 * while the view exists.
	 */
	private BlinkTimer m_blinkController = new BlinkTimer(new Runnable()
		{
		@Override
		public final void run()
			{
			if (m_currentTimeTextView != null)
				{
				if (m_blinkVisible)
					m_currentTimeTextView.setVisibility(View.VISIBLE);
				else
					m_currentTimeTextView.setVisibility(View.INVISIBLE);

				m_blinkVisible = !m_blinkVisible;
				}
			}
		});

	/**
	 * Copies the service position to the seek bar and time text, and reschedules itself every
	 * second while audio plays; a position of -1 shows 0:00. It ends once playback stops, or when
	 * the service or seek bar is gone.
	 */
	private Runnable m_progressUpdater = new Runnable()
		{
		@Override
		public final void run()
			{
			if (audioService != null && m_playerSeekBar != null)
				{
				final int currentPosition = audioService.getCurrentPosition();

				if (currentPosition != -1)
					{
					m_playerSeekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
				else
					{
					m_playerSeekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
					}

				if (audioService.isPlaying())
					m_playerSeekBar.postDelayed(Audio266229.this.m_progressUpdater, PLAYER_SEEK_UPDATE_INTERVAL_MILLISECONDS);
				}
			}
		};

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			final String action = intent.getAction();

			if (!"com.evretec.ringtones.SetRingtoneService.RINGTONE_SET".equals(action))
				{
				"com.evretec.ringtones.SetRingtoneService.ERROR".equals(action);
				}
			}
	}

	/**
	 * LOADED and EXPANDED both take the manager's static current playlist, apply the saved repeat
	 * and shuffle modes, carry playback over with transferServicePlaylist and redraw; LOADED also
	 * saves the playlist back, and EXPANDED ends the refresh progress. NOT_LOADED starts an
	 * expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			final String action = intent.getAction();

			if ("com.evretec.ringtones.Audio266229.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
				boolean serviceShouldRestartPlaylist = false;

				// Decided before m_playlist is replaced: the service is given the new playlist
				// afterwards when it had none or held this same list.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(m_playlist)))
					serviceShouldRestartPlaylist = true;

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist playlist = Audio266229_PlaylistManager.getCurrentPlaylist();

				if (playlist != null)
					{
					m_playlist = playlist;
					m_playlist.repeatMode = repeatMode;
					m_playlist.shuffleMode = shuffleMode;

					transferServicePlaylist(m_playlist);
					refreshPlaylistView();
					savePlaylist();

					if (serviceShouldRestartPlaylist)
						{
						audioService.setPlaylist(m_playlist);
						audioService.playerType = 1;
						}
					}
				}
			else if ("com.evretec.ringtones.Audio266229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
				expandPlaylist();
				}
			else if ("com.evretec.ringtones.Audio266229.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
				boolean serviceShouldRestartPlaylist = false;

				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(m_playlist)))
					serviceShouldRestartPlaylist = true;

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist playlist = Audio266229_PlaylistManager.getCurrentPlaylist();

				if (playlist != null)
					{
					m_playlist = playlist;
					m_playlist.repeatMode = repeatMode;
					m_playlist.shuffleMode = shuffleMode;

					transferServicePlaylist(m_playlist);
					refreshPlaylistView();

					if (serviceShouldRestartPlaylist)
						{
						audioService.setPlaylist(m_playlist);
						audioService.playerType = 1;
						}
					}

				endRefresh();
				}
			else if ("com.evretec.ringtones.Audio266229.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				{
				}
			else if ("com.evretec.ringtones.Audio266229.PlaylistManager.broadcast.ERROR".equals(action))
				{
				final String statusText = intent.getStringExtra("com.evretec.ringtones.PlaylistManager.extra.STATUS");

				if (statusText != null)
					{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING ends the progress.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status)
						{
						case ERROR_EXPANDING:
							endRefresh();
							break;
						default:
							break;
						}
					}
				}
			}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			final String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this playlist, so playback of
			// another list leaves this screen unchanged.
			if (!isPlaylistPlaying())
				return;

			if ("com.evretec.ringtones.broadcast.STATE_CHANGED".equals(action))
				{
				// The state and player-type extras are read without being stored; any state change
				// redraws every row.
				intent.getStringExtra("com.evretec.ringtones.extra.STATE");
				intent.getIntExtra("com.evretec.ringtones.extra.PLAYER_TYPE", 0);

				final RecyclerView.Adapter adapter = m_recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			else if ("com.evretec.ringtones.broadcast.POSITION_CHANGED".equals(action))
				{
				if (m_playerSeekBar != null)
					{
					// A missing position extra defaults to 0.
					final int position = intent.getIntExtra("com.evretec.ringtones.extra.SEEK_POSITION", 0);
					m_playerSeekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
					}
				}
			else if ("com.evretec.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				}
			else if ("com.evretec.ringtones.broadcast.TRACK_CHANGED".equals(action))
				{
				}
			else if ("com.evretec.ringtones.broadcast.ERROR".equals(action))
				{
				final String errorMessage = intent.getStringExtra("com.evretec.ringtones.extra.ERROR_MESSAGE");

				// Errors replace the title text and are kept in m_statusText for recreation.
				if (errorMessage != null)
					setTrackTitle(errorMessage);
				}
			}
	}
	}
