/*
 * Shows a server-supplied list of ringtones and stores each MP3 in a folder on external storage.
 * It plays the files in place with a seek bar, can share them, and can install them as the default
 * ringtone, alarm, notification sound or a contact's ringtone. onCreateView builds the views and
 * starts getRingtoneList, whose JSON rows feed a RingtoneAdapter; the adapter calls back through
 * downloadPlayInterface to download, play or open the tone dialog. Each path maps a ringtone URL
 * to one local file, the text after its last '/' inside ringtoneDir. The single mediaPlayer, the
 * active row index ringtonePosition and the UpdateSongTime runnable on myHandler are shared state
 * that playback, seeking and teardown keep in step.
 */
package com.norsatra.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norsatra.R;
import com.norsatra.adapter.RingtoneAdapter;
import com.norsatra.utils.Constants;
import com.norsatra.utils.Preferences;
import com.norsatra.utils.Utilities;
import com.norsatra.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the seek bar listener in findViews, so the SeekBar callbacks below suspend
 * position updates while dragging and seek the player on release.
 */
public class HomeFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
	private ListView lvRinghtone;
	/**
	 * Rows in list order; each JSONObject also carries the local flags downloadStatus and
	 * playPauseStatus added in getRingtoneList, and adapter positions index into this list.
	 */
	private ArrayList<JSONObject> ringtoneList;
	/**
	 * Holds the URL chosen in the tone dialog while the contact picker is open, because
	 * onActivityResult only receives the picked contact.
	 */
	private String mp3RingtoneUrl = "";
	private RingtoneAdapter adapter;
	private LinearLayout llytNoFoundMp3, llytMp3List, llytSeekbarMp3;

	private TextView tvCurrentTime, tvEndTime;
	private SeekBar seekBarRinghtone;
	private MediaPlayer mediaPlayer = null;
	/**
	 * ivPlayPause is the play button of the row that owns the player; ringhtonePlay swaps it for
	 * the tapped row's button.
	 */
	private ImageButton ivPlayPause, ibtnRefresh;

	private Utilities utils;
	private Handler myHandler = new Handler();
	/**
	 * Index of the row that owns mediaPlayer; -1 means no row has played since the view was
	 * created or the fragment was destroyed.
	 */
	private int ringtonePosition = -1;
	/**
	 * Request code that onActivityResult matches to recognise the contact picker's result.
	 */
	private final int PICK_CONTACT = 2016;
	/**
	 * Download target and playback source for every ringtone.
	 */
	private File ringtoneDir;

	/** Called when the fragment's view is created. */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Lifts StrictMode thread checks for the main thread, where this fragment runs file work
		// such as mkdirs and MediaPlayer.prepare.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		View view = inflater.inflate(R.layout.fragment_home, container, false);
		findViews(view);

		// The list is fetched only when a network is available; otherwise nothing loads until the
		// refresh button is pressed.
		if (Utils.isNetworkAvailable(getActivity(), true)) {
			new getRingtoneList().execute();
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.checkFullscreen = true;
	}

	/**
	 * Besides binding views, creates the list, player and timer helper, makes refresh reload the
	 * list, ensures ringtoneDir exists and reads the app's versionCode for the list request.
	 */
	private void findViews(View view) {
		ringtoneList = new ArrayList<JSONObject>();
		utils = new Utilities();
		// This first player has no data source; the first ringhtonePlay call releases it and loads
		// a file, because the seek bar then reads 0.
		mediaPlayer = new MediaPlayer();

		llytMp3List = (LinearLayout) view.findViewById(R.id.llytMp3List);
		llytNoFoundMp3 = (LinearLayout) view.findViewById(R.id.llytNoFoundMp3);
		llytSeekbarMp3 = (LinearLayout) view.findViewById(R.id.llytSeekbarMp3);
		ibtnRefresh = (ImageButton) view.findViewById(R.id.ibtnRefresh);
		seekBarRinghtone = (SeekBar) view.findViewById(R.id.seekBarRinghtone);
		tvCurrentTime = (TextView) view.findViewById(R.id.tvCurrentTime);
		tvEndTime = (TextView) view.findViewById(R.id.tvEndTime);
		seekBarRinghtone.setOnSeekBarChangeListener(this);

		lvRinghtone = (ListView) view.findViewById(R.id.lvRinghtone);

		ibtnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.isNetworkAvailable(getActivity(), true)) {
					new getRingtoneList().execute();
				}

			}
		});

		// Folder named after the app name string at the root of external storage; mkdirs also
		// creates any missing parent folders.
		ringtoneDir = new File(Environment.getExternalStorageDirectory(),
				getString(R.string.app_name));
		if (!ringtoneDir.exists()) {
			ringtoneDir.mkdirs();
		}
		PackageInfo pInfo = null;
		try {
			pInfo = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Sent as the version parameter in getRingtoneList's request.
		versionCode = String.valueOf(pInfo.versionCode);

	}

	private String versionCode;

	/**
	 * Stops and releases the player, then stores a fresh idle MediaPlayer so the field never
	 * refers to a released one. It also drops queued UpdateSongTime posts, swaps in a new Handler
	 * and clears the active row.
	 */
	@Override
	public void onDestroy() {
		Utils.checkFullscreen = false;
		mediaPlayer.stop();
		mediaPlayer.release();
		mediaPlayer = new MediaPlayer();
		seekBarRinghtone.setProgress(0);
		myHandler.removeCallbacksAndMessages(UpdateSongTime);
		myHandler.removeCallbacks(UpdateSongTime);
		myHandler = new Handler();
		ringtonePosition = -1;
		super.onDestroy();
	}

	/**
	 * Toggles play and pause for one row: a different row first stops the current one, a playing
	 * player is paused, and otherwise the track starts or resumes.
	 */
	private void ringhtonePlay(final int position, ImageButton ivPlay,
			String mp3Url) {
		// The file name is everything after the last '/': "tones/bell.mp3" gives "bell.mp3", and a
		// URL without '/' is used whole, since lastIndexOf returns -1.
		String fileName = mp3Url.substring(mp3Url.lastIndexOf('/') + 1);
		final File ringtoneFile = new File(ringtoneDir, fileName);

		// Switching to another row releases the player and marks the old row stopped, so two rows
		// never appear to play at once.
		if (mediaPlayer != null && ringtonePosition != -1
				&& ringtonePosition != position) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = new MediaPlayer();
			// ivPlayPause still points at the previous row's button here, so this resets that row
			// before the fields move to the tapped one.
			ivPlayPause.setImageResource(R.drawable.icon_play);
			seekBarRinghtone.setProgress(0);
			playPauseStatus("0", ringtonePosition);

			llytSeekbarMp3.setVisibility(View.GONE);
		}
		ivPlayPause = ivPlay;
		ringtonePosition = position;
		try {

			if (mediaPlayer.isPlaying()) {

				mediaPlayer.pause();

				ivPlayPause.setImageResource(R.drawable.icon_play);
				playPauseStatus("0", position);
				llytSeekbarMp3.setVisibility(View.GONE);
			} else {

				// Progress 0 means nothing is paused mid-track (first play, row switch or finished
				// track), so a new player is built from the local file and prepared synchronously.
				// A non-zero progress, such as 40 after a pause, skips this and start() resumes
				// from the paused position.
				if (seekBarRinghtone.getProgress() == 0) {
					mediaPlayer.release();
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setDataSource(ringtoneFile.getPath());
					mediaPlayer.prepare();
					seekBarRinghtone.setProgress(0);
					seekBarRinghtone.setMax(100);
				}

				mediaPlayer.start();
				ivPlayPause.setImageResource(R.drawable.icon_pause);
				playPauseStatus("1", position);
				llytSeekbarMp3.setVisibility(View.VISIBLE);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Starts the 100 ms position loop; it reposts itself only while the player is playing, so
		// it ends on its own after a pause.
		myHandler.postDelayed(UpdateSongTime, 100);
		// On completion the row shows stopped, and progress 0 makes the next tap reload the file
		// from the start.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				seekBarRinghtone.setProgress(0);
				ivPlayPause.setImageResource(R.drawable.icon_play);
				tvCurrentTime.setText("0:00");
				playPauseStatus("0", position);
				llytSeekbarMp3.setVisibility(View.GONE);

			}
		});

	}

	/**
	 * Writes "1" when playback starts or "0" when it stops into the row's JSON, puts the object
	 * back at the same index and passes the whole list to adapter.addAll.
	 */
	private void playPauseStatus(String status, int position) {
		JSONObject jObj = ringtoneList.get(position);
		try {
			jObj.put(Constants.playPauseStatus, status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ringtoneList.remove(position);
		ringtoneList.add(position, jObj);

		adapter.addAll(ringtoneList);
	}

	/**
	 * While playing, updates both time labels and the seek bar from the player's duration and
	 * position, then reposts itself after 100 ms; when not playing it posts nothing, ending the
	 * loop.
	 */
	private Runnable UpdateSongTime = new Runnable() {
		public void run() {

			if (mediaPlayer.isPlaying()) {
				long totalDuration = mediaPlayer.getDuration();
				long currentDuration = mediaPlayer.getCurrentPosition();
				tvEndTime.setText(utils.milliSecondsToTimer(totalDuration));
				tvCurrentTime.setText(utils.milliSecondsToTimer(currentDuration));
				int progress = utils.getProgressPercentage(
						currentDuration, totalDuration);
				seekBarRinghtone.setProgress(progress);
				myHandler.postDelayed(this, 100);

				// Compares the formatted time strings, not the millisecond values; when they match
				// and progress is above 0, the bar, icon and current time are reset to the stopped
				// look.
				if (tvCurrentTime.getText().toString()
						.equals(tvEndTime.getText().toString())
						&& seekBarRinghtone.getProgress() > 0) {
					seekBarRinghtone.setProgress(0);
					ivPlayPause.setImageResource(R.drawable.icon_play);
					tvCurrentTime.setText("0:00");

				}
			}

		}
	};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromTouch) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

		// Stops the position loop so it does not move the thumb while the user drags it.
		myHandler.removeCallbacks(UpdateSongTime);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		// The released thumb position (the bar's max is 100, set in ringhtonePlay) is turned into
		// milliseconds by utils.progressToTimer against the duration, the player seeks there, and
		// UpdateProgress restarts the loop.
		myHandler.removeCallbacks(UpdateSongTime);
		int totalDuration = mediaPlayer.getDuration();
		int currentPosition = utils.progressToTimer(seekBar.getProgress(),
				totalDuration);
		mediaPlayer.seekTo(currentPosition);
		UpdateProgress();

	}

	public static final int progress_bar_type = 0;
	/**
	 * Shared by DownloadFileFromURL, which replaces it when a download moves from preparing to
	 * showing progress.
	 */
	private ProgressDialog pDialog;

	private void UpdateProgress() {
		myHandler.postDelayed(UpdateSongTime, 100);
	}

	
	
	private Button btnRingtone, btnAlarmtone, btnSmstone, btnRingtoneShare,btnContacttone;
	private ImageButton ibtnClose;
	/**
	 * Offers ringtone, alarm, SMS tone, sharing and contact ringtone for one URL; each button acts
	 * on the local file for that URL and closes the dialog.
	 */
	private void openToneSetDialog(final String mp3Url) {

		DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
		// The dialog is 99% of the screen width, truncated to whole pixels: 1080 px gives 1069.2,
		// stored as 1069.
		double widthDouble = (int) (dm.widthPixels * 0.99);
		final int Width = (int) widthDouble;

		
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_set_ringtone);
		dialog.setCancelable(true);

		// A transparent window background leaves only the layout's own background visible around
		// the dialog content.
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));

		dialog.getWindow().setLayout(Width, ViewGroup.LayoutParams.WRAP_CONTENT);

		btnRingtone = (Button) dialog.findViewById(R.id.btnRingtone);
		btnAlarmtone = (Button) dialog.findViewById(R.id.btnAlarmtone);
		btnSmstone = (Button) dialog.findViewById(R.id.btnSmstone);
		btnRingtoneShare = (Button) dialog.findViewById(R.id.btnRingtoneShare);
		btnContacttone = (Button) dialog.findViewById(R.id.btnContacttone);
		ibtnClose = (ImageButton) dialog.findViewById(R.id.ibtnClose);

		btnRingtone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The label string passed here is what setRinghtone compares to choose the tone
				// type, so both must use the same resource.
				setRinghtone(mp3Url, getString(R.string.Ringtone));
				dialog.cancel();
			}
		});

		btnAlarmtone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setRinghtone(mp3Url, getString(R.string.Alarmtone));
				dialog.cancel();
			}
		});

		btnSmstone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setRinghtone(mp3Url, getString(R.string.Smstone));
				dialog.cancel();
			}
		});
		
		btnRingtoneShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				// Shares the downloaded file as a file URI with any app that accepts audio, via
				// the system chooser.
				String fileName = mp3Url.substring(mp3Url.lastIndexOf('/') + 1);
				File ringtoneFile = new File(ringtoneDir, fileName);
				
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("audio/*");
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(ringtoneFile));
				startActivity(Intent.createChooser(share, "Share Sound File"));        
			}
		});
		
		btnContacttone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The URL is saved in a field before launching the picker, because the picker's
				// result arrives later in onActivityResult without it.
				mp3RingtoneUrl = mp3Url;
				Intent i = new Intent(Intent.ACTION_PICK,
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI);

				startActivityForResult(i, PICK_CONTACT);
				dialog.cancel();
			}
		});	

		ibtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				dialog.cancel();
			}
		});	

		dialog.show();

	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent pickedData) {

		// Only PICK_CONTACT is handled, and only when the picker returned RESULT_OK with a row
		// from the phone data table.
		switch (reqCode) {
		case (PICK_CONTACT):
			if (resultCode == getActivity().RESULT_OK) {

				Uri contactData = pickedData.getData();
				Cursor c = getActivity().getContentResolver().query(
						contactData, null, null, null, null);

				c.moveToFirst();

				// The number column of the picked row is read and cleaned below; for example "+91
				// 98765 43210" loses "+91", then its spaces, becoming "9876543210".
				int numberIndex = c
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				// Strip leading zeros, the +91 country code and spaces
				String selectedContactNo = c.getString(numberIndex)
						.replaceFirst("^0+(?!$)", "").replace("+91 0", "")
						.replace("+91", "").replace(" ", "");
				c.close();

				contactRingTone(selectedContactNo, mp3RingtoneUrl);

			}
		}

	}
	
	/**
	 * Finds the contact that owns the number through PhoneLookup and writes the local file's URI
	 * as that contact's custom ringtone.
	 */
	private void contactRingTone(String mobileNo, String mp3Url) {
		Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				mobileNo);
		String[] mPhoneNumberProjection = { PhoneLookup._ID,
				PhoneLookup.LOOKUP_KEY };
		Cursor cur = getActivity().getContentResolver().query(lookupUri,
				mPhoneNumberProjection, null, null, null);

		long contactId = 0;
		String lookupKey = "";
		try {
			// Returns early when no contact matches; the finally block still closes the cursor on
			// every return.
			if (!cur.moveToFirst()) {
				// number is not in address book
				return;
			}
			// Columns 0 and 1 follow mPhoneNumberProjection: the contact _ID, then its LOOKUP_KEY.
			contactId = cur.getLong(0);
			lookupKey = cur.getString(1);

			Uri uri = Contacts.getLookupUri(contactId, lookupKey);
			if (uri == null) {
				return;
			}

			String fileName = mp3Url.substring(mp3Url.lastIndexOf('/') + 1);
			File ringtoneFile = new File(ringtoneDir, fileName);
			// Stored as a file URI string built from the same path the download wrote.
			String ringtoneUri = Uri.fromFile(ringtoneFile).toString();

			ContentValues values = new ContentValues(1);
			values.put(Contacts.CUSTOM_RINGTONE, ringtoneUri);
			getActivity().getContentResolver().update(uri, values, null, null);
		} finally {
			cur.close();

		}
	}

	/**
	 * Registers the local file in MediaStore as ringtone, notification and alarm audio, then makes
	 * it the system default for the type named by status.
	 */
	private void setRinghtone(final String mp3Url, final String status) {
		String fileName = mp3Url.substring(mp3Url.lastIndexOf('/') + 1);
		File ringtoneFile = new File(ringtoneDir, fileName);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA,
				ringtoneFile.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, "ring");
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
		values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// Insert it into the database

		Uri uri = MediaStore.Audio.Media
				.getContentUriForPath(ringtoneFile.getAbsolutePath());
		// Deleting any row with the same file path first means repeated settings of one file
		// replace its entry instead of adding another.
		getActivity().getContentResolver().delete(
				uri,
				MediaStore.MediaColumns.DATA + "=?",
				new String[] { ringtoneFile.getAbsolutePath() });
		Uri newUri = getActivity().getContentResolver().insert(uri, values);

		try {
			// status is matched against the same localized labels the dialog buttons pass; a label
			// matching none of the three stores the MediaStore row but sets no default.
			if (status.equals(getString(R.string.Ringtone))) {
				RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
						RingtoneManager.TYPE_RINGTONE, newUri);

			} else if (status.equals(getString(R.string.Alarmtone))) {
				RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
						RingtoneManager.TYPE_ALARM, newUri);

			} else if (status.equals(getString(R.string.Smstone))) {
				RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
						RingtoneManager.TYPE_NOTIFICATION, newUri);
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Handed to RingtoneAdapter, which calls these with a row index into ringtoneList and that
	 * row's play button.
	 */
	private DownloadPlayInterface downloadPlayInterface = new DownloadPlayInterface() {

		@Override
		public void downloadInterface(int position, ImageButton ivPlay,
				String mp3Url) {
			// The full address is MainUrl plus the relative URL for the network request, while the
			// relative URL alone gives the local file name.
			new DownloadFileFromURL(position, ivPlay, mp3Url).execute(
					Constants.MainUrl + mp3Url);

		}

		@Override
		public void playInterface(int position, ImageButton ivPlay,
				String mp3Url) {
			ringhtonePlay(position, ivPlay, mp3Url);

		}

		@Override
		public void ringtoneSetInterface(int position, String mp3Url) {

			openToneSetDialog(mp3Url);

		}

		@Override
		public Boolean isPlayInterface() {
			// Reports whether the shared player is playing now, whichever row it belongs to.
			if (mediaPlayer.isPlaying()) {
				return true;
			} else {
				return false;
			}
		}

	};

	public interface DownloadPlayInterface {

		void playInterface(int position, ImageButton ivPlay, String mp3Url);

		void downloadInterface(int position, ImageButton ivPlay, String mp3Url);

		void ringtoneSetInterface(int position, String mp3Url);

		Boolean isPlayInterface();
	}

	/**
	 * Posts the user id and versionCode to the list endpoint off the main thread, then rebuilds
	 * ringtoneList and the adapter from the JSON reply.
	 */
	private class getRingtoneList extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Utils.pdialog(getActivity());
		}

		@Override
		protected String doInBackground(Void... params) {

			HashMap<String, String> KeyParams = new HashMap<String, String>();
			KeyParams.put(Constants.user_unique_id, Preferences.getUserId());
			KeyParams.put(Constants.version, versionCode);

			String result = Utils.ResponsePostMethod(Constants.Ringtone_List,
					KeyParams);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Utils.pdialog_dismiss();

			try {
				JSONObject Response = new JSONObject(result);

				// Only a flag of "true" replaces the list; otherwise the server message is shown
				// as a toast.
				if (Response.getString(Constants.flag).equals("true")) {
					ringtoneList = new ArrayList<JSONObject>();
					JSONArray jAllArr = Response.getJSONArray(Constants.data);
					for (int i = 0; i < jAllArr.length(); i++) {

						JSONObject jObj = jAllArr.getJSONObject(i);
						String mp3Url = jAllArr.getJSONObject(i).getString(
								Constants.url);
						String fileName = mp3Url.substring(mp3Url
								.lastIndexOf('/') + 1);
						File file = new File(ringtoneDir, fileName);

						// A row counts as downloaded when its file already exists in ringtoneDir,
						// so files from earlier sessions are playable without downloading again.
						if (!file.exists()) {
							jObj.put(Constants.downloadStatus, false);

						} else {
							jObj.put(Constants.downloadStatus, true);

						}
						jObj.put(Constants.playPauseStatus, "0");

						ringtoneList.add(jObj);

					}

					// A new adapter is set only for a non-empty list.
					if (ringtoneList.size() > 0) {

						adapter = new RingtoneAdapter(getActivity(),
								ringtoneList, downloadPlayInterface);
						lvRinghtone.setAdapter(adapter);
					}

					// Only key1 is checked; all four arrays are read and stored in Preferences
					// when it is present, and a JSONException on any of them skips the rest.
					if (Response.has(Constants.key1)) {
						Preferences.setKey1(Response
								.getJSONArray(Constants.key1).toString());
						Preferences.setKey2(Response
								.getJSONArray(Constants.key2).toString());
						Preferences.setKey3(Response
								.getJSONArray(Constants.key3).toString());
						Preferences.setKey4(Response
								.getJSONArray(Constants.key4).toString());
					}

				} else {
					Toast.makeText(getActivity(),
							Response.getString(Constants.message),
							Toast.LENGTH_LONG).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// After a failed or unparsable reply ringtoneList keeps the previous load's rows, so
			// the choice of list or empty layout reflects them.
			if (ringtoneList.size() > 0) {
				llytMp3List.setVisibility(View.VISIBLE);
				llytNoFoundMp3.setVisibility(View.GONE);
			} else {
				llytMp3List.setVisibility(View.GONE);
				llytNoFoundMp3.setVisibility(View.VISIBLE);

			}

		}
	}

	/**
	 * Copies the file for a relative URL into ringtoneDir in blocks of up to 1024 bytes, then
	 * marks the row downloaded and shows its play icon.
	 */
	private class downloadMp3Task extends AsyncTask<Void, Void, String> {
		int positionDownload;
		ImageButton ivPlayDownload;
		String mp3UrlDownload;
		Boolean isDownload = false;

		public downloadMp3Task(int position, ImageButton ivPlay, String mp3Url) {
			positionDownload = position;
			ivPlayDownload = ivPlay;
			mp3UrlDownload = mp3Url;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Utils.pdialog(getActivity());
		}

		@Override
		protected String doInBackground(Void... params) {

			try {

				String fileName = mp3UrlDownload.substring(mp3UrlDownload
						.lastIndexOf('/') + 1);
				File ringtoneFile = new File(ringtoneDir, fileName);
				URL url = new URL(Constants.MainUrl + mp3UrlDownload);

				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(ringtoneFile);

				byte data[] = new byte[1024];
				long total = 0;
				int count;

				while ((count = input.read(data)) != -1) {
					// total counts loop passes (blocks), not bytes, and is logged on each pass.
					total++;
					Log.e("while", "A" + total);
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
				isDownload = true;

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Utils.pdialog_dismiss();

			if (isDownload) {
				JSONObject jObj = ringtoneList.get(positionDownload);
				try {
					jObj.put(Constants.downloadStatus, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ringtoneList.remove(positionDownload);
				ringtoneList.add(positionDownload, jObj);
				adapter.addAll(ringtoneList);

				ivPlayDownload.setImageResource(R.drawable.icon_play);
				adapter.notifyDataSetChanged();

			}

		}
	}

	/**
	 * Downloads the full URL passed to execute into ringtoneDir under the relative URL's file
	 * name, with a progress dialog, then marks the row downloaded and shows its play icon.
	 */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {
		int positionDownload;
		ImageButton ivPlayDownload;
		String mp3UrlDownload;
		Boolean isDownload = false;

		public DownloadFileFromURL(int position, ImageButton ivPlay,
				String mp3Url) {
			positionDownload = position;
			ivPlayDownload = ivPlay;
			mp3UrlDownload = mp3Url;

		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Preparing. Please wait...");
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... f_url) {
			try {
				 URL url = new URL(f_url[0]);
                 // The content length from this first connection is the divisor for the
                 // percentage; the bytes themselves come from a second stream opened by
                 // url.openStream().
                 URLConnection conection = url.openConnection(); 
                 conection.connect();
                 int lenghtOfFile = conection.getContentLength();
                 InputStream input = new BufferedInputStream(url.openStream(), 8192);
				
				String fileName = mp3UrlDownload.substring(mp3UrlDownload
						.lastIndexOf('/') + 1);
				File ringtoneFile = new File(ringtoneDir, fileName);

				OutputStream output = new FileOutputStream(ringtoneFile);

				byte data[] = new byte[1024];
				long total = 0;
				int count;

				while ((count = input.read(data)) != -1) {
					total += count;
					// Percent is bytes so far times 100 over the length, in integer math: 1024 of
					// 204800 bytes gives 0, and 2048 gives 1.
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
				isDownload = true;

			} catch (Exception e) {
				Log.e("Error: ", e.getMessage());
			}

			return null;
		}
		
	
		@SuppressWarnings("deprecation")
		@Override
		protected void onProgressUpdate(String... progress) {

			// Each update reading 0 replaces the "Preparing" dialog with a fresh horizontal bar
			// with max 100; on a 1 MB file about ten 1024-byte blocks read 0, and each one
			// replaces it again.
			if (Integer.parseInt(progress[0]) == 0) {

				pDialog.cancel();

				pDialog = new ProgressDialog(getActivity());
				pDialog.setMessage("Downloading ringtone. Please wait...");
				pDialog.setIndeterminate(false);
				pDialog.setMax(100);
				pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pDialog.setCancelable(false);
				pDialog.show();
			}
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String file_url) {
			// The dialog is always cancelled; the row is updated only when the copy loop finished
			// without an exception.
			pDialog.cancel();
			if (isDownload) {
				JSONObject jObj = ringtoneList.get(positionDownload);
				try {
					jObj.put(Constants.downloadStatus, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ringtoneList.remove(positionDownload);
				ringtoneList.add(positionDownload, jObj);
				adapter.addAll(ringtoneList);

				ivPlayDownload.setImageResource(R.drawable.icon_play);
				adapter.notifyDataSetChanged();

			}

		}

	}
}
