package mirira;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

/**
 * Contacts operations queued to be applied together. The photo download thread and the syncing
 * thread may queue into the same batch.
 */
public class OperationBatch {

    private static final String TAG = "OperationBatch";

    private final ContentResolver contentResolver;
    /**
     * Guarded by this object; every access goes through a synchronized method.
     */
    private final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

    public OperationBatch(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public synchronized void add(ContentProviderOperation operation) {
        operations.add(operation);
    }

    public synchronized int size() {
        return operations.size();
    }

    /**
     * Applies what is queued; the batch is empty afterwards, also when applying failed.
     */
    public synchronized void execute() {
        if (operations.isEmpty()) {
            return;
        }
        try {
            // One provider call for the whole list; back references in the operations are indexes
            // into this list, so its order must stay as queued.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "applying " + operations.size() + " contacts operations failed", e);
        } finally {
            // Clearing on failure too means the next size() starts again at 0, so back references
            // taken afterwards index into the new batch.
            operations.clear();
        }
    }
}
