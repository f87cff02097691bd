/*
 * Checks that the Robolectric host creates the app as the singleton, and that its two photo sizes
 * are the contacts provider's display and thumbnail limits, both before and after
 * ContactsProviderStandIn is registered.
 */
package mirira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.provider.ContactsContract;
import com.lifeternet.profilephotosync.ProfilePhotoSync;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.ContactsProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void hostCreatesTheAppWhosePhotoSizesAreTheContactsLimits() {
        final ProfilePhotoSync app = ProfilePhotoSync.getInstance();
        assertSame(RuntimeEnvironment.getApplication(), app);
        assertEquals(512, app.getPhotoSize());
        assertEquals(100, app.getFacebookPhotoSize());

        // Each size is read from the provider on every call, so registering a provider changes
        // both results without a new app.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        assertEquals(ContactsProviderStandIn.DISPLAY_MAX_DIM, app.getPhotoSize());
        assertEquals(ContactsProviderStandIn.THUMBNAIL_MAX_DIM, app.getFacebookPhotoSize());
    }
}
