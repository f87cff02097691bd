/*
 * Builds ContentProviderOperations for one raw contact and queues them in a shared OperationBatch
 * instead of applying them. A writer holds either a stored raw contact's id or, from
 * createNewContact, the batch index of a queued raw-contact insert; data inserts and setDateSynced
 * then refer to that insert's result, so they only work when applied in the same execute as the
 * insert. With isSyncOperation set, every URI built here, including the one given to
 * newDeleteOperation, is marked as coming from the sync adapter.
 */
package mirira;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import model.ContactRecord.SourceType;

/**
 * Queues the operations on one raw contact, either one that exists or one whose insert is queued
 * in the same batch.
 */
public final class RawContactWriter {

    /**
     * Mimetype of the custom data row that addProfile writes: DATA1 holds the profile id and DATA2
     * the SourceType's name, e.g. "Facebook".
     */
    private static final String PROFILE_MIME_TYPE = "vnd.android.cursor.item/vnd.com.lifeternet.profilephotosync.profile";

    /** 0 for a new raw contact, which the batch's operation at backReference inserts. */
    private final long rawContactId;
    /**
     * -1 for a stored raw contact; for a new one, the index its insert took in the batch.
     */
    private final int backReference;
    private final boolean isSyncOperation;
    private final OperationBatch batch;

    private RawContactWriter(long rawContactId, int backReference, boolean isSyncOperation, OperationBatch batch) {
        this.rawContactId = rawContactId;
        this.backReference = backReference;
        this.isSyncOperation = isSyncOperation;
        this.batch = batch;
    }

    public static RawContactWriter createNewContact(String sourceId, Account account, boolean isSyncOperation, OperationBatch batch) {
        // The size before the add is the index the insert gets, e.g. 3 when three operations are
        // already queued; nothing else may be queued between these two calls, or the index points
        // at another operation.
        final int backReference = batch.size();
        batch.add(ContentProviderOperation.newInsert(asSyncAdapter(RawContacts.CONTENT_URI, isSyncOperation))
                .withValue(RawContacts.ACCOUNT_NAME, account.name)
                .withValue(RawContacts.ACCOUNT_TYPE, account.type)
                .withValue(RawContacts.SOURCE_ID, sourceId)
                .build());
        return new RawContactWriter(0, backReference, isSyncOperation, batch);
    }

    public static RawContactWriter updateExistingContact(long rawContactId, boolean isSyncOperation, OperationBatch batch) {
        return new RawContactWriter(rawContactId, -1, isSyncOperation, batch);
    }

    public static ContentProviderOperation.Builder newDeleteOperation(Uri uri, boolean isSyncOperation, boolean isYieldAllowed) {
        // Allowing a yield lets the provider end its transaction at this operation, which keeps a
        // long run of deletes from holding the database in one transaction.
        return ContentProviderOperation.newDelete(asSyncAdapter(uri, isSyncOperation)).withYieldAllowed(isYieldAllowed);
    }

    public RawContactWriter addName(String displayName, String givenName) {
        batch.add(newDataInsert(StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, displayName)
                .withValue(StructuredName.GIVEN_NAME, givenName)
                .build());
        return this;
    }

    public void setDateSynced(long dateSynced) {
        final ContentProviderOperation.Builder builder;
        // A new raw contact has no id yet, so the update selects _id=? and the provider fills
        // argument 0 from the result of the insert at backReference when the batch runs.
        if (rawContactId > 0) {
            builder = ContentProviderOperation.newUpdate(asSyncAdapter(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), isSyncOperation));
        } else {
            builder = ContentProviderOperation.newUpdate(asSyncAdapter(RawContacts.CONTENT_URI, isSyncOperation))
                    .withSelection(RawContacts._ID + "=?", new String[1])
                    .withSelectionBackReference(0, backReference);
        }
        batch.add(builder.withValue(RawContacts.SYNC1, dateSynced).build());
    }

    public void addProfile(Context context, String profileId, SourceType sourceType) {
        batch.add(newDataInsert(PROFILE_MIME_TYPE)
                .withValue(Data.DATA1, profileId)
                .withValue(Data.DATA2, sourceType.name())
                .build());
    }

    public void updateName(Uri dataUri, String existingDisplayName, String existingGivenName, String displayName, String givenName) {
        // TextUtils.equals counts two nulls as equal, so an update is queued only when a name
        // really changed; "Ann"/null against "Ann"/null queues nothing.
        if (!TextUtils.equals(existingDisplayName, displayName) || !TextUtils.equals(existingGivenName, givenName)) {
            batch.add(ContentProviderOperation.newUpdate(asSyncAdapter(dataUri, isSyncOperation))
                    .withValue(StructuredName.DISPLAY_NAME, displayName)
                    .withValue(StructuredName.GIVEN_NAME, givenName)
                    .build());
        }
    }

    /**
     * A lastModified of -1 leaves the raw contact's SYNC1 as it is.
     */
    public void updatePhotoSyncState(long lastModified, String photoUrl, long photoTimestamp, String sourceId, Uri rawContactUri) {
        // Targets rawContactUri rather than the writer's id or back reference.
        final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(asSyncAdapter(rawContactUri, isSyncOperation));
        if (lastModified != -1) {
            builder.withValue(RawContacts.SYNC1, lastModified);
        }
        batch.add(builder
                .withValue(RawContacts.SYNC2, photoUrl)
                .withValue(RawContacts.SYNC3, photoTimestamp)
                .withValue(RawContacts.SYNC4, sourceId)
                .build());
    }

    private ContentProviderOperation.Builder newDataInsert(String mimeType) {
        final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI, isSyncOperation));
        // A positive id ties the row directly; 0 makes RAW_CONTACT_ID take the id produced by the
        // insert at backReference.
        if (rawContactId > 0) {
            builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
        } else {
            builder.withValueBackReference(Data.RAW_CONTACT_ID, backReference);
        }
        return builder.withValue(Data.MIMETYPE, mimeType);
    }

    private static Uri asSyncAdapter(Uri uri, boolean isSyncOperation) {
        if (!isSyncOperation) {
            return uri;
        }
        // caller_is_syncadapter=true tells the contacts provider that the change comes from the
        // sync adapter.
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }
}
