/*
 * Checks what MainActivity shows at start for three states of the device store: empty, holding an
 * activated config, and unreadable. Each test prepares the files before it launches the activity.
 */
package ir.bellavan.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.wireguard.crypto.KeyPair;

import java.nio.file.Files;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test public void startsFromTheManifestWithAnEmptyStore() throws Exception {
        Activity activity = launch().get();
        // The backend exists as soon as the activity has started.
        assertNotNull(NovaApp.backend);
        assertEquals("آمادهٔ اتصال", status(activity));
        assertEquals(View.VISIBLE, ((View) field(activity, "code")).getVisibility());
    }

    @Test public void storedConfigHidesTheCodeAndActivation() throws Exception {
        activated(new KeyPair().getPublicKey().toBase64(), 51820);
        Activity activity = launch().get();
        EditText code = (EditText) field(activity, "code");
        // The stored code is still put into the field, which is only hidden.
        assertEquals(CODE, code.getText().toString());
        assertEquals(View.GONE, code.getVisibility());
        assertEquals(View.GONE, ((View) field(activity, "activate")).getVisibility());
    }

    @Test public void unreadableStoreIsReported() throws Exception {
        // Forty zero bytes written to credentials.bin must fail to read. The activity must report
        // the failure and still offer activation.
        Files.write(app.getFilesDir().toPath().resolve("credentials.bin"), new byte[40]);
        Activity activity = launch().get();
        assertEquals("خواندن اطلاعات دستگاه ناموفق بود", status(activity));
        assertEquals(View.VISIBLE, ((View) field(activity, "activate")).getVisibility());
    }
}
