package mirira;

import static org.junit.Assert.assertSame;

import com.lifeternet.profilephotosync.ProfilePhotoSync;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void hostCreatesTheAppFromTheManifest() {
        assertSame(RuntimeEnvironment.getApplication(), ProfilePhotoSync.getInstance());
    }
}
