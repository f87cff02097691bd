/*
 * Robolectric tests that run each ContactPhotoSync step against ContactsProviderStandIn,
 * registered under the contacts authority, and PhotoServerStandIn, which serves profile photos.
 * Each test builds raw contacts and data rows directly through the resolver with small helpers,
 * calls one step, then checks the rows and sync columns the step left behind. Photo tests read the
 * stored display photo back and check that it is a JPEG of the expected square size. Records built
 * with record() start without a raw contact id, and a test sets one when the profile must already
 * be stored.
 */
package mirira;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import model.ContactRecord;
import model.ContactRecord.SourceType;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.ContactsProviderStandIn;
import standin.PhotoServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ContactPhotoSyncTest {

    /**
     * The account the sync writes into; raw contacts created without an account stand for
     * address-book contacts.
     */
    static final Account ACCOUNT = new Account("me@example.com", "com.lifeternet.profilephotosync");
    /**
     * A copy of RawContactWriter's private constant, so profile rows can be queried; the two
     * values must stay equal.
     */
    static final String PROFILE_MIME_TYPE = "vnd.android.cursor.item/vnd.com.lifeternet.profilephotosync.profile";

    final Context context = RuntimeEnvironment.getApplication();
    final ContentResolver resolver = context.getContentResolver();

    /**
     * Runs before every test: resolver calls go to ContactsProviderStandIn, the photo server
     * starts, and the token appears in the photo URLs, as the SYNC2 check expects.
     */
    @Before
    public void registerStandIns() throws IOException {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        PhotoServerStandIn.start();
        ContactPhotoSync.setAccessToken("token");
    }

    @Test
    public void findFacebookContactsReadsNotesAndImRows() {
        // Four hint shapes: a Note tag, an IM address on the chat domain, an IM with custom
        // protocol "facebook" whose padded " 1003 " must come back trimmed, and a note without a
        // tag that must not match.
        addData(rawContact(null, null, "Ann"), Note.CONTENT_ITEM_TYPE, "met at work <Facebook>id: 1001</Facebook>", null);
        addData(rawContact(null, null, "Bob"), Im.CONTENT_ITEM_TYPE, "1002@chat.facebook.com", null);
        addData(rawContact(null, null, "Cy"), Im.CONTENT_ITEM_TYPE, " 1003 ", "facebook");
        addData(rawContact(null, null, "Dee"), Note.CONTENT_ITEM_TYPE, "no profile here", null);

        final List<ContactRecord> found = ContactPhotoSync.findFacebookContacts(resolver);

        // Results keep the insertion order of the contacts.
        assertEquals(List.of("1001 Ann", "1002 Bob", "1003 Cy"), describe(found));
        assertEquals(SourceType.Facebook, found.get(2).getSourceType());
    }

    @Test
    public void importContactsUpdatesKnownProfilesAndCreatesFoundOnes() {
        // Profile 2001 already has a raw contact in the account, so it must be updated; 2002 to
        // 2004 are only hinted by notes, and 2009 has no hint at all.
        final long known = rawContact(ACCOUNT, "2001", "Old Name");
        final List<Long> noteContacts = new ArrayList<>();
        final List<ContactRecord> profiles = new ArrayList<>(List.of(record("2001", "New Name")));
        for (int i = 2; i <= 4; i++) {
            noteContacts.add(rawContact(null, null, "Note " + i));
            // For i = 2 the contact is noteContacts[0] with note id 2002, and the matching record
            // is "2002 Friend 2".
            addData(noteContacts.get(i - 2), Note.CONTENT_ITEM_TYPE, "<Facebook>id: 200" + i + "</Facebook>", null);
            profiles.add(record("200" + i, "Friend " + i));
        }
        profiles.add(record("2009", "Nowhere"));

        final List<ContactRecord> imported = ContactPhotoSync.importContacts(context, ACCOUNT, profiles, 1234L);
        // Importing 2001 a second time must still leave a single profile row for it, as the count
        // below checks.
        ContactPhotoSync.importContacts(context, ACCOUNT, profiles.subList(0, 1), 1234L);

        // 2009 has no address-book contact, so it is left out of the result.
        assertEquals(List.of("2001 New Name", "2002 Friend 2", "2003 Friend 3", "2004 Friend 4"), describe(imported));
        assertEquals("New Name", value(Data.CONTENT_URI, StructuredName.DISPLAY_NAME, "raw_contact_id=" + known + " AND mimetype='" + StructuredName.CONTENT_ITEM_TYPE + "'"));
        assertEquals(1, count(Data.CONTENT_URI, "mimetype='" + PROFILE_MIME_TYPE + "' AND data1='2001'"));
        for (int i = 2; i <= 4; i++) {
            final String created = value(RawContacts.CONTENT_URI, RawContacts._ID, "sourceid='200" + i + "' AND account_name='" + ACCOUNT.name + "'");
            // SYNC1 carries the dateSynced argument, read back as text.
            assertEquals("1234", value(RawContacts.CONTENT_URI, RawContacts.SYNC1, "_id=" + created));
            assertEquals("Friend " + i, value(Data.CONTENT_URI, Data.DISPLAY_NAME, "raw_contact_id=" + created));
            assertEquals(SourceType.Facebook.name(), value(Data.CONTENT_URI, Data.DATA2, "raw_contact_id=" + created + " AND mimetype='" + PROFILE_MIME_TYPE + "'"));
            // imported[0] is 2001, so imported[i - 1] is the record for 200i; its link must be the
            // note contact it was found on.
            assertEquals((long) noteContacts.get(i - 2), imported.get(i - 1).getLinkedRawContactId());
        }
    }

    @Test
    public void linkAggregationsJoinsTheNewRawContactWithItsFacebookContact() {
        final long facebookContact = rawContact(null, null, "Eve");
        addData(facebookContact, Im.CONTENT_ITEM_TYPE, "3001@chat.facebook.com", null);
        final List<ContactRecord> imported = ContactPhotoSync.importContacts(context, ACCOUNT, List.of(record("3001", "Eve")), 1L);

        // After linking, the new raw contact with source id 3001 and Eve's IM contact must share
        // one CONTACT_ID.
        ContactPhotoSync.linkAggregations(resolver, ACCOUNT, imported);

        final String contactId = value(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID, "_id=" + facebookContact);
        assertEquals(contactId, value(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID, "sourceid='3001'"));
    }

    @Test
    public void loadContactsReadsTheRawContactsColumns() {
        // No name is given, so this raw contact has no name row.
        final long id = rawContact(ACCOUNT, "4001", null);
        final ContentValues sync = new ContentValues();
        sync.put(RawContacts.SYNC3, 1700000000L);
        resolver.update(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id), sync, null, null);

        final ContactRecord loaded = ContactPhotoSync.loadContacts(resolver, RawContacts.CONTENT_URI).get(0);

        assertEquals(id, loaded.getRawContactId());
        assertEquals("4001", loaded.getProfileId());
        assertEquals(1700000000L, loaded.getPhotoTimestamp());
    }

    @Test
    public void mergeContactDataRemovesOrphansAndTakesFoundNames() {
        final long kept = rawContact(ACCOUNT, "4101", "Old");
        final long orphan = rawContact(ACCOUNT, "4102", "Gone");
        final List<ContactRecord> stored = ContactPhotoSync.loadContacts(resolver, RawContacts.CONTENT_URI);
        final ContactRecord found = new ContactRecord(-1L, "4101", "", "Fay", "F", null, 0L, 0L, SourceType.Instagram);

        // With nothing stored, the result is empty and neither raw contact is deleted.
        assertTrue(ContactPhotoSync.mergeContactData(resolver, new ArrayList<>(), List.of(found)).isEmpty());
        assertEquals(2, count(RawContacts.CONTENT_URI, null));

        // 4101 is matched by profile id, so it keeps the stored raw contact id but takes the found
        // names and source type; 4102 was not found, so it and its data rows are deleted.
        final List<ContactRecord> merged = ContactPhotoSync.mergeContactData(resolver, stored, List.of(found));

        assertEquals(List.of("4101 Fay"), describe(merged));
        assertEquals(kept, merged.get(0).getRawContactId());
        assertEquals("F", merged.get(0).getGivenName());
        assertEquals(SourceType.Instagram, merged.get(0).getSourceType());
        assertEquals(0, count(RawContacts.CONTENT_URI, "_id=" + orphan));
        assertEquals(0, count(Data.CONTENT_URI, "raw_contact_id=" + orphan));
    }

    @Test
    public void removeRawContactsDeletesThoseWithAnId() {
        final long removed = rawContact(ACCOUNT, "4201", "Gil");
        rawContact(ACCOUNT, "4202", "Hal");
        final ContactRecord record = record("4201", "Gil");
        // Only this record gets an id; record("4202", ...) keeps -1, so its raw contact must stay.
        record.setRawContactId(removed);

        ContactPhotoSync.removeRawContacts(resolver, List.of(record, record("4202", "Hal")));

        assertEquals(List.of("4202"), sourceIds());
    }

    @Test
    public void excludeStarredLeavesOutStarredProfiles() {
        final long starred = rawContact(ACCOUNT, "4301", "Ivy");
        rawContact(ACCOUNT, "4302", "Jo");
        final ContentValues star = new ContentValues();
        star.put(ContactsContract.Contacts.STARRED, 1);
        // STARRED is set on the raw contact row through the provider.
        resolver.update(ContentUris.withAppendedId(RawContacts.CONTENT_URI, starred), star, null, null);

        final List<ContactRecord> notStarred = ContactPhotoSync.excludeStarred(resolver, RawContacts.CONTENT_URI,
                List.of(record("4301", "Ivy"), record("4302", "Jo"), record("4303", "Kim")));

        // 4303 has no raw contact at all and still passes.
        assertEquals(List.of("4302 Jo", "4303 Kim"), describe(notStarred));
    }

    @Test
    public void countRawContactsCountsTheAccountsOnly() {
        rawContact(ACCOUNT, "4401", null);
        rawContact(ACCOUNT, "4402", null);
        // Same account type but another name, so it is not counted.
        rawContact(new Account("other@example.com", ACCOUNT.type), "4403", null);

        assertEquals(2, ContactPhotoSync.countRawContacts(resolver, ACCOUNT));
    }

    @Test
    public void getOrCreateFriendsGroupMakesTheGroupOnce() {
        final long groupId = ContactPhotoSync.getOrCreateFriendsGroup(resolver, ACCOUNT);

        assertNotEquals(0, groupId);
        // A second call must return the same id rather than create a second group.
        assertEquals(groupId, ContactPhotoSync.getOrCreateFriendsGroup(resolver, ACCOUNT));
        assertEquals(1, count(ContactsContract.Groups.CONTENT_URI, "title='Friends'"));
    }

    @Test
    public void syncPhotosForcedWritesTheDisplayPhotoIntoBothContacts() throws IOException {
        PhotoServerStandIn.addProfile("6001", 0x3366CC);
        final long facebookContact = rawContact(null, null, "Lee");
        addData(facebookContact, Note.CONTENT_ITEM_TYPE, "<Facebook>id: 6001</Facebook>", null);
        final ContactRecord record = record("6001", "Lee");
        record.setRawContactId(rawContact(ACCOUNT, "6001", "Lee"));
        final long start = System.currentTimeMillis() / 1000;

        // Forced sync with both flags true returns the record whose photo was written.
        assertEquals(List.of(record), ContactPhotoSync.syncPhotos(resolver, List.of(record), true, true));

        final byte[] photo = jpegPhoto(record.getRawContactId(), ContactsProviderStandIn.DISPLAY_MAX_DIM);
        // The address-book contact found by the note tag gets the same bytes as the account's raw
        // contact.
        assertArrayEquals(photo, jpegPhoto(facebookContact, ContactsProviderStandIn.DISPLAY_MAX_DIM));
        final String photoRow = "raw_contact_id=" + record.getRawContactId() + " AND mimetype='" + Photo.CONTENT_ITEM_TYPE + "'";
        assertEquals("1", value(Data.CONTENT_URI, Data.IS_PRIMARY, photoRow));
        assertEquals("1", value(Data.CONTENT_URI, Data.IS_SUPER_PRIMARY, photoRow));
        final String rawContact = "_id=" + record.getRawContactId();
        assertNotNull(value(RawContacts.CONTENT_URI, RawContacts.SYNC1, rawContact));
        assertEquals("https://graph.facebook.com/6001/picture?access_token=token&width=720&height=720",
                value(RawContacts.CONTENT_URI, RawContacts.SYNC2, rawContact));
        // start is in seconds (milliseconds / 1000), so SYNC3 holds a seconds timestamp.
        assertTrue(Long.parseLong(value(RawContacts.CONTENT_URI, RawContacts.SYNC3, rawContact)) >= start);
        assertEquals("6001", value(RawContacts.CONTENT_URI, RawContacts.SYNC4, rawContact));
    }

    @Test
    public void syncPhotosRemovesUnknownInstagramProfilesAndSkipsFailedDownloads() throws IOException {
        PhotoServerStandIn.addProfile("7001", 0xCC3333);
        // Two Instagram profiles, of which only 7001 is served; 7003 is a Facebook profile the
        // server does not know, so its download fails.
        final ContactRecord known = new ContactRecord(rawContact(ACCOUNT, "7001", "Mo"), "7001", "", "Mo", null, null, 0L, 0L, SourceType.Instagram);
        final ContactRecord unknown = new ContactRecord(rawContact(ACCOUNT, "7002", "Ned"), "7002", "", "Ned", null, null, 0L, 0L, SourceType.Instagram);
        final ContactRecord failed = record("7003", "Oz");
        failed.setRawContactId(rawContact(ACCOUNT, "7003", "Oz"));

        // The unknown Instagram profile and the failed download are both left out of the result.
        assertEquals(List.of(known), ContactPhotoSync.syncPhotos(resolver, List.of(known, unknown, failed), true, false));

        // The Instagram photo is checked at the server's picture size rather than the provider's
        // display size.
        jpegPhoto(known.getRawContactId(), PhotoServerStandIn.INSTAGRAM_PICTURE_SIZE);
        // The raw contact of 7002 is deleted, but that of the failed 7003 stays, without a photo
        // row or SYNC2.
        assertEquals(List.of("7001", "7003"), sourceIds());
        assertEquals(0, count(Data.CONTENT_URI, "mimetype='" + Photo.CONTENT_ITEM_TYPE + "' AND raw_contact_id=" + failed.getRawContactId()));
        assertNull(value(RawContacts.CONTENT_URI, RawContacts.SYNC2, "_id=" + failed.getRawContactId()));
    }

    @Test
    public void syncPhotosInterruptedStillAppliesPendingDownloadsAndKeepsTheInterrupt() throws IOException {
        PhotoServerStandIn.addProfile("6201", 0x993399);
        final ContactRecord record = record("6201", "Ray");
        record.setRawContactId(rawContact(ACCOUNT, "6201", "Ray"));

        // The interrupt flag is set before the call, so the sync starts on an interrupted thread.
        Thread.currentThread().interrupt();
        final List<ContactRecord> updated = ContactPhotoSync.syncPhotos(resolver, List.of(record), true, false);

        // Thread.interrupted() reads and clears the flag, so the flag must have survived the sync,
        // and the next test does not start interrupted.
        assertTrue(Thread.interrupted());
        assertEquals(List.of(record), updated);
        jpegPhoto(record.getRawContactId(), ContactsProviderStandIn.DISPLAY_MAX_DIM);
        assertEquals("6201", value(RawContacts.CONTENT_URI, RawContacts.SYNC4, "_id=" + record.getRawContactId()));
    }

    @Test
    public void syncNewContactsFetchesOnlyNewProfilesAtTheThumbnailSize() throws IOException {
        PhotoServerStandIn.addProfile("6101", 0x33AA33);
        PhotoServerStandIn.addProfile("6102", 0xAAAA33);
        final ContactRecord stored = record("6101", "Pat");
        stored.setRawContactId(rawContact(ACCOUNT, "6101", "Pat"));
        final ContactRecord fresh = record("6102", "Quin");
        fresh.setRawContactId(rawContact(ACCOUNT, "6102", "Quin"));

        // Only the record that is missing from the stored list is fetched and returned.
        assertEquals(List.of(fresh), ContactPhotoSync.syncNewContacts(resolver, List.of(stored, fresh), List.of(stored)));

        jpegPhoto(fresh.getRawContactId(), ContactsProviderStandIn.THUMBNAIL_MAX_DIM);
        // A new profile is fetched at 96 by 96, and the photo is stored at THUMBNAIL_MAX_DIM.
        assertTrue(value(RawContacts.CONTENT_URI, RawContacts.SYNC2, "_id=" + fresh.getRawContactId()).endsWith("&width=96&height=96"));
        // SYNC1 stays unset for a new contact, and the stored profile gets no SYNC2.
        assertNull(value(RawContacts.CONTENT_URI, RawContacts.SYNC1, "_id=" + fresh.getRawContactId()));
        assertNull(value(RawContacts.CONTENT_URI, RawContacts.SYNC2, "_id=" + stored.getRawContactId()));
    }

    /** The raw contact's display photo, checked to be a JPEG of size by size. */
    byte[] jpegPhoto(long rawContactId, int size) throws IOException {
        final Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
        final byte[] photo;
        try (InputStream in = resolver.openAssetFileDescriptor(uri, "r").createInputStream()) {
            photo = in.readAllBytes();
        }
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, new byte[]{photo[0], photo[1]});
        final Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        assertEquals(List.of(size, size), List.of(bitmap.getWidth(), bitmap.getHeight()));
        return photo;
    }

    static ContactRecord record(String profileId, String name) {
        // -1 as the raw contact id, an empty photo source id, zero times and the Facebook type.
        return new ContactRecord(-1L, profileId, "", name, null, null, 0L, 0L, SourceType.Facebook);
    }

    /**
     * Turns records into "profileId displayName" strings in list order, for compact assertions.
     */
    static List<String> describe(List<ContactRecord> records) {
        final List<String> described = new ArrayList<>();
        for (ContactRecord record : records) {
            described.add(record.getProfileId() + " " + record.getDisplayName());
        }
        return described;
    }

    /** A raw contact, of the account when one is given, with its name row when a name is. */
    long rawContact(Account account, String sourceId, String name) {
        final ContentValues values = new ContentValues();
        if (account != null) {
            values.put(RawContacts.ACCOUNT_NAME, account.name);
            values.put(RawContacts.ACCOUNT_TYPE, account.type);
        }
        // sourceId may be null, as for the address-book contacts.
        values.put(RawContacts.SOURCE_ID, sourceId);
        final long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
        if (name != null) {
            // DATA1 of a StructuredName row is its display name.
            addData(id, StructuredName.CONTENT_ITEM_TYPE, name, null);
        }
        return id;
    }

    void addData(long rawContactId, String mimeType, String data1, String customProtocol) {
        final ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, mimeType);
        values.put(Data.DATA1, data1);
        // customProtocol is put even when null, so the column is written as null.
        values.put(Im.CUSTOM_PROTOCOL, customProtocol);
        resolver.insert(Data.CONTENT_URI, values);
    }

    List<String> sourceIds() {
        final List<String> ids = new ArrayList<>();
        try (Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts.SOURCE_ID}, null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        }
        return ids;
    }

    String value(Uri uri, String column, String selection) {
        try (Cursor c = resolver.query(uri, new String[]{column}, selection, null, null)) {
            // Numbers come back as text, e.g. 1234 as "1234"; null when no row matches.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    int count(Uri uri, String selection) {
        // A null selection counts every row of the URI.
        try (Cursor c = resolver.query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }
}
