/*
 * Shows the call history for a single number given in the launching intent, with the matched
 * contact's name and photo, and plays call recordings. onCreate starts two AsyncTasks: one
 * resolves the contact from the device or the IPBX contact table, the other loads the history list
 * into a HistoricoAdapter whose play callbacks drive a single lazily created MediaPlayer.
 * PlayerListener and UpdateProgressRunnable share that player with the seek bar and timer. While
 * audio plays, the proximity sensor switches it between the voice-call and music streams. Deleting
 * the whole history goes through a confirmation dialog, then a WebServiceTask whose result arrives
 * in onFinish.
 */
package com.privodex.principal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import br.com.telein.androidframework.dao.WebServiceTask;
import br.com.telein.androidframework.util.Util;

import com.privodex.dao.ContatoIPBXDao;
import com.privodex.dao.HistoricoDao;
import com.privodex.listeners.MicroServices;
import com.privodex.models.Agenda;
import com.privodex.models.ContatoIPBX;
import com.privodex.models.Historico;
import com.privodex.tools.Common;
import com.privodex.tools.HistoricoAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DetailedHistoryActivity extends AppCompatActivity implements View.OnClickListener,
		DialogInterface.OnClickListener, SensorEventListener, HistoricoAdapter.PlayRecordingListener,
		SeekBar.OnSeekBarChangeListener, WebServiceTask.ResultListener {

	private final String LOG_TAG = this.getClass().getSimpleName();

	/**
	 * Intent extra keys; every reader calls getIntent().getExtras() without a null check, so the
	 * launching intent must carry these extras.
	 */
	public static final String EXTRA_NUMBER = "number";
	public static final String EXTRA_HIS_TYPE = "his_type";

	private ImageView mPhotoImageView;
	private TextView mNameTextView;

	private HistoricoAdapter mAdapter;
	private AsyncTask<Void, Void, List<Historico>> mLoadHistory;
	private AsyncTask<Void, Void, Boolean> mLoadContact;

	private MediaPlayer mPlayer;
	private PlayerListener mPlayerListener;
	private UpdateProgressRunnable mUpdateProgress;

	private Button mPlayButton;
	private TextView mTimerTextView;
	private SeekBar mProgressSeekBar;
	private View mPlayerLayout;

	private SensorManager mSensorManager;
	private Sensor mProximity;

	private AlertDialog mProgressDialog;
	private WebServiceTask mDeleteHistoryService;

	/**
	 * Stays 0 unless the IPBX lookup found a contact; the photo click uses it to choose which
	 * contact screen to open.
	 */
	private long mContactId = 0;
	private String mLookupKey;

	public DetailedHistoryActivity() {
		super();
		// The listener is created up front because onSensorChanged and onPlayClick set its resume
		// position before any player exists.
		mPlayerListener = new PlayerListener();
		mProgressDialog = null;
		mDeleteHistoryService = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detailed_history);

		Bundle extras = getIntent().getExtras();
		String numero = extras.getString(EXTRA_NUMBER);
		mPhotoImageView = findViewById(R.id.imv_contact_photo);
		mNameTextView = findViewById(R.id.txv_caller_name);

		// The number is shown as the name until LoadContactInfoAsync finds a contact name to
		// replace it.
		mNameTextView.setText(numero);

		mPlayerLayout = findViewById(R.id.rll_player);
		mPlayButton = mPlayerLayout.findViewById(R.id.btn_play_player);
		mTimerTextView = mPlayerLayout.findViewById(R.id.txv_timer_player);
		mProgressSeekBar = mPlayerLayout.findViewById(R.id.skb_progress_player);

		mProgressSeekBar.setOnSeekBarChangeListener(this);
		mPlayerLayout.findViewById(R.id.btn_play_player).setOnClickListener(this);
		mPlayerLayout.findViewById(R.id.btn_dismiss_player).setOnClickListener(this);
		findViewById(R.id.imv_call).setOnClickListener(this);
		
		TextView txvCallerNumber = findViewById(R.id.txv_caller_number);
		txvCallerNumber.setText(numero);

		mLoadContact = new LoadContactInfoAsync();
		mLoadContact.execute();

		mLoadHistory = new LoadAllHistoryAsync();
		mLoadHistory.execute();

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration here pairs with unregistration in onPause, so the sensor is only listened
		// to while the activity is in the foreground.
		mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The ticker is stopped before the player is released so it does not post another update.
		if (mUpdateProgress != null) mUpdateProgress.setStop(true);
		if (mPlayer != null) mPlayer.release();
		if (mAdapter != null) mAdapter.destroy();

		if (mLoadContact != null && !mLoadContact.isCancelled()) mLoadContact.cancel(true);
		if (mLoadHistory != null && !mLoadHistory.isCancelled()) mLoadHistory.cancel(true);
		if (mDeleteHistoryService != null) mDeleteHistoryService.cancel();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_detailed_history, menu);
		// "Download all" only applies to the recordings history type
		if (getIntent().getExtras().getInt(EXTRA_HIS_TYPE) != Historico.TIPO_HISTORICO_IPBX)
			menu.removeItem(R.id.ic_action_download_all);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.ic_action_download_all:
				// Runs only after the history list has loaded into a non-empty adapter; this case
				// then falls through to the superclass call.
				if (mAdapter != null && !mAdapter.isEmpty()) mAdapter.download(null);
				break;

			case R.id.ic_action_delete_history:
				deleteAll();
				return true;

			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			
			// Nothing happens before the list has loaded or before any recording has been played.
			if (mAdapter == null || mAdapter.isEmpty() || mPlayer == null)
				return;

			if (mPlayer.isPlaying()) {
				// The current position is saved so onPrepared can seek back to it after the stream
				// type changes.
				mPlayerListener.setCurrentPosition(mPlayer.getCurrentPosition());
				mPlayer.stop();
				// A reading from -4 to 4 counts as near, routing audio to the voice-call stream; a
				// reading of 5, for example, goes back to the music stream.
				if (event.values[0] >= -4 && event.values[0] <= 4) {
					mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				} else {
					mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}
				mPlayer.prepareAsync();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onPlayClick(View view, File file) {
		// The player and its progress ticker are created together on the first play, so later code
		// that uses one can rely on the other.
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPlayer.setOnPreparedListener(mPlayerListener);
			mPlayer.setOnCompletionListener(mPlayerListener);
			mUpdateProgress = new UpdateProgressRunnable();
		}

		try {
			// A new recording starts at 0, which onPrepared passes to seekTo.
			mPlayerListener.setCurrentPosition(0);
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			// reset returns the player to its idle state, which setDataSource needs whether it was
			// playing, stopped or completed.
			mPlayer.reset();
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setDataSource(file.getAbsolutePath());
			mProgressSeekBar.setProgress(0);
			mPlayerLayout.setVisibility(View.VISIBLE);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			Toast.makeText(this, R.string.error_playing_recording, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek; the ticker's own setProgress calls report fromUser false and are
		// ignored, so they do not cause seeks.
		if (mPlayer != null && fromUser) {
			mPlayer.seekTo(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onClick(View view) {
		// Opening the dialer or a contact closes this screen afterwards; the player buttons and
		// any other view leave it open.
		boolean finishActivity = true;
		switch (view.getId()) {
			case R.id.imv_call:
				Intent newIntent = new Intent(this, PrincipalActivity.class);
				// CLEAR_TOP reuses a PrincipalActivity already in the stack, and the "telefone"
				// extra passes the number to it.
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Setting Extra Data
				newIntent.putExtra("telefone", getIntent().getExtras().getString(EXTRA_NUMBER));
				newIntent.putExtra("isAtualizado", false);
				startActivity(newIntent);
				break;
			case R.id.imv_contact_photo:
				Intent contato = new Intent(this, ContatoActivity.class);
				// A non-zero mContactId means the IPBX contact lookup matched, so that contact is
				// opened by id. Otherwise the device contact is opened by lookup key and name.
				if (mContactId != 0) {
					contato.setAction("br.com.telein.discadortelein.LOAD_AGENDA_IPBX");
					contato.putExtra("CONTACT_ID", mContactId);
				} else {
					contato.setAction("br.com.telein.discadortelein.LOAD_AGENDA_TELEFONE");
					contato.putExtra("LOOKUP_KEY", mLookupKey);
					contato.putExtra("NAME", mNameTextView.getText().toString());
				}
				startActivity(contato);
				break;
			case R.id.btn_play_player:
				onPlayPausePlayer();
				finishActivity = false;
				break;
			case R.id.btn_dismiss_player:
				onDismissPlayer();
				finishActivity = false;
				break;
			default:
				finishActivity = false;
				break;
		}

		if (finishActivity)
			finish();

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The progress dialog cannot be cancelled; only onDeletedHistoricalGroup dismisses it once
		// the web service answers.
		mProgressDialog = new AlertDialog.Builder(this).setCancelable(false).setMessage(
				R.string.detailed_his_del_progress_message).create();
		mProgressDialog.show();

		Bundle params = new Bundle();
		// The service receives the same history type and number that this screen was opened with,
		// so the delete covers the group being shown.
		params.putInt("com.privodex.tools.extra.HIS_TYPE", getIntent().getExtras().getInt(EXTRA_HIS_TYPE));
		params.putString("com.privodex.tools.extra.HIS_NUMBER", getIntent().getExtras().getString(EXTRA_NUMBER));
		mDeleteHistoryService = WebServiceTask.start(getApplicationContext(),
				Common.ACTION_DELETE_HISTORY_GROUP, MicroServices.getInstance(), this, params);
	}

	@Override
	public void onFinish(@NonNull Message msg) {
		// Results are dispatched by msg.what; only the delete-group action is handled.
		switch (msg.what) {
		case Common.ACTION_DELETE_HISTORY_GROUP:
			onDeletedHistoricalGroup(msg);
			break;
		}
	}

	private void onDeletedHistoricalGroup(Message msg) {
		mProgressDialog.dismiss();
		Toast.makeText(this, MicroServices.getMessage(msg), Toast.LENGTH_LONG).show();
		// arg1 equal to 1 closes the screen; any other value keeps it open, and the service
		// message is shown in both cases.
		if (msg.arg1 == 1)
			finish();
	}

	/**
	 * Handles the player's prepared and completion events, using the position stored by
	 * onPlayClick or onSensorChanged.
	 */
	private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

		private int currentPosition;

		void setCurrentPosition(int currentPosition) {
			this.currentPosition = currentPosition;
		}

		@Override
		public void onPrepared(MediaPlayer player) {
			player.seekTo(this.currentPosition);
			player.start();
			// The seek bar's maximum is the duration in milliseconds, matching the millisecond
			// positions that the ticker and seekTo use.
			mProgressSeekBar.setMax(player.getDuration());
			// The ticker is posted only when it is stopped, so a second prepare, such as after a
			// sensor change, does not start a second update loop.
			if (mUpdateProgress.getStop()) {
				mUpdateProgress.setStop(false);
				runOnUiThread(mUpdateProgress);
			}
		}

		@Override
		public void onCompletion(MediaPlayer player) {
			// At the end of a recording the ticker stops, the player goes back to idle and the
			// player panel is hidden.
			mUpdateProgress.setStop(true);
			mPlayer.reset();
			mPlayerLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Updates the seek bar and timer once a second while stop is false; setStop(true) ends the
	 * loop at its next run.
	 */
	private class UpdateProgressRunnable implements Runnable {

		private boolean stop;
		private Handler handler;

		UpdateProgressRunnable() {
			stop = true;
			// The Handler is tied to the looper of the thread that builds it, which is the UI
			// thread when onPlayClick runs.
			handler = new Handler();
		}

		void setStop(boolean stop) {
			this.stop = stop;
		}

		boolean getStop() {
			return stop;
		}

		@Override
		public void run() {
			if (mPlayer == null || stop)
				return;
			mProgressSeekBar.setProgress(mPlayer.getCurrentPosition());
			// Positions are in milliseconds, so 65000 ms is passed to formatarSegundos as 65
			// seconds.
			mTimerTextView.setText(Common.formatarSegundos(mPlayer.getCurrentPosition() / 1000));
			handler.postDelayed(this, 1000);
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class LoadContactInfoAsync extends AsyncTask<Void, Void, Boolean> {

		private Bitmap contactPhoto;
		private String contactName;

		/**
		 * A device contact with a non-empty lookup key comes first; otherwise the first IPBX
		 * contact with this number supplies the name and id. Any exception returns false, and
		 * onPostExecute then changes nothing.
		 */
		@Override
		protected Boolean doInBackground(Void... voids) {
			try {
				Bundle bundle = getIntent().getExtras();
				String numero = bundle.getString(EXTRA_NUMBER);

				Agenda agenda = Common.getImagemContato(numero, getApplicationContext());
				if (!TextUtils.isEmpty(agenda.getLookupKey())) {
					contactPhoto = agenda.getImgBitmap();
					contactName = agenda.getNome();
					mLookupKey = agenda.getLookupKey();
				} else {
					ContatoIPBXDao dao = new ContatoIPBXDao().open();
					List<ContatoIPBX> list = dao.findContactByNumber(numero);
					dao.close();

					if (!Util.isEmpty(list)) {
						contactName = list.get(0).getNome();
						mContactId = list.get(0).getId();
					}
				}
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!result || isCancelled()) return;

			try {
				if (contactName != null) {
					mNameTextView.setText(contactName);
					// The photo opens the matched contact, from the device or the IPBX.
					mPhotoImageView.setOnClickListener(DetailedHistoryActivity.this);
				}
				if (contactPhoto != null) mPhotoImageView.setImageBitmap(contactPhoto);
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage(), e);
			}
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class LoadAllHistoryAsync extends AsyncTask<Void, Void, List<Historico>> {

		@Override
		protected List<Historico> doInBackground(Void... voids) {
			Bundle bundle = getIntent().getExtras();
			String numero = bundle.getString(EXTRA_NUMBER);
			int hisType = bundle.getInt(EXTRA_HIS_TYPE);
			HistoricoDao dao = new HistoricoDao().open();
			// The result is copied into a new list before it is handed to the adapter.
			List<Historico> list = new ArrayList<>(dao.findHistory(numero, hisType));
			dao.close();
			return list;
		}

		@SuppressLint("InflateParams")
		@Override
		protected void onPostExecute(List<Historico> result) {
			super.onPostExecute(result);
			try {
				if (isCancelled()) return;
				// mAdapter stays null until this point, which the menu and sensor handlers check
				// before using it.
				mAdapter = new HistoricoAdapter(DetailedHistoryActivity.this, result,
						DetailedHistoryActivity.this);

				ListView listView = findViewById(R.id.lsv_history);
				// The header is added before setAdapter, the order older ListView versions
				// require.
				listView.addHeaderView(LayoutInflater.from(DetailedHistoryActivity.this).
						inflate(R.layout.list_item_detailed_history_header, null));
				listView.setAdapter(mAdapter);
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage(), e);
			}
		}
	}

	private void deleteAll() {
		// Only shows the confirmation dialog; the delete itself starts in onClick(DialogInterface,
		// int), since this activity is passed as the dialog's listener.
		Common.showDeleteHistoryGroupDialog(this, this);
	}

	/**
	 * The player panel is only made visible by onPlayClick, which has already created mPlayer and
	 * mUpdateProgress by then.
	 */
	private void onDismissPlayer() {
		mUpdateProgress.setStop(true);
		mPlayerLayout.setVisibility(View.GONE);
		mProgressSeekBar.setProgress(0);
		mPlayer.stop();
		mPlayer.reset();
	}

	private void onPlayPausePlayer() {
		// Toggles between pause and play, and the button background shows the action the next
		// press will take.
		boolean isPlaying = mPlayer.isPlaying();
		int imageResource;
		if (isPlaying) {
			imageResource = R.drawable.ic_play_arrow_grey300_48dp;
			mPlayer.pause();
		} else {
			imageResource = R.drawable.ic_pause_white_48dp;
			mPlayer.start();
		}
		mPlayButton.setBackgroundResource(imageResource);
	}
}
