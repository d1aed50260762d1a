// Stands in for the device's media provider (authority "media") and contacts provider
// ("com.android.contacts"), the host's part that the app reaches through its ContentResolver: audio rows,
// contacts with their phone numbers, lookup by number and a contact's custom ringtone, kept in an
// in-memory SQLite database. Only what the app calls is here.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DeviceProviders extends ContentProvider {

    private SQLiteDatabase db;

    /**
     * Registers the providers under their authorities, replacing Robolectric's own media provider. "0@media"
     * is there because Robolectric's resolver, unlike the device's, keeps the user id that RingtoneManager
     * adds to the authority.
     */
    public static void register() {
        Robolectric.setupContentProvider(DeviceProviders.class, "media;0@media;" + ContactsContract.AUTHORITY);
    }

    /** Adds a contact with one phone number, as the phone holds it; returns the number's URI, as the picker gives it. */
    public static Uri addContact(String name, String number) {
        SQLiteDatabase db = ((DeviceProviders) ShadowContentResolver.getProvider(ContactsContract.AUTHORITY_URI)).db;
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("lookup", UUID.randomUUID().toString());
        ContentValues phone = new ContentValues();
        phone.put("contact_id", db.insert("contacts", null, contact));
        phone.put("data1", number);
        return ContentUris.withAppendedId(Phone.CONTENT_URI, db.insert("phones", null, phone));
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, mime_type TEXT,"
                + " _size INTEGER, artist TEXT, is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, is_music INTEGER)");
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT, custom_ringtone TEXT)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT)");
        return true;
    }

    /**
     * The table and the rows a URI names: {table, where, args...}. Media: external|internal/audio/media[/id];
     * contacts: data/phones/id, contacts/lookup/key/id.
     */
    private static String[] target(Uri uri) {
        List<String> path = uri.getPathSegments();
        switch (path.get(0)) {
            case "data":
                return withId("phones", path, 2);
            case "contacts":
                // A row must match both the lookup key and the id here, whereas the real contacts
                // provider falls back to the lookup key alone when the id no longer fits.
                return new String[] {"contacts", "lookup=? AND _id=?", path.get(2), path.get(3)};
            default:
                // External and internal volumes share one audio table here, whereas the real media
                // provider keeps them apart.
                return withId("audio", path, 3);
        }
    }

    private static String[] withId(String table, List<String> path, int at) {
        return path.size() > at ? new String[] {table, "_id=?", path.get(at)} : new String[] {table, null};
    }

    private static String[] args(String[] target, String[] selectionArgs) {
        List<String> args = new ArrayList<>(Arrays.asList(target).subList(2, target.length));
        args.addAll(selectionArgs == null ? Collections.emptyList() : Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().get(0).equals("phone_lookup")) {
            List<String> ids = new ArrayList<>();
            try (Cursor phones = db.rawQuery("SELECT contact_id, data1 FROM phones", null)) {
                while (phones.moveToNext()) {
                    if (PhoneNumberUtils.compare(phones.getString(1), uri.getLastPathSegment())) {
                        ids.add(phones.getString(0));
                    }
                }
            }
            return db.query("contacts", projection, "_id IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")",
                    ids.toArray(new String[0]), null, null, sortOrder);
        }
        String[] target = target(uri);
        return db.query(target[0], projection, DatabaseUtils.concatenateWhere(target[1], selection),
                args(target, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        String[] target = target(uri);
        if (target[0].equals("phones")) {
            return target[1] == null ? Phone.CONTENT_TYPE : Phone.CONTENT_ITEM_TYPE;
        } else if (target[1] == null) {
            return MediaStore.Audio.Media.CONTENT_TYPE;
        }
        try (Cursor row = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(target(uri)[0], null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        return db.delete(target[0], DatabaseUtils.concatenateWhere(target[1], selection), args(target, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        return db.update(target[0], values, DatabaseUtils.concatenateWhere(target[1], selection), args(target, selectionArgs));
    }
}
