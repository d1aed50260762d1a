package com.norsatra;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norsatra.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import standin.DeviceProviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RingtoneTest extends AppTestCase {

    @Test
    public void downloadPlaySeekShareAndSetATone() throws Exception {
        HomeActivity home = openHome("9000000001", "secret");
        ListView list = home.findViewById(R.id.lvRinghtone);
        // A null convertView builds a new row, so each fetch reflects the adapter's current state;
        // rows are fetched again below for that reason.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Dil Ki Dhadkan", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        File tone = new File(Environment.getExternalStorageDirectory(), "BollywoodTone/dil_ki_dhadkan.wav");

        row.findViewById(R.id.ivPlay).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        await(() -> !progress.isShowing());
        assertTrue(tone.length() > 0);
        ImageButton play = list.getAdapter().getView(0, null, list).findViewById(R.id.ivPlay);
        assertEquals(R.drawable.icon_play, shadowOf(play.getDrawable()).getCreatedFromResId());

        // The shadow player plays only sources registered beforehand; this one lasts 3000 ms with
        // no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        play.performClick();
        // Slightly past one second, so the one-second update has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1050));
        TextView current = home.findViewById(R.id.tvCurrentTime);
        SeekBar seekBar = home.findViewById(R.id.seekBarRinghtone);
        assertEquals("0:01", current.getText().toString());
        assertEquals("0:03", ((TextView) home.findViewById(R.id.tvEndTime)).getText().toString());
        // 1000 of 3000 ms is about 33 on a 0 to 100 bar; the delta of 2 allows for timing.
        assertEquals(33, seekBar.getProgress(), 2);
        // setProgress alone does not report a drag release, so the fragment's listener is called
        // as a release would.
        seekBar.setProgress(70);
        ((SeekBar.OnSeekBarChangeListener) home.getFragmentManager().findFragmentById(R.id.nav_contentframe))
                .onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // 70% of 3000 ms is 2100 ms, shown as "0:02".
        assertEquals("0:02", current.getText().toString());
        MediaPlayer first = (MediaPlayer) field(home.getFragmentManager().findFragmentById(R.id.nav_contentframe), "mediaPlayer");
        // Runs past the 3000 ms end, so playback has completed before the next click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        play.performClick();
        assertEquals("played again on a new player", ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // A second click stops playback, resetting the icon and hiding the seek bar.
        play.performClick();
        assertEquals(R.drawable.icon_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, home.findViewById(R.id.llytSeekbarMp3).getVisibility());

        list.getAdapter().getView(0, null, list).findViewById(R.id.ibtnSetRingTone).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRingtoneShare).performClick();
        // The share goes through a chooser, which carries the actual intent as an extra.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(tone), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Parallel arrays: buttons[i] must set the default of types[i].
        int[] buttons = {R.id.btnRingtone, R.id.btnAlarmtone, R.id.btnSmstone};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION};
        for (int i = 0; i < buttons.length; i++) {
            // The dialog is opened afresh for each button.
            list.getAdapter().getView(0, null, list).findViewById(R.id.ibtnSetRingTone).performClick();
            ShadowDialog.getLatestDialog().findViewById(buttons[i]).performClick();
            try (Cursor media = home.getContentResolver().query(
                    RingtoneManager.getActualDefaultRingtoneUri(home, types[i]), null, null, null, null)) {
                assertTrue(media.moveToFirst());
                assertEquals(tone.getPath(), media.getString(media.getColumnIndex(MediaStore.MediaColumns.DATA)));
                assertEquals("BollywoodTone", media.getString(media.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
            }
        }
        // After three settings the tone must still have exactly one media row.
        try (Cursor media = home.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DATA + "=?", new String[] {tone.getPath()}, null)) {
            assertEquals(1, media.getCount());
        }

        Uri picked = DeviceProviders.addContact("Ravi", "+91 98765 43210");
        // A second contact that must stay without a custom ringtone.
        DeviceProviders.addContact("Asha", "+91 98765 43211");
        list.getAdapter().getView(0, null, list).findViewById(R.id.ibtnSetRingTone).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnContacttone).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.getData());
        // Returns the first contact's uri as the picker would.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Uri.fromFile(tone).toString(), customRingtone(home, "+91 98765 43210"));
        assertNull(customRingtone(home, "+91 98765 43211"));
    }

    private static String customRingtone(HomeActivity home, String number) {
        try (Cursor contact = home.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, number),
                new String[] {ContactsContract.PhoneLookup.CUSTOM_RINGTONE}, null, null, null)) {
            // Fails when the number matches no contact; a null result then means no custom
            // ringtone.
            assertTrue(contact.moveToFirst());
            return contact.getString(0);
        }
    }
}
