/*
 * Runs the list screen for one fixed playlist id. onCreate builds the list straight from the
 * R.array.Audio615883_* resources, or asks Audio615883_PlaylistManager to load or expand a JSON
 * file, and PlaylistManagerReceiver installs whatever the manager returns. onStart binds
 * AudioService and AudioCacheService and registers four local receivers; onStop undoes all of it.
 * After a matching reconnect the activity and the service can share one Playlist object. The
 * ringtone flow is carried across dialogs, the settings screen and permission results by
 * pendingRequestCode and pendingTrackIndex. The info flow is carried by dialogs 2 and 3 and the
 * trackInfo fields.
 */
package quasatix.five.books.of.moses.part2;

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
import android.graphics.PorterDuff;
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
import android.support.v4.content.LocalBroadcastManager;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The playlist screen. It binds to AudioService for playback and sends its commands as
 * startService intents. It listens on local broadcasts for player, ringtone and playlist-manager
 * events, and keeps its list synced with AudioCacheService download states.
 */
public class Audio615883 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextListener
{
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Every use checks it for
     * null, because clicks and broadcasts can arrive before the connection is made.
     */
    private AudioService audioService;
    /**
     * Stays -1 until onCreate reads the application's theme. It is only passed on to
     * AppThemeHelper.getAppLabel.
     */
    int themeId = -1;
    /**
     * Looked up once in onCreate and used without null checks from then on.
     */
    protected RecyclerView recyclerView;
    /**
     * Shared by refreshList, which scrolls to the saved row, and savePosition, which records the
     * first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the context menu group (1–3) across the permission and settings round trips; -1 means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index for the pending request; -1 means nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Null until onCreate builds a list or the manager delivers one. After a matching reconnect it
     * can be the service's own object, so changes made to it reach playback without another
     * hand-off.
     */
    private Playlist playlist;
    /**
     * Non-null exactly while registered. onStart creates and registers it, and onStop unregisters
     * it and sets it back to null; the other three receivers follow the same pattern.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The last title passed to setTrackTitle. It is compared with the no_track string to decide
     * whether a title may be replaced, and it is saved as StatusText.
     */
    private String statusText;
    /**
     * The view references are filled lazily by their setters. onStop nulls trackTitleView and
     * seekBar, so the next screen session looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * The last toolbar background colour, copied onto the control bar by onToolbarSwatchReady.
     */
    private int themeColor;
    private Toast toast = null;
    /**
     * These initial values are overwritten by applyThemeColors during onCreate. colorNormal tints
     * the ordinary controls and colorActive tints the shuffle and repeat indicators.
     */
    private int colorNormal = -536870913;
    private int colorActive = -536870913;
    /**
     * serviceBound follows the playback connection. serviceBinding is true from a bindService call
     * until onStop, which keeps onStart and playTrack from binding a second time while the first
     * connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These switches gate both the context menu entries and the matching actions in
     * onContextItemSelected. Nothing in this class changes them from true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Phase of the blink. It is false at first, so the first tick hides the time label.
     */
    private boolean blinkState = false;
    /**
     * Main-thread handler used to post dialog changes from fetch callbacks and error paths.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when absent. Whichever of
     * onServiceConnected or refreshList first sees both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Playback connection. On connect it refreshes the controls, reconciles the service's playlist
     * with this screen's, starts any pending auto-play and redraws the mode indicators.
     */
    private ServiceConnection playlistConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries the service reference. A null result leaves audioService null and
            // skips every step below that needs the service.
            AudioServiceBinder binder = (AudioServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first, so the seek bar and title reflect the service before
            // the lists are reconciled below.
            updateControls();
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                // A player paused on this playlist restarts the blinking time label, because
                // onStop and a new activity instance start with it still.
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                {
                    if (blinkRunner != null)
                        blinkRunner.start();
                }
            }

            if (null != playlist)
            {
                if (null != audioService)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service playlist that has items is kept, and adopted here only if it
                    // matches ours. An empty or missing one is replaced by this screen's list in
                    // the else branch.
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (playlist.matches(servicePlaylist))
                        {
                            // From here the activity and the service share one Playlist object.
                            // Shuffle, repeat and current-index changes made through playlist are
                            // seen by the service without another setPlaylist call.
                            playlist = servicePlaylist;

                            // The same two resets follow every setPlaylist in this class; keep
                            // them together when adding another hand-off.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // The adapter is switched to the shared object, so the rows show the
                            // order in which the service will play.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        // The service had nothing to play, so it takes this screen's list without
                        // starting playback.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // The intent's AutoPlayTrack index is consumed once and reset to -1, so a
                    // later rebind in onStart does not start the same track again. An explicit
                    // index takes precedence over autoPlayPending, which always starts from track
                    // 0.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators are drawn from the stored modes read through getShuffleMode and
            // getRepeatMode, not from what the service reports.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the context menu actions call cacheService directly instead of sending
     * intents. The cache file is selected before the per-screen file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            AudioServiceBinder binder = (AudioServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFile("Audio615883_cache.dat");
            // A fresh sync task starts on every connect. onStop cancels and drops the previous one
            // through cancelCacheSync.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio615883.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Cleared so that onStop does not unbind again and the next onStart binds afresh.
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Toggles the current-time label on each tick while paused. stopBlinking stops it and forces
     * the label visible, so it never stays hidden.
     */
    private BlinkController blinkRunner = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Traced through: blinkState starts false, so tick one hides the label and sets it
                // true, and tick two shows the label and sets it false again.
                int visibility = blinkState ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * A position of -1 is displayed as 0:00. The runner stops rescheduling itself as soon as the
     * service is no longer playing.
     */
    private Runnable progressRunner = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // The position uses the same units as the seek bar's maximum, which
                    // updateControls sets from getDuration, and as TimeFormatter's input.
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else
                    {
                        // -1 is passed to setProgress as it is; SeekBar clamps progress to its
                        // range, so the bar shows the start.
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    // Posted on the seek bar, so it runs on the main thread. The one-second delay
                    // sets how often the time label moves.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunner, 1000);
                }
            }
        }
    };

    /**
     * The request code and track index are kept in fields because the answer arrives later in
     * onRequestPermissionsResult or through the rationale dialog's button. Every path that ends
     * without acting resets both fields to -1.
     */
    private void checkStoragePermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Checked on every request, so once the permission is granted the action runs at once with
        // no dialog.
        int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale is offered when the user denied the permission before without asking
            // not to be asked again. Its positive button leads to the same request as the else
            // branch below.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than requestCode so that the code
                                        // stored when the dialog opened is the one requested.
                                        ActivityCompat.requestPermissions(
                                                Audio615883.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // The system's answer arrives in onRequestPermissionsResult with this same request
                // code, together with pendingTrackIndex stored above.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Request codes are the context menu group ids: 1 ringtone, 2 notification, 3 alarm.
            // Group 3 maps to TYPE_ALARM, which is the value getRingtoneTypeName expects for
            // an alarm sound.
            switch (requestCode)
            {
                case 1: setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Dispatches one context menu choice by its group id: 6 track info, 1 to 3 the three sound
     * types, 4 share, 11 download and play, 12 queue a download, 13 cancel it, 14 and 15 play, 16
     * pause, 17 stop, 18 reset progress and 19 delete the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items are added as menu.add(group, position, ...), so the item id is the track index and
        // the group id selects the action. An id of -1 belongs to some other menu and goes to
        // super.
        final int idx = item.getItemId();
        if (idx == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case 6:
                // Track info
                if (playlist != null)
                {
                    // A null item shows nothing, and the choice still counts as handled.
                    AudioItem audioItem = playlist.itemAt(idx);
                    if (audioItem != null)
                    {
                        audioItem.source.isLiveStream();
                        pendingItem = audioItem;
                        // Dialog 3 is the progress dialog. onPrepareDialog starts the tag or
                        // metadata fetch for pendingItem, so pendingItem must be set before
                        // showDialog.
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // Each sound type first needs WRITE_SETTINGS. Without it, showWriteSettingsDialog
                // sends the user to the system screen, and onActivityResult(50) resumes with the
                // storage check; with it, the storage check and setAsRingtone follow at once.
                if (ringtoneEnabled)
                {
                    // Set as Ringtone
                    if (canWriteSettings())
                    {
                        checkStoragePermission(1, idx);
                    }
                    else
                    {
                        showWriteSettingsDialog(1, idx);
                    }
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    // Set as Notification Sound
                    if (canWriteSettings())
                    {
                        checkStoragePermission(2, idx);
                    }
                    else
                    {
                        showWriteSettingsDialog(2, idx);
                    }
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    // Set as Alarm Sound
                    if (canWriteSettings())
                    {
                        checkStoragePermission(3, idx);
                    }
                    else
                    {
                        showWriteSettingsDialog(3, idx);
                    }
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    // Share
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.itemAt(idx);
                        if (audioItem != null)
                        {
                            // describeItem already wraps the text in R.string.listening_to. The
                            // app-label fallback covers an empty result.
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppThemeHelper.getAppLabel(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case 11:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.itemAt(idx);
                    if (audioItem != null)
                    {
                        // Live streams and non-streamable items are never downloaded, so this
                        // group does nothing for them.
                        if (audioItem.isStreamable() && !audioItem.source.isLiveStream())
                        {
                            final int requestCode = IdGenerator.next();

                            // The playlist and title are captured now, because the play intent is
                            // built for a moment when the activity may no longer exist.
                            final Playlist p = playlist;
                            final String trackTitle = audioItem.title;
                            // Sent to AudioService once the download finishes. It carries the
                            // track index, the playlist owner name, the manager's action prefix
                            // and a PendingIntent that reloads Audio615883_playlist.json. This
                            // lets playback resume even if the activity is gone by then.
                            Intent broadcastIntent = new Intent("quasatix.five.books.of.moses.part2.audio.action.PLAY", null, Audio615883.this, AudioService.class);
                            broadcastIntent.putExtra("quasatix.five.books.of.moses.part2.extra.TRACK_INDEX", idx);
                            // Player type 0 is the same value onStart and the Play button send.
                            broadcastIntent.putExtra("quasatix.five.books.of.moses.part2.extra.PLAYER_TYPE", 0);
                            if (p != null)
                            {
                                broadcastIntent.putExtra("quasatix.five.books.of.moses.part2.extra.PLAYLIST_ID", p.ownerName);
                            }
                            broadcastIntent.putExtra("quasatix.five.books.of.moses.part2.extra.PLAYLIST_MANAGER_PREFIX", Audio615883_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                            {
                                broadcastIntent.putExtra("quasatix.five.books.of.moses.part2.extra.TITLE", trackTitle);
                            }

                            // The load intent names the same JSON file that loadPlaylist and
                            // savePlaylist use, so the list that plays afterwards is the one this
                            // screen saved.
                            Intent loadIntent = Audio615883_PlaylistManager.createLoadIntent(Audio615883.this, "Audio615883_playlist.json");
                            broadcastIntent.putExtra("quasatix.five.books.of.moses.part2.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio615883.this, IdGenerator.next(), loadIntent, 0));

                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // PendingIntents with an equal intent and request code are reused with
                            // their old extras, so a shared code would let one download auto-play
                            // another track's index. The load intent above gets its own code for
                            // the same reason.
                            final PendingIntent pendingIntent = PendingIntent.getService(Audio615883.this, requestCode, broadcastIntent, 0);
                            if (pendingIntent != null)
                            {
                                // With a bound cache service the download is started directly.
                                // Otherwise the same request goes to AudioCacheService as a
                                // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent
                                // attached.
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.url, false, true, pendingIntent);
                                }
                                else
                                {
                                    // Start the download...
                                    Intent cacheIntent = new Intent("quasatix.five.books.of.moses.part2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("quasatix.five.books.of.moses.part2.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("quasatix.five.books.of.moses.part2.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("quasatix.five.books.of.moses.part2.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // Returning here skips the analytics calls below, but the menu
                                // item still counts as handled.
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.itemAt(idx);
                    if (audioItem != null)
                    {
                        if (audioItem.isStreamable() && !audioItem.source.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                // The enqueue carries no play intent, so a queued download does
                                // not start playback. The fallback intent below sets AUTOPLAY
                                // false to match.
                                cacheService.enqueueDownload(audioItem.url);
                            }
                            else
                            {
                                // Start the download...
                                Intent intent = new Intent("quasatix.five.books.of.moses.part2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quasatix.five.books.of.moses.part2.extra.FROM_URI", audioItem.url);
                                intent.putExtra("quasatix.five.books.of.moses.part2.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; without one this group does nothing but
                // still counts as handled.
                if (playlist != null && cacheService != null)
                {
                    final AudioItem audioItem = playlist.itemAt(idx);
                    if (audioItem != null)
                    {
                        // cancel the download
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case 14:
            case 15:
                // Both groups play the chosen row through playTrack, which also hands the whole
                // playlist to the service.
                playTrack(idx);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only on the track the service is currently playing from
                    // this playlist. For any other row these groups do nothing.
                    boolean idxMatches = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(idx);

                    if (idxMatches)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean idxMatches = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(idx);

                    if (idxMatches)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;
                    // For the current track, playback is sought to 0 and the saved progress
                    // cleared. For another track, only the saved progress is cleared, which needs
                    // a bound cache service. The list is redrawn only when one of these happened.
                    boolean idxMatches = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(idx);

                    if (idxMatches)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.urlAt(idx), 0);
                        }

                        reset = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.urlAt(idx), 0);
                        reset = true;
                    }

                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.itemAt(idx);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.url);
                        }
                        else
                        {
                            // Without a bound cache service the delete is sent as an intent, so it
                            // works whether or not the service is already running.
                            Intent intent = new Intent("quasatix.five.books.of.moses.part2.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("quasatix.five.books.of.moses.part2.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                // Unknown groups, including menus this class does not build, go to the normal
                // handling.
                return super.onContextItemSelected(item);
        }

        // Every recognised group reports the choice as handled, even when a guard skipped the
        // action, for example group 13 with no cache service.
        return true;
    }

    /**
     * Builds the share line from the item's tags. For example, title "T", album "A" and year "Y"
     * gives "T (A, Y)". With no title the url is used alone. The result is always passed through
     * R.string.listening_to.
     */
    private String describeItem(AudioItem audioItem)
    {
        String shareText = "";

        if (audioItem != null)
        {
            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                shareText = audioItem.title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Worked examples: title T with only artist R gives T (R); title T with album A
                // and year Y gives T (A, Y); title T with no tags stays T.
                if (hasAlbum || hasArtist || hasYear)
                {
                    StringBuilder sb = new StringBuilder(shareText).append(" (");

                    // Album, artist and year always appear in that order, each joined to the
                    // previous one by a comma and a space.
                    if (hasAlbum)
                    {
                        sb.append(album);
                        if (hasArtist)
                            sb.append(", ").append(artist);
                        if (hasYear)
                            sb.append(", ").append(year);
                    }
                    else if (hasArtist)
                    {
                        sb.append(artist);
                        if (hasYear)
                            sb.append(", ").append(year);
                    }
                    else if (hasYear)
                    {
                        sb.append(year);
                    }

                    sb.append(")");

                    shareText = sb.toString();
                }

                // The url is appended only when the item reports hasUrlSuffix. A space separates
                // it from any text already built.
                if (audioItem.hasUrlSuffix())
                {
                    StringBuilder sb = new StringBuilder(shareText);
                    if (shareText.length() > 0)
                        sb.append(" ");
                    sb.append(audioItem.url);
                    shareText = sb.toString();
                }
            }
            else
            {
                // With neither a title nor a url, the empty text still goes through listening_to.
                if (audioItem.url != null && audioItem.url.length() > 0)
                {
                    shareText = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /**
     * maxAge is in milliseconds and is passed straight to the playlist manager. onCreate and
     * onRestart pass 24 hours (24*60*60*1000 = 86,400,000); onCreate passes 0 when a track-info
     * dialog is being restored.
     */
    private void loadPlaylist(long maxAge)
    {
        // The action is specific to this screen's manager. PlaylistManagerReceiver installs the
        // list on PLAYLIST_LOADED and starts an expansion on PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.action.LOAD", null,
                this, Audio615883_PlaylistManager.class);
        intent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.FILENAME", "Audio615883_playlist.json");
        intent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener and are told apart by the which argument. Back or a tap
        // outside the dialog reaches only cancelListener, so both listeners must clear the pending
        // state.
        Dialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();

        alertDialog.show();
    }

    /**
     * Clears the pending fetch state before posting, so a cancel from the progress dialog after
     * this point finds no task to cancel. The dialog swap is posted to handler so it runs on the
     * main thread even when the callback did not.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamStatus status)
    {
        resetTrackInfo();

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog both dismisses the progress dialog and forgets it, so it is not
                    // restored if the activity is recreated.
                    removeDialog(3);

                    // With no status only the title is shown. Otherwise the status title is
                    // appended after a blank line, and the stream's status, listener counts and
                    // bitrate fill the shoutcast section.
                    if (null == status || status == StreamStatus.none())
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // For example, item title News with status title Live gives News, two line
                        // separators, then Live. An empty status title leaves just News.
                        trackInfoTitle = (status.getTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + status.getTitle() : audioItem.title);
                        // online 0 selects the offline text and any other value selects online.
                        // Each line below is one stream figure, joined by the platform line
                        // separator.
                        trackInfoShoutcast =
                                getString(status.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator +
                                getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, status.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, status.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, status.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    resetInfoScroll();
                    // The flag must be true before showDialog(2), because onPrepareDialog fills
                    // the dialog only while it is set.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.url);
                }
            });
        }
    }

    /**
     * The fetch is over: nothing is pending any more.
     */
    void resetTrackInfo()
    {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * A new info dialog always starts at the top. onPrepareDialog scrolls to infoScrollY, and
     * only a saved state restores a different offset.
     */
    void resetInfoScroll()
    {
        infoScrollY = 0;
    }

    /**
     * Drops the info dialog last shown, so that showDialog(2) builds it afresh for the new track.
     */
    void prepareTrackInfoDialog()
    {
        removeDialog(2);
    }

    /**
     * Only SEQUENTIAL and unknown modes reset the drawable. SHUFFLE keeps the current drawable and
     * only changes the tint to colorNormal.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // Without the indicator in the layout nothing changes.
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    // SEQUENTIAL draws the shuffle icon tinted colorActive and SHUFFLE keeps it
                    // tinted colorNormal. SRC_IN replaces the icon's own colour with the tint
                    // while keeping its shape.
                    color = colorActive;
                    break;

                case SHUFFLE:
                    color = colorNormal;
                    break;

                default:
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is applied to both the activity's list and the service's list, then persisted, then
     * announced. An empty or null message skips the toast, which the menu path relies on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // shuffle reorders the local list at once, so the rows change order on the next
                // redraw.
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When both references are one object (see onServiceConnected), shuffling playlist
                // above already reordered the service list. sameOrder then holds and a second
                // shuffle is skipped, so the order the user sees is the order that plays.
                boolean needsShuffle = true;
                if (playlist != null)
                {
                    needsShuffle = !servicePlaylist.sameOrder(playlist);
                }

                if (needsShuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored under the enum constant's name and read back with valueOf in
                // getShuffleMode. Renaming a ShuffleMode constant makes valueOf throw
                // IllegalArgumentException for users who already have the old name saved.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode called right afterwards, for
                // example by onPrepareOptionsMenu, already reads the new value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF shows the plain repeat icon tinted colorActive. ALL_TRACKS shows the same icon and
     * ONE_TRACK the repeat-one icon, and both end tinted colorNormal, because the setColorFilter
     * after the switch is the last one applied.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null)
        {
            int color = colorNormal;

            switch (mode)
            {
                // Any unlisted mode is drawn like OFF.
                default:
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = colorActive;
                    break;

                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getThemeColor(Audio615883.this,
                            R.attr.colorPrimary));
                    color = colorNormal;
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
            }

            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applied to the service first, then to the local list, then persisted under REPEAT_MODE. The
     * stored value is what getRepeatMode and the menu check marks read back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            // The service receives the mode through its own setter. The local field is set as
            // well, because the two lists are not always one object.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // commit writes synchronously, so onPrepareOptionsMenu called right after reads
                // the new mode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * A playing state counts only when the service holds this activity's playlist. Exactly one of
     * play and pause is visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // For example, a service playing another screen's list leaves isPlaying false, so this
        // screen keeps showing Play.
        boolean isPlaying = false;
        if (playing)
            isPlaying = isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null url other than the last stream whose metadata fetch failed. A null url
     * always counts as already seen.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null && !url.equals(noStatusPageUrl));
    }

    /**
     * Static and given the activity explicitly because CacheSyncTask calls it from a background
     * thread. Without a bound cache service or a file name it reports false.
     */
    private static boolean isCachedFile(Audio615883 activity, String fileName)
    {
        // The stored file name is turned into a path by the cache service before the existence
        // check, which reads the file system on the calling thread.
        return activity.cacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the request the same way checkStoragePermission does, then asks the user to open the
     * system write-settings screen. A positive answer keeps both fields, so onActivityResult can
     * resume the same request.
     */
    private void showWriteSettingsDialog(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package name in this Uri must equal the app's application id, or
                            // the settings screen opens for a different or unknown app.
                            intent.setData(Uri.parse("package:quasatix.five.books.of.moses.part2"));
                            // Request code 50 is the one onActivityResult checks to resume the
                            // pending ringtone request.
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * One Toast is reused, so quick repeated shuffle or repeat taps replace the visible text
     * instead of queueing several toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looked up on first use; if the layout lacks the label, nothing is shown.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * An activeColor of -1 means the color is derived from the toolbar theme. If that attribute is
     * missing, colorNormal keeps its previous value. colorActive is colorNormal blended toward the
     * toolbar style; the shuffle and repeat indicators use it and every other control uses
     * colorNormal.
     */
    private void applyThemeColors(int activeColor)
    {
        if (activeColor == -1)
        {
            int attrRes = ThemeUtils.getAttrRes(Audio615883.this, R.attr.toolbar_theme);
            if (attrRes != 0)
            {
                int style = ThemeUtils.themeOf(Audio615883.this, attrRes);
                // colorNormal becomes the contrast colour that ThemeUtils computes for the toolbar
                // style.
                activeColor = ThemeUtils.contrastOf(style);
                this.colorNormal = activeColor;
            }
        }
        else
        {
            this.colorNormal = activeColor;
        }

        // colorActive starts equal to colorNormal, so without a toolbar_theme attribute the
        // indicators and the other controls share one colour.
        this.colorActive = colorNormal;

        int attrRes = ThemeUtils.getAttrRes(this, R.attr.toolbar_theme);
        if (attrRes != 0)
        {
            int style = ThemeUtils.themeOf(this, attrRes);
            this.colorActive = ThemeUtils.accentColorOf(style, colorNormal);
        }

        // Every control except the shuffle and repeat indicators is tinted colorNormal. A view the
        // layout lacks is skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(colorNormal);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(colorNormal);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(colorNormal);
    }

    /**
     * Refuses when external storage is not mounted, the index is invalid, the item is a live
     * stream, or a ringtone is requested on a device without telephony. Otherwise the item, the
     * playlist folder and the type are handed to SetRingtoneService.
     */
    private void setAsRingtone(final int idx, int ringtoneType)
    {
        // The request goes ahead only while external storage is mounted; otherwise a toast names
        // the requested sound type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                // isValidIndex guards the lookup, so an invalid index ends in the
                // could-not-get-item toast.
                if (playlist.isValidIndex(idx))
                    audioItem = playlist.itemAt(idx);

                if (audioItem != null)
                {
                    if (audioItem.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // TYPE_RINGTONE is the phone ringtone. Notification and alarm sounds stay
                        // allowed without telephony.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The outcome comes back as one of the two broadcasts that
                            // SetRingtoneReceiver is registered for in onStart.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("quasatix.five.books.of.moses.part2.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("quasatix.five.books.of.moses.part2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("quasatix.five.books.of.moses.part2.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText mirrors the shown title so it survives recreation through onSaveInstanceState and
     * can be compared with no_track.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Selects idx locally, hands the whole list to the service and asks it to play that index. The
     * service is bound first if no connection exists yet.
     */
    private void playTrack(int idx)
    {
        // The index is set even when no item or service is available. A later Play press then
        // starts from this track.
        if (playlist != null)
            playlist.setCurrentIndex(idx);

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter rather than the playlist. With no adapter yet,
        // or a position the adapter cannot resolve, nothing is sent to the service.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(idx) : null;
        if (audioItem != null)
        {
            // Also send playlist
            if (audioService != null)
            {
                // The whole list is handed over before the play intent, so TRACK_INDEX refers to
                // this list and not to one the service held before.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("quasatix.five.books.of.moses.part2.extra.TRACK_INDEX", idx);
                startService(intent);

                // Nulling the cached view makes the next updateControls take the title from the
                // service, since it only overwrites the title when trackTitleView is null or shows
                // no_track.
                trackTitleView = null;

                if (!serviceBound)
                {
                    serviceBinding = true;
                    // The play intent itself is used to bind. onServiceConnected then refreshes
                    // the controls, so updateControls is called here only when already bound.
                    bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value throws, so
     * callers must map menu group 3 to TYPE_ALARM first.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static String getEventName()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * An empty playlist with the same id, owner and current modes is staged on the manager before
     * EXPAND is sent. The manager fills it from the resource arrays, saves it because
     * SAVE_AFTER_EXPANDING is set, and answers with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        // The four resource arrays put on this intent are the same ones onCreate builds a direct
        // playlist from.
        Intent intent = new Intent("quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio615883_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        // Must stay identical to the id built in onCreate, or expanded and directly built
        // playlists will be treated as different lists.
        builder.id = "Audio615883/playlist_1060029_725917_615883";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = Audio615883.this.getClass().getName();

        Playlist p = builder.build();
        Audio615883_PlaylistManager.setCurrentPlaylist(p);

        intent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio615883_track_files);
        intent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio615883_track_titles);
        intent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio615883_track_descriptions);
        intent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio615883_track_types);
        intent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.FILENAME", "Audio615883_playlist.json");
        intent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED, or a status of ERROR_EXPANDING, reaches
        // PlaylistManagerReceiver.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, so scroll position and
     * row state are kept across reloads.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            // This activity fills all three roles the adapter takes, so row clicks arrive in
            // onItemClick and long presses in onCreateItemContextMenu.
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio615883));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scrolling position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // Read from the activity's own preferences file, which savePosition writes. Shuffle
            // and repeat use the separate getPrefs file.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // If the track was supposed to be automatically played later, check for it now
        if (playlist != null && audioService != null)
        {
            // A waiting auto-play starts only if the service is idle, or paused on a different
            // playlist. The request is cleared either way, so it never fires twice.
            if (autoPlayTrack >= 0)
            {
                // Worked cases: an idle service plays the track, and so does a service paused on
                // another playlist. A service playing, or paused on this playlist, keeps going,
                // and the request is dropped.
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isIdle() ||
                        (audioService.isPaused() && !matches))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean matches = playlist.matches(audioService.getPlaylist());

                if (audioService.isIdle() ||
                        (audioService.isPaused() && !matches))
                    playTrack(0);

                autoPlayPending = false;
            }
        }
    }

    /**
     * One file name for the shuffle and repeat modes. Any screen using the same name shares those
     * settings.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("quasatix.five.books.of.moses.part2.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode drives the indicator, the menu check marks, the repeat button's cycle and
     * every playlist this screen builds or installs.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            String value = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant. The null fallbacks below are reached only when getPrefs returns null.
            mode = Playlist.RepeatMode.valueOf(value);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Read by the shuffle toggle, the menu check marks and every playlist this screen builds or
     * installs; with nothing stored it is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            String savedShuffleMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same rule as the repeat mode: an unknown stored name throws instead of falling back
            // to SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleMode);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row; -1, meaning no row is fully visible, is stored as 0. The
     * player state and current track are saved too when a playlist exists.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION)
                currentIndex = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor ed = preferences.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", currentIndex);

                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.currentIndex());
                    }

                    // commit writes synchronously, so the row is on disk before onPause returns.
                    ed.commit();
                }
            }
        }
    }

    /**
     * This means the service holds a playlist matching ours, not that audio is currently audible.
     * Paused and stopped states also pass.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Before API 23 WRITE_SETTINGS is granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony, so ringtone options stay
        // available rather than hidden.
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the options menu has not been created yet, the request is remembered in progressWhenReady
     * and onCreateOptionsMenu shows the progress once refreshItem exists.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears progressWhenReady, so a menu created later does not show the spinner again.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressWhenReady = false;
    }

    /**
     * Saved in instance state, so a spinner requested before the menu existed appears after
     * recreation too.
     */
    private boolean progressWhenReady;
    /**
     * True for expandable playlists. onCreateOptionsMenu keeps the refresh item only while it is
     * set, and it is saved in instance state.
     */
    private boolean needRefresh;

    /**
     * Null whenever the menu lacks the refresh item, which turns both spinner methods into flag
     * updates only.
     */
    private MenuItem refreshItem;

    /**
     * Package-private so helper classes in this package can set it. It is true while dialog 2
     * should show info, and the dialog's OK button or a cancel clears it.
     */
    boolean showingTrackInfo;

    /**
     * Computed from the track types and files. It chooses between direct building and loading, and
     * decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private PlaybackHelper cacheController;
    private boolean retained;
    /**
     * Set by cacheConnection. Menu actions call it directly when it is non-null and fall back to
     * intents otherwise.
     */
    private AudioCacheService cacheService;
    /**
     * Takes bindService's return value in onStart, so it is already true once a bind is accepted,
     * before the connection arrives.
     */
    private boolean cacheBound;
    /**
     * The running sync, kept so that cancelCacheSync can stop it.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean autoPlayPending;
    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    private View infoView;

    /**
     * Text of each info section. They are package-private so fetch callbacks can fill them;
     * onPrepareDialog renders them and onSaveInstanceState carries them through recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, applied by onPrepareDialog after layout.
     */
    int infoScrollY;
    /**
     * The item whose info is being fetched. It is saved as GettingTrackInfo, and a restored value
     * makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Url of the last live stream whose status page could not be used. It is volatile, so a write
     * from another thread is seen by isNewUrl on the main thread.
     */
    volatile String noStatusPageUrl;

    /**
     * Handle of the running fetch, used by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask pendingTask;

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. It runs
     * on start, on connection, after a play request and after a playlist load.
     */
    private void updateControls()
    {
        // Looked up on every call because onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Without a bound service, or when the service holds another playlist, every control
            // is reset to an idle state: times 0:00, title no_track, no blinking.
            if (audioService == null || !isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                // A service without a track keeps the bar enabled at 0 and leaves the time labels
                // as they were.
                if (audioService.hasTrack())
                {
                    // The maximum is set before the progress, so a position beyond the old maximum
                    // is not clamped.
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is used only when no title is shown yet or it is the
                    // no_track placeholder. A title set from a broadcast is not replaced.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // progressRunner keeps rescheduling itself every 1000 ms only while the
                    // service reports playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunner, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call; the old one is replaced, not added to.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Dragging always updates the time label, but playback is sought only when
                        // the service plays this playlist.
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The service's playing flag is filtered again inside updatePlayPauseButtons,
                // which requires the service to hold this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // save playlist
    private void savePlaylist()
    {
        // The current playlist is staged on the manager before SAVE is sent, since the intent
        // carries only the file name.
        Intent intent = new Intent("quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.action.SAVE", null,
                this, Audio615883_PlaylistManager.class);
        intent.putExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.FILENAME", "Audio615883_playlist.json");
        Audio615883_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stopping also forces the label visible, because the blink could have left it hidden.
     */
    private void stopBlinking()
    {
        // This needs the time label to have been looked up already; before that there is nothing
        // to stop or show.
        if (blinkRunner != null && currentTimeView != null)
        {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the current track when it is the same list
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // The service keeps its own list unless it is the same object as ours or matches
        // newPlaylist. If it matches, the playing track's index is carried into newPlaylist: the
        // service's index is kept when it still points at the item being played, otherwise the
        // item is looked up by identity and then by url. A result of -1 leaves newPlaylist's own
        // index.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // Callers assign playlist = newPlaylist before calling, so this compares the
                // service list with the new list, not the one it replaced.
                if (!servicePlaylist.isSameAs(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // Example: if service index 3 still points at the playing item, 3 is carried
                    // over. If item 3 is now another track, the playing item is looked up in
                    // newPlaylist, say at index 5, and 5 becomes current.
                    int pendingIndex = servicePlaylist.currentIndex();
                    if (pendingIndex == -1 ||
                            !AudioItem.sameTrack(servicePlaylist.itemAt(pendingIndex), audioService.getCurrentItem()))
                    {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null)
                        {
                            pendingIndex = newPlaylist.indexOf(ai);
                            if (pendingIndex == -1)
                                pendingIndex = newPlaylist.indexOfUrl(ai.url);
                        }
                        else
                        {
                            pendingIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves newPlaylist's own current index.
                    if (newPlaylist.isValidIndex(pendingIndex))
                        newPlaylist.setCurrentIndex(pendingIndex);
                }

                // The player state is copied whenever the service had a list, including when both
                // lists are the same object.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // newPlaylist reaches the service here whether or not the service had a list before.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions come from rows no longer bound to an item and are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A color of -1 means no toolbar swatch, and the control bar background stays as it is.
        // textColor is passed on even when it is -1, in which case applyThemeColors derives its
        // own color.
        if (color != -1)
        {
            this.themeColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.themeColor);
        }

        applyThemeColors(textColor);
    }

    /**
     * Group ids here must match the cases in onContextItemSelected. The ringtone entry is also
     * hidden without telephony, and setAsRingtone checks the same condition again.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // A missing playlist or an invalid position adds no entries.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem audioItem = playlist.itemAt(position);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only for an existing item. The item id carries the position to
            // onContextItemSelected.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio615883_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The same array AndromoActivity uses for navigation, so reachability and the navigation
        // entries agree.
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
        // Delegates to the shared static checker, which does not read the style argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                // WRITE_SETTINGS permission result
                if (canWriteSettings())
                {
                    // The stored request resumes only when both the group and the index are still
                    // set. A denied grant clears them.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }

        // Every result, including request code 50, is passed on to super.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private static boolean enabledByDefault = true;
    /**
     * The checker has no state, so one instance serves every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super runs setContentView, installs the toolbar and schedules the delayed ad load before
        // the controls are wired below.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio615883_activity_title);

        // The controls are inflated from a stub in audio_main; without the stub the layout is used
        // as it is.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(ViewStub.NO_ID);
            View controls = stub.inflate();
            if (controls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control sends its clicks to onClick, which switches on the view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(Audio615883.this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(Audio615883.this);

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(Audio615883.this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(Audio615883.this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(Audio615883.this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(Audio615883.this);

        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; there is no null check here, and later code
        // dereferences recyclerView freely.
        recyclerView.setHasFixedSize(true);

        // The same layout manager instance is kept for the activity's life, so savePosition and
        // refreshList work on the view that is shown.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = AppThemeHelper.getThemeId(this);

        boolean restoredInfo = false;

        if (savedInstanceState != null)
        {
            // Saved values are restored first, so the playlist decisions below can see
            // showingTrackInfo and restoredInfo.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            noStatusPageUrl = savedInstanceState.getString("LastBad7Html");
            // A restored pending item marks an interrupted fetch and makes the playlist load below
            // use a max age of 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoredInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading, for example because the activity was recreated
        // during a load, no second request is made and the result comes through
        // PlaylistManagerReceiver. needRefresh is computed only on a fresh start, since otherwise
        // the saved value was restored above.
        if (!Audio615883_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio615883_track_types,
                    R.array.Audio615883_track_files);

            // A playlist that is not expandable is built directly from the resource arrays and
            // shown at once. An expandable one is read from its JSON file, and the refresh action
            // is offered.
            if (!playlistExpandable)
            {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio615883/playlist_1060029_725917_615883";

                Playlist.Builder trackBuilder = builder.withTracks(this,
                        R.array.Audio615883_track_files,
                        R.array.Audio615883_track_titles,
                        R.array.Audio615883_track_descriptions,
                        R.array.Audio615883_track_types);

                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the preferences, so a directly built list starts with the user's
                // last choice.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerName = Audio615883.this.getClass().getName();

                playlist = trackBuilder.build();
                // On this first call refreshList creates the adapter and scrolls to the saved row.
                refreshList();
            }
            else
            {
                // Kick off the fetch
                needRefresh = true;

                // A stale file older than 24 hours is refetched. While a track-info dialog is
                // being restored, the load is requested with a max age of 0.
                if (!showingTrackInfo && !restoredInfo)
                    loadPlaylist(24 * 60 * 60 * 1000L);    // Max age is 24 hours
                else
                    loadPlaylist(0);
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio615883_track_types,
                        R.array.Audio615883_track_files);
                needRefresh = playlistExpandable;
            }

            // A running expansion shows the spinner now, or marks it to appear once the menu
            // exists.
            if (Audio615883_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads are requested now and again by onDelayedAdLoad one second later.
        AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once, at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
        {
            rotation = d.getRotation();
        }

        // -1 makes applyThemeColors derive the colours from the toolbar theme. onPostCreate then
        // calls onToolbarSwatchReady, which applies them again along with the colorPrimary
        // background.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and keeps infoView so onPrepareDialog and onSaveInstanceState can
     * reach its views. Dialog 3 is the progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                // Inflated with no parent. The view lasts until a removeDialog(2) makes the next
                // showDialog(2) inflate a new one.
                infoView = LayoutInflater.from(Audio615883.this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, so onSaveInstanceState stops
                                // recording an open dialog and onPrepareDialog stops filling it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch and removes dialog 3,
                        // so the next showDialog(3) builds it again and onPrepareDialog starts a
                        // new fetch.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            Audio615883.this.removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * The running fetch is cancelled so its callback does not reach a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        // Only the reference is dropped; the binding itself was released in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The screen's own items are inflated first; the base class appends its navigation after
        // them.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled)
        {
            MenuItem shareOption = menu.findItem(R.id.share);
            if (shareOption != null)
            {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareOption != null)
                {
                    shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareOption.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. refreshItem is cleared otherwise,
        // so showRefreshProgress and hideRefreshProgress do nothing.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // true makes the menu visible. The base class appends the other screens, About and
        // Settings.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // A second ad request, one second after creation, once the content has been laid out.
        AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // A result of false hands the item on to AndromoActivity, which handles the navigation
        // group.
        boolean result = true;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // The row is saved so refreshList can scroll back to it when the expanded list
                // arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
            {
                String shareText = "";
                // The service's current track is preferred. Its title is skipped when it is the
                // no_track placeholder, and its url is appended when the item has a url suffix.
                // Without a track, the playlist's current item is described instead.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.hasUrlSuffix())
                    {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + ai.url;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1)
                {
                    AudioItem ai = playlist.currentItem();
                    shareText = describeItem(ai);
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppThemeHelper.getAppLabel(this, themeId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
            }
            break;

            case R.id.goto_current_track:
                // This item always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
            {
                // Without a playlist the repeat choice is not handled here and is passed to super.
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                    switch (item.getItemId())
                    {
                        case R.id.repeat_mode_off: mode = Playlist.RepeatMode.OFF; break;
                        case R.id.repeat_mode_single: mode = Playlist.RepeatMode.ONE_TRACK; break;
                        case R.id.repeat_mode_all: mode = Playlist.RepeatMode.ALL_TRACKS; break;
                        default: break;
                    }

                    // null skips the toast, because the menu already shows the choice through its
                    // check mark.
                    setRepeatMode(mode, null);
                }
                else
                {
                    result = false;
                }
            }
            break;

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (item.getItemId() == R.id.shuffle_mode_off)
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, null);
                result = false;
            }
            break;

            case R.id.stop:
                if (audioService != null)
                {
                    // Stop needs a bound service; without one nothing happens.
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                result = false;
                break;
        }

        if (!result)
        {
            if (super.onOptionsItemSelected(item))
            {
                result = true;
            }
        }

        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so refreshList can restore it when the
        // playlist arrives again.
        savePosition();
        retained = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears the flag again.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Key names must match those read in onCreate exactly, including "LastBad7Html". The dialog's
     * scroll offset is captured only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", noStatusPageUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && infoView != null)
        {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // Read live from the dialog, so a rotation keeps the offset the user scrolled to.
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        // All six texts are saved whether or not a dialog is open, and onCreate reads them back
        // under the same keys.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is re-read on every start so a change made on another screen takes
        // effect.
        streamMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bindService while the first connection is still
        // pending. onStop resets it after unbinding.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // Bind to the service without starting playback
            Intent intent = new Intent("quasatix.five.books.of.moses.part2.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the same value the Play button and the download play intent send.
            intent.putExtra("quasatix.five.books.of.moses.part2.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered once per start and nulled in onStop, so a later onStart
        // registers it again instead of doubling it.
        if (audioReceiver == null)
        {
            IntentFilter f = new IntentFilter("quasatix.five.books.of.moses.part2.broadcast.STATE_CHANGED");
            f.addAction("quasatix.five.books.of.moses.part2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("quasatix.five.books.of.moses.part2.broadcast.POSITION_CHANGED");
            f.addAction("quasatix.five.books.of.moses.part2.broadcast.TRACK_CHANGED");
            f.addAction("quasatix.five.books.of.moses.part2.broadcast.ERROR");
            // A category is added to every filter. A local broadcast matches only if every
            // category it carries is listed here, so a broadcast with no categories matches too.
            f.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, f);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter f = new IntentFilter("quasatix.five.books.of.moses.part2.SetRingtoneService.RINGTONE_SET");
            f.addAction("quasatix.five.books.of.moses.part2.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, f);
        }

        if (cacheReceiver == null)
        {
            IntentFilter f = new IntentFilter("quasatix.five.books.of.moses.part2.AudioCache.broadcast.STATUS_CHANGE");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, f);
        }

        if (playlistReceiver == null)
        {
            IntentFilter f = new IntentFilter("quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, f);
        }

        // Controls are refreshed before the connection arrives and show the idle state until
        // onServiceConnected refreshes them again.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, so an in-flight write is not overlapped.
        if (playlistExpandable && !Audio615883_PlaylistManager.isSaving(this))
            savePlaylist();

        // The sync task is cancelled before the cache service is unbound, because the task calls
        // into that service.
        cancelCacheSync();

        if (serviceBound || serviceBinding)
        {
            // Unbinding also covers a connection that is still pending, because the connection is
            // registered from the bindService call onward.
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached views are dropped so the next updateControls and setTrackTitle look them up
        // again.
        trackTitleView = null;
        seekBar = null;

        // The spinner and its pending request are cleared. onRestart decides whether a new
        // expansion starts.
        hideRefreshProgress();
    }

    /**
     * Cancelled on every stop, so no sync runs against the activity while it is not visible.
     */
    private void cancelCacheSync()
    {
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // requestCode is the context menu group and pendingTrackIndex the track index stored
        // by checkStoragePermission. Group 3 again maps to type 4.
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                // Codes other than 1 to 3 belong to other requests and go to super.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the result, so a later grant cannot replay an
        // old choice.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to the screen, the manager's last status decides whether to expand again or
        // reload the saved file with the 24-hour limit.
        if (playlistExpandable)
        {
            // Ads are refreshed only for expandable playlists, on return to the screen.
            AdHelper.refresh();

            PlaylistStatus status = Audio615883_PlaylistManager.getStatus(Audio615883.this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        switch (v.getId())
        {
            case R.id.play:
            {
                if (audioService != null)
                {
                    // Play hands over the whole playlist and starts at its current index, or at 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // The current index is sent as TRACK_INDEX. With no playlist, the service is
                    // handed null and index 0.
                    intent.putExtra("quasatix.five.books.of.moses.part2.extra.TRACK_INDEX", playlist != null ?
                            playlist.currentIndex() : 0);
                    intent.putExtra("quasatix.five.books.of.moses.part2.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

            case R.id.pause:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    // Pause acts on whatever the service is playing, even another screen's list,
                    // whereas the context menu's pause checks the playlist first.
                    startService(intent);
                }
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.prev:
            {
                // Prev and next go through the service only when it holds this playlist. Otherwise
                // just the local index moves and the list is redrawn, without starting playback.
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Only the local index moves, so the next Play press starts from the new row.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.next:
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // The step is marked as manual. No playback starts; only the highlighted row
                    // changes.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.indicator_shuffle:
            {
                // Shuffle toggles between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            break;

            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
            break;
        }
    }

    /**
     * Runs before each showDialog. For dialog 2 it copies the trackInfo fields into its views; for
     * dialog 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Each info section is shown only when its text is non-empty; otherwise its
                // heading, divider and text are all hidden.
                if (showingTrackInfo && infoView != null)
                {
                    TextView textView = (TextView) infoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // A null or empty title is shown as the track_has_no_title text instead of
                        // a blank line.
                        String title =
                                (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));

                        textView.setText(title);
                    }

                    View headingView = infoView.findViewById(R.id.artist_heading);
                    View dividerView = infoView.findViewById(R.id.artist_line);
                    textView = (TextView) infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = infoView.findViewById(R.id.album_heading);
                    dividerView = infoView.findViewById(R.id.album_line);
                    textView = (TextView) infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = infoView.findViewById(R.id.year_heading);
                    dividerView = infoView.findViewById(R.id.year_line);
                    textView = (TextView) infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = infoView.findViewById(R.id.shoutcast_heading);
                    dividerView = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = infoView.findViewById(R.id.description_heading);
                    dividerView = infoView.findViewById(R.id.description_line);
                    textView = (TextView) infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted because the new text is not laid out yet,
                                // and scrolling before layout would clamp the offset to 0.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case 3:
            {
                // pendingItem is copied to a local, because the fetch and error paths clear the
                // field while fi is still needed.
                final AudioItem fi = pendingItem;
                if (fi != null)
                {
                    // Live streams fetch metadata unless the url is the one that failed last time.
                    // In that case the info is shown at once with no error details.
                    if (fi.source.isLiveStream())
                    {
                        if (isNewUrl(fi.url))
                        {
                            pendingItem = fi;

                            Audio615883LoadCallback streamLoadCallback = new Audio615883LoadCallback(this, fi);
                            // The callback records a failed url on noStatusPageUrl and forwards a
                            // status, with the item, to showTrackInfo.
                            StreamStatusTask statusTask = new StreamStatusTask(streamLoadCallback);

                            // pendingTask is set before execute, so a cancel arriving as the task
                            // starts still finds it.
                            pendingTask = statusTask;
                            statusTask.execute(new String[]{fi.url});
                        }
                        else
                        {
                            // StreamStatus.none() takes the title-only branch of showTrackInfo, so
                            // no stream figures are shown.
                            showTrackInfo(fi, StreamStatus.none());
                        }
                    }
                    else
                    {
                        pendingItem = fi;
                        // One tag callback serves both the asset fetch and the stream fetch below.
                        Audio615883TrackInfoCallback tagCallback = new Audio615883TrackInfoCallback(this, fi);

                        if (fi.isAsset())
                        {
                            AssetFetchTask assetFetchTask = new AssetFetchTask(tagCallback);
                            pendingTask = assetFetchTask;

                            try
                            {
                                String fullPath = fi.url;

                                // Asset paths are relative to the playlist's folder when it has
                                // one. A dialog restored while the playlist still loads has none.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                    fullPath = playlist.folder + "/" + fullPath;

                                // openFd needs the asset stored uncompressed in the package. A
                                // compressed or missing asset throws and takes the catch branch.
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fullPath);
                                assetFetchTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the pending state is cleared and
                                // the error is posted for the main thread, so the progress dialog
                                // does not wait for a fetch that never started.
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null)
                                    handler.post(new Audio615883ShowInfoTask(this, fi));

                                return;
                            }
                        }
                        else
                        {
                            StreamFetchTask streamFetchTask = new StreamFetchTask(tagCallback);
                            pendingTask = streamFetchTask;
                            // Items that are not assets are read from their url on the task's
                            // worker thread.
                            streamFetchTask.execute(new String[]{fi.url});
                        }
                    }
                }
                else
                {
                    // Dialog 3 can be prepared with no pending item, for example after recreation.
                    // That case is handed to Audio615883ErrorTask instead of starting a fetch.
                    if (handler != null)
                    {
                        // Posted to the handler rather than run here, so the dialog removal
                        // happens after the current show has finished.
                        handler.post(new Audio615883ErrorTask(Audio615883.this));
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Mark what kind of shuffle mode is enabled
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // The check marks follow the stored modes read through getShuffleMode and
                // getRepeatMode, not the playlist fields.
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);

                if (item != null)
                    item.setChecked(true);
            }
        }

        // Mark what kind of repeat mode is enabled
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int itemId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    default: break;
                }

                item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"quasatix.five.books.of.moses.part2.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "quasatix.five.books.of.moses.part2.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * A track's offline status changed: its row is drawn again.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            // The broadcast's contents are not inspected; the whole list is redrawn.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirrors the player's broadcasts into the controls. State changes set the buttons, blinking
     * and title; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title;
     * ERROR shows its message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another activity's playlist are ignored, so several audio screens
            // can share one service without overwriting each other's controls.
            if (!isCurrentPlaylistPlaying())
                return;

            if ("quasatix.five.books.of.moses.part2.broadcast.STATE_CHANGED".equals(action))
            {
                String playerState = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.STATE");
                intent.getIntExtra("quasatix.five.books.of.moses.part2.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown STATE extra, so the service must always
                // send a PlayerState constant name.
                switch (AudioService.PlayerState.valueOf(playerState))
                {
                    case Playing:
                    {
                        // Playing refreshes everything through updateControls, which also restarts
                        // the once-a-second progress updates.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stopped player blanks the title, unless it already shows no_track, so
                        // that placeholder is not replaced by an empty string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // The blink started here is stopped by Playing, Stopped or Preparing.
                        if (blinkRunner != null)
                            blinkRunner.start();
                        break;

                    case Preparing:
                        // Preparing shows the new title and the pause button at once, with the
                        // clock reset to 0:00.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so the mark on the playing row follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("quasatix.five.books.of.moses.part2.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("quasatix.five.books.of.moses.part2.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("quasatix.five.books.of.moses.part2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    // An empty now-playing text is shown as no_track. While stopped, a real title
                    // is blanked instead, matching the Stopped branch above.
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"quasatix.five.books.of.moses.part2.broadcast.TRACK_CHANGED".equals(action)
                    && "quasatix.five.books.of.moses.part2.broadcast.ERROR".equals(action))
            {
                // A null message leaves the current title in place.
                String message = intent.getStringExtra("quasatix.five.books.of.moses.part2.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Installs the playlists the manager produces. A loaded or expanded list replaces the local
     * one and is synced to the service, a failed load starts an expansion, and an expansion error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // isPlaying must be computed before playlist is replaced below, because it
                // compares the service's list with the previous playlist. A service with no list
                // counts as playing this one. isPlaying stays false when audioService is null, so
                // the later setPlaylist call cannot run without a service.
                boolean isPlaying = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isPlaying = (servicePlaylist == null || servicePlaylist.matches(playlist));
                }

                // Modes are read from the preferences before the swap, while playlist still holds
                // the old list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio615883_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The loaded file's repeat and shuffle values are overwritten with the
                    // preference values read just above, so the user's last choice wins over
                    // whatever was saved with the playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs after playlist was reassigned, which is the order
                    // it expects.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back with the preference modes applied.
                    savePlaylist();

                    // Hand the new playlist to the service if it was playing this one
                    if (isPlaying)
                    {
                        // isPlaying can only be true when a service exists, so audioService is
                        // non-null here.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if (audioService != null && isCurrentPlaylistPlaying())
                    {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            if (blinkRunner != null)
                                blinkRunner.start();
                        }
                    }
                }
            }
            else if ("quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // need to force expansion request
                expandPlaylist();
            }
            else if ("quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED, but without saving and without refreshing the
                // controls.
                boolean isPlaying = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isPlaying = (servicePlaylist == null || servicePlaylist.matches(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio615883_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Hand the new playlist to the service if it was playing this one
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when no expanded list was delivered.
                hideRefreshProgress();
            }
            else if (!"quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "quasatix.five.books.of.moses.part2.Audio615883.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("quasatix.five.books.of.moses.part2.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws for a STATUS name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only an expansion error hides the refresh progress; save and load errors
                    // leave the UI unchanged.
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * activity must be assigned before execute. doInBackground reads the activity's playlist and
     * services from a background thread, and the result tells onPostExecute whether to redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Assigned by cacheConnection right before execute.
         */
        Audio615883 activity;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean modifiedList = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both policies are read once per run, so a change during the run takes effect on
                // the next one.
                boolean cacheAllowed = CachePolicy.isAllowed();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // Check cache
                    boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When another playlist is playing, an empty item is used, so no row here
                    // counts as selected.
                    AudioItem currentItem = (playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        // Checked before each item, so a cancel from onStop stops the scan within
                        // one item.
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.url;
                        boolean selected = audioItem.matches(currentItem);

                        // Check for updates to the cache
                        if (activity.cacheService.isRegistered(url))
                        {
                            final CacheItem item = activity.cacheService.getItem(url);

                            // Pinned items are marked not downloaded unless caching is allowed and
                            // the cached file exists. Unpinned DOWNLOADED items are confirmed
                            // under the same condition or reset to NONE.
                            if (item.downloaded)
                            {
                                // Worked case: a pinned item whose file was deleted, or any pinned
                                // item while caching is not allowed, is set to not downloaded, and
                                // the list is marked changed.
                                boolean fileExists = (cacheAllowed && Audio615883.isCachedFile(activity, item.filePath));
                                if (!fileExists)
                                {
                                    activity.cacheService.setDownloaded(url, false);
                                    modifiedList = true;
                                }
                            }
                            else if (item.status == CacheItem.ItemStatus.DOWNLOADED)
                            {
                                if (cacheAllowed && Audio615883.isCachedFile(activity, item.filePath))
                                    activity.cacheService.setDownloaded(url, true);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.ItemStatus.NONE);

                                // Either outcome changes the row, so the list is marked for
                                // redraw.
                                modifiedList = true;
                            }

                            CacheItem.ItemStatus status = item.status;

                            // Queued items are re-enqueued only when downloads are allowed, and
                            // never for live or non-streamable items.
                            if (downloadAllowed && status == CacheItem.ItemStatus.QUEUED)
                            {
                                if (audioItem.isStreamable() &&
                                        !audioItem.source.isLiveStream())
                                {
                                    activity.cacheService.enqueueDownload(audioItem.url);
                                }
                            }
                            else if (status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING)
                            {
                                // A PLAYING or STREAMING status left on a row that is no longer
                                // the service's current item is turned into STOPPED.
                                if (!playlistPlaying || !selected)
                                {
                                    activity.cacheService.setStatus(url, CacheItem.ItemStatus.STOPPED);
                                    modifiedList = true;
                                }
                            }
                        }

                        // Playback state wins for the currently selected item
                        if (playlistPlaying && selected)
                        {
                            // This runs after the cache checks above, so the current item's status
                            // always ends as STREAMING, PLAYING or PAUSED, according to the
                            // service.
                            if (activity.audioService.isPlaying())
                            {
                                // isStreaming decides between STREAMING and PLAYING as the row's
                                // status.
                                activity.cacheService.setStatus(url, (activity.audioService.isStreaming() ?
                                        CacheItem.ItemStatus.STREAMING : CacheItem.ItemStatus.PLAYING));
                                modifiedList = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(url, CacheItem.ItemStatus.PAUSED);
                                modifiedList = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the download checks run, and no play status
                    // is touched.
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            break;

                        // Check for updates to the cache
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.url;

                        if (activity.cacheService.isRegistered(url))
                        {
                            final CacheItem item = activity.cacheService.getItem(url);

                            if (item.downloaded)
                            {
                                boolean fileExists = (cacheAllowed && Audio615883.isCachedFile(activity, item.filePath));
                                if (!fileExists)
                                {
                                    activity.cacheService.setDownloaded(url, false);
                                    modifiedList = true;
                                }
                            }
                            else if (item.status == CacheItem.ItemStatus.DOWNLOADED)
                            {
                                if (cacheAllowed && Audio615883.isCachedFile(activity, item.filePath))
                                    activity.cacheService.setDownloaded(url, true);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.ItemStatus.NONE);

                                modifiedList = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The result is boxed because the task's result type is Object; onPostExecute casts it
            // back.
            return new Boolean(modifiedList);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean modifiedList = (Boolean) result;
            // A cancelled task never redraws, even if it had already changed statuses.
            if (!isCancelled() && modifiedList && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
