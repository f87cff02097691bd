/*
 * Keeps the device contacts of one account in step with a list of social-profile records: it reads
 * raw contacts and finds contacts that carry a Facebook id in a note or an IM field, creates or
 * updates raw contacts, downloads profile photos and writes them as display photos, and deletes
 * raw contacts that no longer match. Provider writes are queued in an OperationBatch and handed to
 * its execute() call, in chunks of 10 operations or once at the end. syncPhotos blocks on a static
 * latch that each photo callback counts down, and it returns the contacts those callbacks
 * collected in a static list. linkAggregations must run after importContacts has executed its
 * batch, because it finds the new raw contacts by their source id.
 */
package mirira;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.lifeternet.profilephotosync.ProfilePhotoSync;

import download.PhotoCallback;
import download.PhotoDownloader;
import model.ContactRecord;
import model.ContactRecord.SourceType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okio.BufferedSink;
import okio.Okio;

/**
 * Declared abstract and holding only static members, so it cannot be instantiated directly and is
 * used through its static methods; the shared static fields below are why the main entry points
 * are synchronized on the class.
 */
public abstract class ContactPhotoSync {

    /**
     * Filled by onPhotoFetched for each contact whose photo was written, cleared at the start of
     * every syncPhotos run and copied on return, so it only holds the current run's results.
     */
    private static final ArrayList<ContactRecord> updatedContacts = new ArrayList<>();
    /**
     * An empty value means the base is not yet known: buildPhotoUrl fetches it over the network on
     * first use, and setDefaultBaseUrl fills in a fixed prefix; once it is non-empty, neither
     * replaces it.
     */
    private static String facebookBaseUrl = "";
    /**
     * Appended unencoded to every SourceType.Facebook picture URL; it stays empty until
     * setAccessToken is called.
     */
    private static String accessToken = "";
    /**
     * Replaced with a fresh latch sized to the record count on each syncPhotos call;
     * onPhotoFetched counts down whichever latch is current when it runs.
     */
    private static CountDownLatch latch;

    /**
     * Returns the _ID of the first raw contact of this account whose SOURCE_ID equals sourceId, or
     * 0 when there is none or the query returns no cursor; callers treat only a value above 0 as
     * found.
     */
    private static long findRawContactIdBySourceId(final ContentResolver contentResolver, final Account account, final String sourceId) {

        long rawContactId = 0;

        try (Cursor c = contentResolver.query(RawContactProjection.contentUri, RawContactProjection.projection,
                RawContacts.ACCOUNT_NAME + "=? AND " +
                        RawContacts.ACCOUNT_TYPE + "=? AND " +
                        RawContacts.SOURCE_ID + "=?",
                new String[]{account.name, account.type, sourceId},
                null)) {

            if (c != null && c.moveToFirst()) {
                rawContactId = c.getLong(0);
            }
        }

        return rawContactId;
    }

    /**
     * Returns the _ID of the first data row with the app's custom profile mimetype whose data1
     * equals profileId, or 0 when none exists; syncContactData uses it to avoid adding a second
     * profile row.
     */
    private static long findProfileDataId(final ContentResolver contentResolver, final String profileId) {

        long dataId = 0;

        try (Cursor c = contentResolver.query(ContactsContract.Data.CONTENT_URI, DataIdProjection.projection,
                "mimetype='vnd.android.cursor.item/vnd.com.lifeternet.profilephotosync.profile' AND data1=?",
                new String[]{profileId}, null)) {
            if (c != null && c.moveToFirst()) {
                dataId = c.getLong(0);
            }
        }

        return dataId;
    }

    /**
     * rawContactId and profileId are read from the record now, before the download starts, and
     * captured in the callback, so onPhotoFetched works on the values the record had when the
     * fetch began.
     */
    private static void fetchAndApplyPhoto(final ContentResolver contentResolver, final ContactRecord record, final String photoUrl, final long photoTimestamp, final String sourceId, final OperationBatch batch, boolean forcePhotoUpdate, boolean updateFacebookDisplayPhoto) {
        final long rawContactId = record.getRawContactId();
        final String profileId = record.getProfileId();
        fetchPhoto(photoUrl, photoDataBytes -> onPhotoFetched(contentResolver, rawContactId, updateFacebookDisplayPhoto, profileId, batch, forcePhotoUpdate, photoUrl, photoTimestamp, sourceId, record, photoDataBytes));
    }

    /**
     * Opens the raw contact's display-photo file through the provider in "rw" mode and writes all
     * the bytes; it returns true only when the write finished, and false when the provider gives
     * no descriptor or an IOException occurs anywhere, including on close.
     */
    private static boolean writeDisplayPhoto(final ContentResolver contentResolver, final long rawContactId, final byte[] photoDataBytes) {
        final Uri rawContactPhotoUri = Uri.withAppendedPath(
                ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId),
                RawContacts.DisplayPhoto.CONTENT_DIRECTORY);

        boolean success = false;
        try (AssetFileDescriptor afd = contentResolver.openAssetFileDescriptor(rawContactPhotoUri, "rw")) {

            if (afd != null) {

                // The nested try closes the Okio sink, which flushes its buffer, before the outer
                // try closes the descriptor; success is set only after write returns.
                try (BufferedSink outputStream = Okio.buffer(Okio.sink(afd.createOutputStream()))) {

                    outputStream.write(photoDataBytes);
                    success = true;
                }
            }
        } catch (IOException ignored) {
        }

        return success;
    }

    /**
     * Marks the raw contact's photo data row as both primary and super-primary so it is the photo
     * shown for the aggregated contact; when no photo row exists, photoId stays -1 and no update
     * is made.
     */
    private static void setPrimaryPhoto(final ContentResolver contentResolver, final long rawContactId) {

        // rawContactId is a long and the mimetype a constant, so both are placed directly into the
        // selection; "==" is SQLite's equality operator.
        final String WHERE = ContactsContract.Data.RAW_CONTACT_ID + " == " + rawContactId + " AND " + ContactsContract.Data.MIMETYPE + " == '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";

        int photoId = -1;

        try (final Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, WHERE, null, null)) {
            if (cursor != null) {
                final int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID);
                // Only the first matching photo row is used if the raw contact has several.
                if (cursor.moveToFirst()) {
                    photoId = cursor.getInt(idIdx);
                }
            }
        }

        final ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);

        values.put(ContactsContract.Data.IS_PRIMARY, 1);
        values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

        if (photoId > 0) {
            contentResolver.update(ContactsContract.Data.CONTENT_URI, values, ContactsContract.Data._ID + " = " + photoId, null);
        }
    }

    /**
     * Compares the raw contact's stored name with the record and lets the writer queue a name
     * update, then adds the profile data row if it is missing; all changes go into the given batch
     * and nothing is written here directly.
     */
    private static void syncContactData(Context context, final ContentResolver contentResolver, final ContactRecord record, boolean forcePhotoUpdate, boolean updateFacebookDisplayPhoto, final long rawContactId, final OperationBatch batch) {

        RawContactWriter rawContactWriter = RawContactWriter.updateExistingContact(rawContactId, updateFacebookDisplayPhoto, batch);

        // Reads every data row of this raw contact with DataProjection, so column 0 is the row _ID
        // and column 2 its MIMETYPE.
        try (Cursor c = contentResolver.query(DataProjection.contentUri, DataProjection.projection, ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[]{String.valueOf(rawContactId)}, null)) {
            if (c != null) {
                while (c.moveToNext()) {
                    long dataRecordId = c.getLong(0);
                    String mimeType = c.getString(2);

                    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataRecordId);
                    // Only StructuredName rows are passed on to updateName; rows of every other
                    // mimetype are skipped.
                    if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {

                        // columns data1 and data2 of the projection
                        final String existingDisplayName = c.getString(3);
                        final String existingGivenName = c.getString(4);

                        rawContactWriter.updateName(contactUri, existingDisplayName, existingGivenName, record.getDisplayName(), record.getGivenName());
                    }
                }
            }
        }

        final String profileId = record.getProfileId();
        // A profile row is queued only when none exists yet, so repeated imports of the same
        // record do not add duplicates.
        if (findProfileDataId(contentResolver, profileId) <= 0) {
            rawContactWriter.addProfile(context, profileId, record.getSourceType());
        }
    }

    /**
     * For each record it builds a photo URL, then either queues deletion of the raw contact (empty
     * URL) or starts a download whose callback writes the photo and queues the sync-state update.
     * It then waits until every record has counted the latch down, executes the batch and returns
     * a copy of the contacts whose photos were updated; synchronized so only one run at a time
     * uses the static latch and list.
     */
    public static synchronized List<ContactRecord> syncPhotos(final ContentResolver contentResolver, final List<ContactRecord> profileRecords, boolean forcePhotoUpdate, boolean updateFacebookDisplayPhoto) {

        final OperationBatch batch = new OperationBatch(contentResolver);
        updatedContacts.clear();
        // counted down once per record, either directly or after its photo download finished
        latch = new CountDownLatch(profileRecords.size());

        for (ContactRecord record : profileRecords) {
            final String profileId = record.getProfileId();
            // SourceType.Facebook records use getFacebookPhotoSize unless the update is forced;
            // every other case, including any forced run, uses getPhotoSize.
            int pictureDimensions = !forcePhotoUpdate && record.getSourceType() == SourceType.Facebook
                    ? ProfilePhotoSync.getInstance().getFacebookPhotoSize()
                    : ProfilePhotoSync.getInstance().getPhotoSize();
            // buildPhotoUrl can make a blocking network request here, for SourceType.Instagram on
            // every record and for SourceType.Facebook while the base URL is still unknown.
            final String photoUrl = buildPhotoUrl(record.getSourceType(), profileId, pictureDimensions);
            // Seconds since the epoch, taken per record.
            final long timestamp = System.currentTimeMillis() / 1000;
            // An empty URL comes from an unsupported source type or an empty response body; the
            // record's raw contact is then queued for deletion, and the latch is counted down here
            // because no download callback will do it.
            if ("".equals(photoUrl)) {
                final long rawContactId = record.getRawContactId();
                if (rawContactId > 0) {
                    queueRawContactRemoval(rawContactId, batch);
                }
                latch.countDown();
                continue;
            }

            // The record's stored photo timestamp is used only when the current time in seconds is
            // 0.
            final long photoTimestamp = (timestamp == 0 ? record.getPhotoTimestamp() : timestamp);
            fetchAndApplyPhoto(contentResolver, record, photoUrl, photoTimestamp, profileId, batch, forcePhotoUpdate, updateFacebookDisplayPhoto);

        }

        // The batch is executed only after all callbacks have queued their operations; an
        // interrupt does not end the wait, as pending callbacks would still fill this batch, the
        // shared list and the next run's latch, and it is restored for the caller afterwards.
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        // Runs after the wait, so every operation the callbacks queued goes into this execute
        // call.
        batch.execute();
        if (interrupted) {
            Thread.currentThread().interrupt();
        }

        // A copy is returned so that the next run's clear() does not empty the caller's list.
        return new ArrayList<>(updatedContacts);
    }

    /**
     * Matches each record to an existing raw contact of the account by source id and updates it;
     * otherwise it looks for a local Facebook contact and, if one is found, creates a new raw
     * contact linked to it. Records that match neither way are left out of the returned list and
     * nothing is written for them.
     */
    public static synchronized List<ContactRecord> importContacts(Context context, Account account, final List<ContactRecord> profileRecords, long dateSynced) {
        final List<ContactRecord> result = new ArrayList<>();
        final ContentResolver contentResolver = context.getContentResolver();
        final OperationBatch batch = new OperationBatch(contentResolver);
        for (ContactRecord record : profileRecords) {

            long rawContactId = findRawContactIdBySourceId(contentResolver, account, record.getProfileId());

            if (rawContactId > 0) {
                record.setRawContactId(rawContactId);
                // Both flags are passed as true, so name and profile data are refreshed on every
                // import of an existing contact.
                syncContactData(context, contentResolver, record, true, true, rawContactId, batch);
                result.add(record);
            } else {
                final long facebookContactId = findFacebookRawContactId(contentResolver, record.getProfileId());

                if (facebookContactId > 0) {
                    // The new raw contact has no id until the batch executes, so the id is reset
                    // to 0 and the local Facebook contact's id is kept as the link for
                    // linkAggregations.
                    record.setRawContactId(0);
                    record.setLinkedRawContactId(facebookContactId);
                }

                // findFacebookRawContactId returns -1 when no lookup matches, so a record is
                // created only when a Facebook contact was found.
                if (facebookContactId >= 0) {
                    createContact(context, account, record, dateSynced, true, batch);
                    record.setRawContactId(0);
                    result.add(record);
                }
            }

            // Flushes once 10 or more operations are queued; the count is of operations, not
            // records, and one record can queue several, so a flush may happen before ten records.
            if (batch.size() >= 10) {
                batch.execute();
            }
        }

        // Runs whatever is left after the last flush.
        batch.execute();

        return result;
    }

    /**
     * Keeps only the records whose profileId is absent from dbRecords and syncs their photos
     * without forcing. Example: dbRecords with ids {a, b} and contactRecords with ids {a, c} sync
     * only c.
     */
    public static synchronized List<ContactRecord> syncNewContacts(final ContentResolver contentResolver, final List<ContactRecord> contactRecords, final List<ContactRecord> dbRecords) {
        final HashSet<String> sourceIds = new HashSet<>();
        final ArrayList<ContactRecord> newContacts = new ArrayList<>();

        for (ContactRecord record : dbRecords) {
            sourceIds.add(record.getProfileId());
        }
        for (ContactRecord record : contactRecords) {
            if (!sourceIds.contains(record.getProfileId())) {
                newContacts.add(record);
            }
        }

        return syncPhotos(contentResolver, newContacts, false, false);
    }

    /**
     * Needs the raw contact created by importContacts to exist already, since it finds it by
     * source id; when that lookup returns 0 the record is skipped. Otherwise it queues a
     * KEEP_TOGETHER exception that joins the linked Facebook raw contact with the new one into one
     * aggregated contact.
     */
    private static void addAggregationException(final ContentResolver contentResolver, final Account account, final ContactRecord record, final OperationBatch batch) {
        final long targetRawContactId = findRawContactIdBySourceId(contentResolver, account, record.getProfileId());

        if (targetRawContactId <= 0L) {
            return;
        }

        batch.add(ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
                .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, Long.toString(record.getLinkedRawContactId()))
                .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, Long.toString(targetRawContactId))
                .withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
                .build()
        );
    }

    /**
     * Queues creation of a raw contact whose source id is the profile id, together with its name
     * rows and the sync date; the profile data row is added only when the record has a profile id.
     */
    private static void createContact(Context context, Account account, final ContactRecord record, long timestamp, boolean updateFacebookDisplay, final OperationBatch batch) {

        RawContactWriter rawContactWriter = RawContactWriter.createNewContact(record.getProfileId(), account, updateFacebookDisplay, batch);

        rawContactWriter.addName(record.getDisplayName(), record.getGivenName())
                .setDateSynced(timestamp);

        if (record.getProfileId() != null) {
            rawContactWriter.addProfile(context, record.getProfileId(), record.getSourceType());
        }
    }

    /**
     * Queues aggregation exceptions only for records that importContacts gave a linked raw contact
     * id above 0, then executes them in one batch.
     */
    public static void linkAggregations(final ContentResolver contentResolver, final Account account, final List<ContactRecord> newContacts) {
        final OperationBatch batch = new OperationBatch(contentResolver);
        for (ContactRecord record : newContacts) {
            if (record.getLinkedRawContactId() > 0) {
                addAggregationException(contentResolver, account, record, batch);
            }
        }
        batch.execute();
    }

    /**
     * Only queues the delete operation built by RawContactWriter.newDeleteOperation for this raw
     * contact URI; nothing is removed until the batch executes.
     */
    private static void queueRawContactRemoval(final long rawContactId, final OperationBatch batch) {
        batch.add(
                RawContactWriter.newDeleteOperation(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), true, true).build()
        );
    }

    /**
     * Records whose raw contact id is 0 or negative have no raw contact and are skipped.
     */
    public static void removeRawContacts(final ContentResolver contentResolver, final List<ContactRecord> orphanedRecords) {

        final OperationBatch batch = new OperationBatch(contentResolver);
        for (ContactRecord record : orphanedRecords) {
            final long rawContactId = record.getRawContactId();
            if (rawContactId > 0) {
                queueRawContactRemoval(rawContactId, batch);
            }
        }
        batch.execute();
    }

    /**
     * Keys the provider records by profileId, so with duplicate ids the last one wins. Each
     * database record missing from that map has its raw contact queued for deletion; each record
     * found takes its display name, given name and source type and is returned. Example: dbRecords
     * {a, b} and provider records {b} delete a's raw contact and return b.
     */
    public static List<ContactRecord> mergeContactData(final ContentResolver contentResolver, final List<ContactRecord> dbRecords, final List<ContactRecord> contactResolverRecords) {
        final List<ContactRecord> mergedDistinctRecords = new ArrayList<>();
        // With no database records the method returns at once and does not touch the provider.
        if (dbRecords.size() == 0) {
            return mergedDistinctRecords;
        }

        final OperationBatch batch = new OperationBatch(contentResolver);
        final HashMap<String, ContactRecord> mapped = new HashMap<>();

        for (ContactRecord contactRecord : contactResolverRecords) {
            mapped.put(contactRecord.getProfileId(), contactRecord);
        }

        for (ContactRecord record : dbRecords) {

            if (!mapped.containsKey(record.getProfileId())) {
                final long rawContactId = record.getRawContactId();
                if (rawContactId > 0) {
                    queueRawContactRemoval(rawContactId, batch);
                }
            } else {
                ContactRecord contactRecord = mapped.get(record.getProfileId());
                record.setDisplayName(contactRecord.getDisplayName());
                record.setGivenName(contactRecord.getGivenName());
                record.setSourceType(contactRecord.getSourceType());
                mergedDistinctRecords.add(record);
            }
        }

        batch.execute();

        return mergedDistinctRecords;
    }

    /**
     * Returns the raw contact id of the first data row of the given mimetype whose column matches
     * the LIKE pattern case-insensitively, or -1 when none does; wildcards come from the caller.
     */
    private static long findRawContactByLike(final ContentResolver contentResolver, String mimeType, String column, String like) {
        try (Cursor c = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                ContactsContract.Data.MIMETYPE + "=? AND " + column + " LIKE ? COLLATE NOCASE",
                new String[]{mimeType, like},
                null)) {

            if (c != null && c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        return -1;
    }

    /**
     * Both the custom protocol and the IM data are compared with LIKE but without added wildcards,
     * so they match case-insensitively as whole values unless the arguments contain % or _
     * themselves.
     */
    private static long findRawContactByIm(final ContentResolver contentResolver, String service,
                                           String id) {
        try (Cursor c = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL +
                        " LIKE ? COLLATE NOCASE and " + ContactsContract.CommonDataKinds.Im.DATA + " LIKE ? COLLATE NOCASE",
                new String[]{ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, service, id},
                null)) {

            if (c != null && c.moveToFirst()) {
                return c.getLong(0);
            }
        }

        return -1;
    }

    /**
     * The callback gets null at once for an empty URL; otherwise the download result is re-encoded
     * before the callback sees it.
     */
    private static void fetchPhoto(String photoUrl, PhotoCallback photoCallback) {
        if (!TextUtils.isEmpty(photoUrl)) {
            PhotoDownloader.download(photoUrl, bytes -> compressAndDeliver(photoCallback, bytes));
        } else {
            photoCallback.onResult(null);
        }
    }

    /**
     * Returns the id of the account's group titled "Friends", inserting a visible group with that
     * title when none exists; a query result of 0 is treated as not found.
     */
    public static long getOrCreateFriendsGroup(final ContentResolver contentResolver, Account account) {
        long groupId = 0;

        Uri groupUri = ContactsContract.Groups.CONTENT_URI;
        String[] projection = {ContactsContract.Groups._ID};
        String selection = ContactsContract.Groups.ACCOUNT_NAME + "=? AND " + ContactsContract.Groups.ACCOUNT_TYPE + "=? AND " + ContactsContract.Groups.TITLE + "=?";
        String[] selectionArgs = {account.name, account.type, "Friends"};

        try (Cursor cursor = contentResolver.query(groupUri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                groupId = cursor.getLong(0);
            }
        }

        if (groupId == 0) {

            ContentValues cv = new ContentValues();
            cv.put(ContactsContract.Groups.ACCOUNT_NAME, account.name);
            cv.put(ContactsContract.Groups.ACCOUNT_TYPE, account.type);
            cv.put(ContactsContract.Groups.TITLE, "Friends");
            cv.put(ContactsContract.Groups.GROUP_VISIBLE, true);
            Uri insertedGroupUri = contentResolver.insert(groupUri, cv);

            // parseId reads the new group's id from the URI that insert returns.
            groupId = ContentUris.parseId(insertedGroupUri);
        }

        return groupId;
    }

    /**
     * Adds one record for each IM row whose custom protocol matches the protocol argument
     * case-insensitively; each row's protocol is trimmed and checked again to choose
     * SourceType.Facebook or SourceType.Instagram.
     */
    private static void collectImContacts(final ContentResolver contentResolver, String protocol, final ArrayList<ContactRecord> contactRecords) {
        Cursor imRowsCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Im.DATA, ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL},
                ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL +
                        " LIKE ? COLLATE NOCASE", new String[]{ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, protocol},
                null);
        if (imRowsCursor != null) {
            try {
                while (imRowsCursor.moveToNext()) {
                    String name = imRowsCursor.getString(imRowsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String id = imRowsCursor.getString(imRowsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA)).trim();
                    String service = imRowsCursor.getString(imRowsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL)).trim();
                    if ("facebook".equalsIgnoreCase(service)) {
                        // The raw contact id read in the projection is not used; each record gets
                        // -1L and the trimmed IM handle as its id.
                        contactRecords.add(new ContactRecord(-1L, id, "", name, null, null, 0L, 0L, SourceType.Facebook));
                    }
                    if ("instagram".equalsIgnoreCase(service)) {
                        contactRecords.add(new ContactRecord(-1L, id, "", name, null, null, 0L, 0L, SourceType.Instagram));
                    }
                }
            } finally {
                imRowsCursor.close();
            }

        }
    }

    private static void collectPatternContacts(final ContentResolver contentResolver, final Pattern pattern, String mimeType, String column, String like, final ArrayList<ContactRecord> contactRecords) {
        Cursor idPatternRowsCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                        column}, ContactsContract.Data.MIMETYPE + "=?" + " AND " + column + " LIKE ? COLLATE NOCASE",
                new String[]{mimeType, like}, null);
        if (idPatternRowsCursor != null) {
            try {
                while (idPatternRowsCursor.moveToNext()) {
                    Matcher matcher = pattern.matcher(idPatternRowsCursor.getString(idPatternRowsCursor.getColumnIndex(column)));
                    if (matcher.find()) {
                        String name = idPatternRowsCursor.getString(idPatternRowsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        contactRecords.add(new ContactRecord(-1L, matcher.group(1), "", name, null, null, 0L, 0L, SourceType.Facebook));
                    }
                }
            } finally {
                idPatternRowsCursor.close();
            }
        }
    }

    /**
     * For SourceType.Facebook it joins the base URL, profile id, access token and a square size;
     * picSize 200 gives "&width=200&height=200". For SourceType.Instagram the body of a GET
     * response is itself the photo URL. Every other type gives "", which syncPhotos treats as
     * delete.
     */
    private static String buildPhotoUrl(SourceType sourceType, final String profileId, int picSize) {
        if (sourceType == SourceType.Facebook) {
            if ("".equals(facebookBaseUrl)) {
                facebookBaseUrl = PhotoDownloader.get("https://photos.example/fb/fbapibaseurl").getBody();
            }
            return facebookBaseUrl + profileId + "/picture?access_token=" + accessToken + "&width=" + picSize + "&height=" + picSize;
        } else if (sourceType == SourceType.Instagram) {
            return PhotoDownloader.get("https://photos.example/insta/getprofilepicurl?instaid=" + profileId).getBody();
        }
        return "";
    }

    /**
     * Reads _ID, SOURCE_ID and SYNC1 to SYNC4 of every row at contentUri and passes them to
     * ContactRecord by position: SYNC4 third, SYNC2 sixth, SYNC1 and SYNC3 as longs seventh and
     * eighth, with names and source type left null. Changing the projection order changes which
     * field gets which value.
     */
    public static List<ContactRecord> loadContacts(final ContentResolver contentResolver, final Uri contentUri) {
        final List<ContactRecord> list = new ArrayList<>();

        final Cursor cursor = contentResolver.query(contentUri, new String[]{RawContacts._ID, RawContacts.SOURCE_ID,
                        RawContacts.SYNC1, RawContacts.SYNC2, RawContacts.SYNC3, RawContacts.SYNC4},
                null, null, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ContactRecord record = new ContactRecord(cursor.getLong(0), cursor.getString(1), cursor.getString(5),
                            null, null, cursor.getString(3),
                            cursor.getLong(2), cursor.getLong(4), null);
                    list.add(record);
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Runs three passes over the same list, note tags, chat addresses and IM protocol entries, and
     * does not remove duplicates, so a contact that matches more than one pass appears more than
     * once.
     */
    public static List<ContactRecord> findFacebookContacts(final ContentResolver contentResolver) {
        final ArrayList<ContactRecord> contactRecords = new ArrayList<>();

        // Captures the id after "id:" inside a <Facebook>...</Facebook> block, skipping
        // surrounding <, &, : or > characters.
        final Pattern idPattern = Pattern.compile("<Facebook>[^<:]*id\\s*:\\s*[<&:>]*([^\\s|/<&:>]*)[<&:>]*[^<]*</Facebook>", Pattern.CASE_INSENSITIVE);
        final Pattern facebookPattern = Pattern.compile("\\s*(\\d*)@chat\\.facebook\\.com", Pattern.CASE_INSENSITIVE);

        // The LIKE filter and the regex must agree: rows the LIKE rejects never reach the regex.
        collectPatternContacts(contentResolver, idPattern, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Note.NOTE,
                "%<Facebook>%id%:%" + "</Facebook>%", contactRecords);

        collectPatternContacts(contentResolver, facebookPattern, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Im.DATA, "%@chat.facebook.com%", contactRecords);

        collectImContacts(contentResolver, "Facebook", contactRecords);

        return contactRecords;
    }

    /**
     * 512 is used only when the provider returns no cursor; otherwise the first row's
     * DISPLAY_MAX_DIM is read.
     */
    public static int getMaxDisplayPhotoDimension(final ContentResolver contentResolver) {
        int maxDim = 512;

        try (Cursor c = contentResolver.query(
                ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI,
                new String[]{ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM}, null, null, null)) {

            if (c != null) {
                c.moveToFirst();
                maxDim = c.getInt(0);
            }
        }

        return maxDim;
    }

    /**
     * The account filter goes into URI query parameters rather than a selection, and the result is
     * the number of returned rows.
     */
    public static int countRawContacts(final ContentResolver contentResolver, final Account account) {
        final Uri accountUri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
                .build();

        int count = 0;

        try (Cursor c = contentResolver.query(accountUri,
                new String[]{RawContacts._ID, RawContacts.SOURCE_ID}, null, null, null)) {

            if (c != null) {
                count = c.getCount();
            }
        }

        return count;
    }

    /**
     * Gathers the SOURCE_ID of every starred row and returns the records whose profileId is not
     * among them. Any exception is swallowed and the list built so far is returned, so a failing
     * query gives an empty list, not the input.
     */
    public static List<ContactRecord> excludeStarred(final ContentResolver contentResolver, Uri contentUri, final List<ContactRecord> contactRecords) {
        List<ContactRecord> notStarredContacts = new ArrayList<>();
        final HashSet<String> sourceIds = new HashSet<>();

        try {
            Cursor cursor = contentResolver.query(contentUri,
                    new String[]{RawContacts._ID, RawContacts.SOURCE_ID},
                    ContactsContract.Contacts.STARRED + "!=0", null, null);
            try {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        final String sourceId = cursor.getString(1);
                        sourceIds.add(sourceId);
                    }
                }
                for (ContactRecord contactRecord : contactRecords) {
                    if (!sourceIds.contains(contactRecord.getProfileId())) {
                        notStarredContacts.add(contactRecord);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception ignored) {
        }

        return notStarredContacts;
    }

    /**
     * 100 is used only when the provider returns no cursor; otherwise the first row's
     * THUMBNAIL_MAX_DIM is read.
     */
    public static int getMaxThumbnailDimension(final ContentResolver contentResolver) {
        int maxDim = 100;

        try (Cursor c = contentResolver.query(
                ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI,
                new String[]{ContactsContract.DisplayPhoto.THUMBNAIL_MAX_DIM}, null, null, null)) {

            if (c != null) {
                c.moveToFirst();
                maxDim = c.getInt(0);
            }
        }

        return maxDim;
    }

    public static void setAccessToken(final String accessToken) {
        ContactPhotoSync.accessToken = accessToken;
    }

    /**
     * Has effect only while the base URL is still empty, so calling it before the first
     * SourceType.Facebook URL avoids the remote base-URL lookup.
     */
    public static void setDefaultBaseUrl() {
        if ("".equals(facebookBaseUrl)) {
            facebookBaseUrl = "https://graph.facebook.com/";
        }
    }

    // Re-encodes the downloaded image as JPEG before handing it on
    private static void compressAndDeliver(PhotoCallback photoCallback, byte[] bytes) {

        // Each path that returns normally calls photoCallback once: with JPEG bytes on success, or
        // with null for null input, data that does not decode, or an IOException.
        if (bytes != null) {

            try {

                final BitmapFactory.Options options = new BitmapFactory.Options();
                final Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

                if (b != null) {

                    // Pre-sizes the buffer to 4 bytes per pixel; a 200 by 200 bitmap starts with
                    // 160000 bytes, which is more than a JPEG at quality 95 needs.
                    final ByteArrayOutputStream stream = new ByteArrayOutputStream(b.getWidth() * b.getHeight() * 4);

                    b.compress(Bitmap.CompressFormat.JPEG, 95, stream);
                    stream.flush();
                    stream.close();
                    // The bitmap is recycled after compressing, since its pixels are no longer
                    // needed once the JPEG bytes are in the stream.
                    b.recycle();

                    photoCallback.onResult(stream.toByteArray());
                    return;
                }

            } catch (IOException ignored) {
            }
        }

        photoCallback.onResult(null);
    }

    /**
     * Runs as the download callback for one record. Only when bytes arrived and the display photo
     * was written does it make the photo primary, optionally copy it to the matched Facebook raw
     * contact, queue the sync-state update and record the contact as updated.
     */
    private static void onPhotoFetched(ContentResolver contentResolver, long rawContactId, boolean updateFacebookDisplayPhoto, String profileId, OperationBatch batch, boolean forcePhotoUpdate, String photoUrl, long photoTimestamp, String sourceId, ContactRecord record, byte[] photoDataBytes) {

        if (photoDataBytes != null && writeDisplayPhoto(contentResolver, rawContactId, photoDataBytes)) {

            setPrimaryPhoto(contentResolver, rawContactId);

            if (updateFacebookDisplayPhoto) {
                final long facebookRawContactId = findFacebookRawContactId(contentResolver, profileId);
                if (facebookRawContactId > 0) {
                    writeDisplayPhoto(contentResolver, facebookRawContactId, photoDataBytes);
                }
            }

            RawContactWriter rawContactWriter = RawContactWriter.updateExistingContact(rawContactId, true, batch);

            Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);

            // A forced update stores the current time in milliseconds as the last-modified value;
            // otherwise -1 is passed.
            long lastModified = forcePhotoUpdate ? System.currentTimeMillis() : -1;

            rawContactWriter.updatePhotoSyncState(lastModified, photoUrl, photoTimestamp, sourceId, rawContactUri);

            // Only contacts with a non-zero photo timestamp are reported back from syncPhotos.
            if (photoTimestamp != 0) {
                updatedContacts.add(record);
            }
        }
        // The flush and the latch countdown run whether or not the photo was written, so a failed
        // download still lets syncPhotos finish waiting.
        if (batch.size() >= 10) {
            batch.execute();
        }
        // Counted down last, so every operation this callback queued is already in the batch when
        // syncPhotos wakes up and executes it.
        latch.countDown();
    }

    private static long findFacebookRawContactId(ContentResolver contentResolver, String profileId) {
        long facebookRawContactId = findRawContactByLike(contentResolver, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Note.NOTE, "%<Facebook>%id%:%" + profileId + "%</Facebook>%");
        if (facebookRawContactId == -1) {
            facebookRawContactId = findRawContactByLike(contentResolver, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Im.DATA, "%" + profileId + "@chat.facebook.com%");
        }
        if (facebookRawContactId == -1) {
            facebookRawContactId = findRawContactByIm(contentResolver, "facebook", profileId);
        }
        return facebookRawContactId;
    }

    /**
     * The column order is relied on by index in syncContactData: 0 is _ID, 2 MIMETYPE, 3 DATA1 and
     * 4 DATA2, so reordering this array changes what those reads return.
     */
    private static abstract class DataProjection {

        public static final String[] projection;
        public static final Uri contentUri = ContactsContract.Data.CONTENT_URI;

        static {
            projection = new String[]{
                    ContactsContract.Data._ID,
                    RawContacts.SOURCE_ID,
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.Data.DATA1,
                    ContactsContract.Data.DATA2,
                    ContactsContract.Data.DATA3,
                    ContactsContract.Data.DATA15,
                    ContactsContract.Data.SYNC1,
            };
        }
    }

    /**
     * findRawContactIdBySourceId reads column 0, so _ID must stay first.
     */
    private static abstract class RawContactProjection {

        static final String[] projection;
        static final Uri contentUri = RawContacts.CONTENT_URI;

        static {
            projection = new String[]{
                    RawContacts._ID,
                    RawContacts.CONTACT_ID,
            };
        }
    }

    /**
     * Only _ID is needed, since findProfileDataId reads just column 0.
     */
    private static abstract class DataIdProjection {
        static final String[] projection = new String[]{
                ContactsContract.Data._ID,
        };
    }
}
