/*
 * Builds a 150dp music panel with artist and title lines above a previous / play-pause / next row,
 * and keeps it in step with playback from two sources: a RemoteController whose metadata, playback
 * and feature callbacks go to MetadataListener, and a BroadcastReceiver for music-app intents.
 * Each button press tries the remote controller first and falls back to a music-service command
 * broadcast when the controller returns false. The play/pause button, the context and both text
 * views are static so the static listener can reach them, which means the most recently
 * constructed panel owns them. resetListeners tears down and rebuilds both update sources.
 */
package ru.elvodex.lockfree.custom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldano.remotecontroller.MediaCommand;
import com.weldano.remotecontroller.OnMetadataChangeListener;
import com.weldano.remotecontroller.OnPlaybackStateChangeListener;
import com.weldano.remotecontroller.OnRemoteControlFeaturesChangeListener;
import com.weldano.remotecontroller.PlayState;
import com.weldano.remotecontroller.RemoteControlFeature;
import com.weldano.remotecontroller.RemoteController;

import java.util.List;

import ru.elvodex.lockfree.R;

public class PlayerLayout extends RelativeLayout {

	static Button curr;
	private RemoteController mRemoteController;
	private static final String TAG = "TestMetadataListener";
	MetadataListener listener;
	/**
	 * Context that MetadataListener uses to reach AudioManager; it is assigned in the constructor
	 * before the listener is created.
	 */
	static Context panelContext;
	static TextView mArtistTextView;
	static TextView mTitleTextView;
	BroadcastReceiver mReceiver;
	IntentFilter iF;

	public PlayerLayout(final Context context) {
		super(context);

		Resources r = context.getResources();

		// Width fills the parent and height is 150dp converted to pixels, e.g. 300px at density
		// 2.0.
		RelativeLayout.LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 150, r.getDisplayMetrics()));
		this.setLayoutParams(params);
		this.setBackgroundResource(R.drawable.gradient);

		panelContext = context;

		mArtistTextView = new TextView(context);
		// Fixed ids let the RelativeLayout rules below refer to these views: the artist is placed
		// ABOVE the title's id, and the title ABOVE the button row's id.
		mArtistTextView.setId(50004040);
		mArtistTextView.setTextColor(Color.WHITE);
		mArtistTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		// Being selected is what lets the MARQUEE ellipsize scroll a long single-line name without
		// the view having focus.
		mArtistTextView.setSelected(true);
		mArtistTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		mArtistTextView.setSingleLine(true);
		mArtistTextView.setText("Исполнитель не определён");

		mTitleTextView = new TextView(context);
		mTitleTextView.setId(50004050);
		mTitleTextView.setTextColor(Color.parseColor("#E0E0E0"));
		mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		mTitleTextView.setSelected(true);
		mTitleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		mTitleTextView.setSingleLine(true);
		mTitleTextView.setText("Название не определено");

		RelativeLayout buttonrow = new RelativeLayout(context);
		buttonrow.setId(30002020);

		Integer soundflag = 0;
		Button prev = new Button(context);
		prev.setId(50005050);
		prev.setBackgroundResource(R.drawable.previous_song);
		curr = new Button(context);
		curr.setId(50005060);

		Button next = new Button(context);
		next.setId(50005070);
		next.setBackgroundResource(R.drawable.next_song);

		LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textParams.addRule(RelativeLayout.ABOVE, 50004050);
		mArtistTextView.setLayoutParams(textParams);
		LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
	            LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleParams.addRule(RelativeLayout.ABOVE, 30002020);
        titleParams.bottomMargin = 0;
        mTitleTextView.setLayoutParams(titleParams);
		LayoutParams paramsprev = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsprev.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The 10dp side margins keep previous and next off the panel edges, with the play/pause
		// button centred between them.
		paramsprev.leftMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
		prev.setLayoutParams(paramsprev);
		LayoutParams paramscurr = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramscurr.addRule(RelativeLayout.CENTER_IN_PARENT);
        paramscurr.addRule(RelativeLayout.RIGHT_OF, 0);
        paramscurr.topMargin = 0;
		curr.setLayoutParams(paramscurr);
		LayoutParams paramsnext = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsnext.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		paramsnext.rightMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
		next.setLayoutParams(paramsnext);
		// The row anchors the vertical stack: ALIGN_PARENT_BOTTOM pins it to the bottom, the title
		// sits above it, and the artist sits above the title.
		LayoutParams buttonRowParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
	            LayoutParams.WRAP_CONTENT);
        buttonRowParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttonRowParams.topMargin = 0;
        buttonRowParams.leftMargin = buttonRowParams.bottomMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());

        buttonRowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		buttonrow.setLayoutParams(buttonRowParams);
		buttonrow.addView(prev);
		buttonrow.addView(curr);
		buttonrow.addView(next);

		PlayerLayout.this.addView(mArtistTextView);
		PlayerLayout.this.addView(mTitleTextView);
		PlayerLayout.this.addView(buttonrow);
		mRemoteController = new RemoteController(context);
		listener = new MetadataListener();
		// Gives curr its first icon from whether music is playing right now; curr has no
		// background before this call.
		checkIfAudio(context, curr);
		iF = new IntentFilter();
		iF.addAction("com.android.music.metachanged");
		iF.addAction("com.android.music.playstatechanged");
		iF.addAction("com.android.music.playbackcomplete");
		iF.addAction("com.android.music.queuechanged");

		// All four actions are handled alike: the artist and track extras are copied straight into
		// the views, and getStringExtra yields null when an extra is missing.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				String cmd = intent.getStringExtra("command");
				String artist = intent.getStringExtra("artist");
				String album = intent.getStringExtra("album");
				String track = intent.getStringExtra("track");
				mArtistTextView.setText(artist);
				mTitleTextView.setText(track);

			}

		};
		context.registerReceiver(mReceiver, iF);
		// One MetadataListener receives all three callback kinds; the result of enabling
		// synchronization is only logged.
		mRemoteController.setMetadataChangeListener(listener);
		mRemoteController.setPlaybackStateChangeListener(listener);
		mRemoteController.setRemoteControlFeaturesChangeListener(listener);
		boolean enableSync = mRemoteController
				.setSynchronizationEnabled(true);
		mRemoteController.pokeService();
		Log.d(TAG, "Sync enabled = " + enableSync);

		prev.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// soundflag records whether music was playing before the skip; if it was not, a
				// PAUSE follows so that skipping from a paused state leaves playback paused. When
				// the controller refuses PREVIOUS, a previous command is broadcast instead and the
				// icon is refreshed; the trailing PAUSE here has no broadcast fallback.
				Integer soundflag = 0;
				AudioManager am = (AudioManager) context
						.getSystemService(Context.AUDIO_SERVICE);
				boolean isAudioActive = am.isMusicActive();
				if (isAudioActive) {
					soundflag = 1;
				}
				boolean res = mRemoteController
						.sendMediaCommand(MediaCommand.PREVIOUS);
				if (!res) {
					Intent i = new Intent("com.android.music.musicservicecommand");
					i.putExtra("command", "previous");
					context.sendBroadcast(i);
					checkIfAudio(context, curr);
				}
				if (soundflag != 1) {
					mRemoteController.sendMediaCommand(MediaCommand.PAUSE);
				}
			}
		});

		curr.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// On success the icon is read back from the actual state. On failure the broadcast
				// depends on that state: active music gets togglepause and silence gets play.
				// checkIfAudioInversed then shows the icon opposite to what isMusicActive reports
				// at that moment, which is the state the command aims for.
				boolean res = mRemoteController
						.sendMediaCommand(MediaCommand.PLAY_PAUSE);
				if (!res) {
					AudioManager am = (AudioManager) context
							.getSystemService(Context.AUDIO_SERVICE);
					boolean isAudioActive = am.isMusicActive();
					if (isAudioActive) {
						Log.d(TAG, "Play Fail");
						Intent i = new Intent("com.android.music.musicservicecommand");
						i.putExtra("command", "togglepause");
						context.sendBroadcast(i);
					} else {
						Log.d(TAG, "pause Fail");
						Intent i = new Intent("com.android.music.musicservicecommand");
						i.putExtra("command", "play");
						context.sendBroadcast(i);
					}
					checkIfAudioInversed(context, curr);
				} else {
					checkIfAudio(context, curr);
				}

			}
		});

		next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same flow as previous, except that a refused PAUSE falls back to a togglepause
				// broadcast. For example, skipping while silent with no controller support
				// broadcasts next and then togglepause.
				Integer soundflag = 0;
				AudioManager am = (AudioManager) context
						.getSystemService(Context.AUDIO_SERVICE);
				boolean isAudioActive = am.isMusicActive();
				if (isAudioActive) {
					soundflag = 1;
				}
				boolean res = mRemoteController
						.sendMediaCommand(MediaCommand.NEXT);
				if (!res) {

					Intent i = new Intent("com.android.music.musicservicecommand");
					i.putExtra("command", "next");
					context.sendBroadcast(i);
					checkIfAudio(context, curr);
				}
				if (soundflag != 1) {
					res = mRemoteController.sendMediaCommand(MediaCommand.PAUSE);
					if (!res) {
					Intent m = new Intent(
							"com.android.music.musicservicecommand");
					m.putExtra("command", "togglepause");
					context.sendBroadcast(m);
					checkIfAudio(context, curr);
					}
				}
			}
		});

		// Registration runs last, after every listener and click handler is attached; both its
		// result and the second isRegistered check are only logged.
		boolean isRegistered = mRemoteController.registerRemoteControls();
		Log.d(TAG, "Registration status = " + isRegistered);
		isRegistered = mRemoteController.isRegistered();
		Log.d(TAG, "Checking registration again, status " + isRegistered);

	}

	/**
	 * The icon shows the action on offer: while music plays it shows pause, and while silent it
	 * shows play.
	 */
	public void checkIfAudio(Context context, Button curr) {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		boolean isAudioActive = am.isMusicActive();

		if (isAudioActive) {
			curr.setBackgroundResource(R.drawable.pauseforbutton);
		} else {
			curr.setBackgroundResource(R.drawable.playforbutton);
		}
	}

	/**
	 * Mirror of checkIfAudio, used right after a command is broadcast: while music plays it shows
	 * play, and while silent it shows pause.
	 */
	public void checkIfAudioInversed(Context context, Button curr) {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		boolean isAudioActive = am.isMusicActive();

		if (isAudioActive) {
			curr.setBackgroundResource(R.drawable.playforbutton);
		} else {
			curr.setBackgroundResource(R.drawable.pauseforbutton);
		}
	}

	/**
	 * Shows the pause icon before any state arrives, then rebuilds the receiver and listener and
	 * registers again. The receiver replaces this panel's earlier one on its own context.
	 */
	public void resetListeners() {
		curr.setBackgroundResource(R.drawable.pauseforbutton);
		// The receiver from the constructor or from an earlier reset has to still be registered on
		// this context, because unregisterReceiver throws IllegalArgumentException for a receiver
		// that is not registered.
		getContext().unregisterReceiver(mReceiver);
		iF = new IntentFilter();
		iF.addAction("com.android.music.metachanged");
		iF.addAction("com.android.music.playstatechanged");
		iF.addAction("com.android.music.playbackcomplete");
		iF.addAction("com.android.music.queuechanged");

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				String cmd = intent.getStringExtra("command");
				String artist = intent.getStringExtra("artist");
				String album = intent.getStringExtra("album");
				String track = intent.getStringExtra("track");
				mArtistTextView.setText(artist);
				mTitleTextView.setText(track);

			}

		};
		getContext().registerReceiver(mReceiver, iF);
		// A new MetadataListener replaces the old one for all three callback kinds; here
		// registration happens before synchronization, the reverse of the constructor's order.
		listener = new MetadataListener();
		mRemoteController.setMetadataChangeListener(listener);
		mRemoteController.setPlaybackStateChangeListener(listener);
		mRemoteController.setRemoteControlFeaturesChangeListener(listener);
		mRemoteController.registerRemoteControls();
		mRemoteController.setSynchronizationEnabled(true);
	}

	/**
	 * Static, so it holds no reference to a panel and reaches the views only through the static
	 * fields, acting on whichever panel was built last.
	 */
	private static class MetadataListener implements
			OnMetadataChangeListener, OnPlaybackStateChangeListener,
			OnRemoteControlFeaturesChangeListener {

		@Override
		public void onFeaturesChanged(List<RemoteControlFeature> usesFeatures) {
			Log.d(TAG, "Player features: ");
			for (RemoteControlFeature feature : usesFeatures) {
				Log.d(TAG, feature.name());
			}
		}

		@Override
		public void onPlaybackStateChanged(PlayState playbackState) {
			Log.d(TAG, "Player playback state: " + playbackState.name());
			// The PlayState passed in is only logged; the icon is chosen by
			// AudioManager.isMusicActive, using the same rule as checkIfAudio.
			AudioManager am = (AudioManager) panelContext
					.getSystemService(Context.AUDIO_SERVICE);
			boolean isAudioActive = am.isMusicActive();
			if (isAudioActive) {
				curr.setBackgroundResource(R.drawable.pauseforbutton);
			} else {
				curr.setBackgroundResource(R.drawable.playforbutton);
			}
		}

		@Override
		public void onMetadataChanged(String artist, String title,
				String album, String albumArtist, long duration) {
			Log.d(TAG, "Metadata:");
			Log.d(TAG, "Artist: " + artist);
			Log.d(TAG, "Album: " + album);
			Log.d(TAG, "Album artist: " + albumArtist);
			Log.d(TAG, "Duration(ms): " + duration);
			// Only artist and title reach the views; album, album artist and duration are only
			// logged, and a null artist or title is passed through unchanged.
			mArtistTextView.setText(artist);
			mTitleTextView.setText(title);

		}
	}
}
