/*
 * Runs the whole sync flow once and prints the records after each step: Facebook contacts are
 * found in the address book, imported into the account, linked, loaded back, merged with what was
 * found, and given photos. The steps run in this order because each one takes the previous step's
 * result. At the end it reads back each synced raw contact's display photo and prints its size in
 * bytes.
 */
package mirira;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import java.io.InputStream;
import java.util.List;
import model.ContactRecord;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.ContactsProviderStandIn;
import standin.PhotoServerStandIn;

/**
 * The app's sync flow on a few address book contacts, with both stand-ins:
 * {@code mvn -B test -Dtest=SyncExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncExample {

    @Test
    public void run() throws Exception {
        // Resolver calls go to ContactsProviderStandIn, and the server gets one photo colour for
        // each of the two profiles.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        PhotoServerStandIn.start();
        PhotoServerStandIn.addProfile("1001", 0x3366CC);
        PhotoServerStandIn.addProfile("1002", 0xCC6633);
        final Context context = RuntimeEnvironment.getApplication();
        final ContentResolver resolver = context.getContentResolver();
        final Account account = new Account("me@example.com", "com.lifeternet.profilephotosync");
        // Both contacts have no account, like address-book contacts: one is hinted by a Note tag,
        // the other by an IM address.
        addContact(resolver, "Ann Lee", Note.CONTENT_ITEM_TYPE, "<Facebook>id: 1001</Facebook>");
        addContact(resolver, "Bob Ray", Im.CONTENT_ITEM_TYPE, "1002@chat.facebook.com");

        final List<ContactRecord> found = ContactPhotoSync.findFacebookContacts(resolver);
        print("findFacebookContacts", found);
        // The current time becomes each new raw contact's SYNC1.
        final List<ContactRecord> imported = ContactPhotoSync.importContacts(context, account, found, System.currentTimeMillis());
        print("importContacts", imported);
        ContactPhotoSync.linkAggregations(resolver, account, imported);
        // The query parameters name the account whose raw contacts are loaded.
        final List<ContactRecord> stored = ContactPhotoSync.loadContacts(resolver, RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).build());
        print("loadContacts", stored);
        // Merges the found records, not the imported ones, into what was loaded.
        final List<ContactRecord> merged = ContactPhotoSync.mergeContactData(resolver, stored, found);
        print("mergeContactData", merged);
        // The token must be set before syncPhotos, because the photo URLs carry it.
        ContactPhotoSync.setAccessToken("example-token");
        final List<ContactRecord> synced = ContactPhotoSync.syncPhotos(resolver, merged, true, true);
        print("syncPhotos", synced);
        for (ContactRecord record : synced) {
            final Uri photo = Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, record.getRawContactId()),
                    RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
            try (InputStream in = resolver.openAssetFileDescriptor(photo, "r").createInputStream()) {
                System.out.println("  raw contact " + record.getRawContactId() + ": " + in.readAllBytes().length + " photo bytes written");
            }
        }
    }

    private static void addContact(ContentResolver resolver, String name, String mimeType, String data1) {
        // Empty values give a raw contact with no account and no source id.
        final long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        // Each pair is a mimetype and its DATA1: first the name row, then the profile hint row.
        for (String[] row : new String[][]{{StructuredName.CONTENT_ITEM_TYPE, name}, {mimeType, data1}}) {
            final ContentValues values = new ContentValues();
            values.put(Data.RAW_CONTACT_ID, id);
            values.put(Data.MIMETYPE, row[0]);
            values.put(Data.DATA1, row[1]);
            resolver.insert(Data.CONTENT_URI, values);
        }
    }

    /**
     * Prints the count, then one line per record with its ids, name and source type.
     */
    private static void print(String call, List<ContactRecord> records) {
        System.out.println(call + ": " + records.size() + " record(s)");
        for (ContactRecord record : records) {
            System.out.println("  profile " + record.getProfileId() + ", " + record.getDisplayName()
                    + ", raw contact " + record.getRawContactId() + ", linked to " + record.getLinkedRawContactId() + ", " + record.getSourceType());
        }
    }
}
