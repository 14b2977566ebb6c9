/*
 * Drives MainActivity through its account actions: activating with a code, building the WireGuard
 * config text from an enrolment answer, opening the purchase page, the about dialog and changing
 * the code. Each test launches the activity through AppTest, taps buttons found by their visible
 * label and reads the status line. It then checks what Vault stored and what the local enrolment
 * server received. Activation here always ends in the failure status, yet the stored key and the
 * request body can still be compared.
 */
package ir.bellavan.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import ir.bellavan.pilot.host.VendorServers;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppTest {
    /**
     * Waits up to 20 seconds for the next request the server recorded, taken in arrival order, and
     * parses its body as the JSON the activity sent.
     */
    private JSONObject enrolled(VendorServers servers) throws Exception {
        return new JSONObject(servers.server.takeRequest(20, java.util.concurrent.TimeUnit.SECONDS).getBody().readUtf8());
    }

    /**
     * The first code fails the activity's format check. The second is valid but padded with
     * spaces, so the test shows both the refusal path and the trimming path.
     */
    @Test public void activationChecksTheCodeThenEnrolsAndKeepsTheKey() throws Exception {
        VendorServers servers = serve(new VendorServers(null));
        Activity activity = launch().get();
        EditText code = (EditText) field(activity, "code");
        code.setText("NOVA-short");
        click(activity, "فعال‌سازی و اتصال");
        assertEquals("کد فعال‌سازی معتبر وارد کن", status(activity));
        // No request at all shows that the format check runs before any network call.
        assertEquals(0, servers.server.getRequestCount());

        // The spaces around CODE check trimming: both the stored code and the sent code must equal
        // CODE exactly.
        code.setText(" " + CODE + " ");
        click(activity, "فعال‌سازی و اتصال");
        assertEquals("فعال‌سازی ناموفق؛ کد و اینترنت را بررسی کن", status(activity));
        // The private key is stored even though enrolment failed, which is what lets the retry
        // below reuse it.
        JSONObject stored = Vault.read(app);
        assertEquals(CODE, stored.getString("code"));
        // Derives the public key from the stored private key, so it can be matched against the one
        // that was sent.
        String publicKey = new KeyPair(Key.fromBase64(stored.getString("private_key"))).getPublicKey().toBase64();
        JSONObject sent = enrolled(servers);
        assertEquals(CODE, sent.getString("code"));
        assertEquals(publicKey, sent.getString("public_key"));
        assertEquals("android", sent.getString("platform"));

        // A second tap must send the same public key, so a new attempt reuses the stored private
        // key and does not make a fresh pair.
        click(activity, "فعال‌سازی و اتصال");
        assertEquals(publicKey, enrolled(servers).getString("public_key"));
    }

    @Test public void makeConfigRefusesLineBreaksAndBuildsAParsableConfig() throws Exception {
        KeyPair device = new KeyPair(), server = new KeyPair();
        String key = device.getPrivateKey().toBase64();
        // An endpoint holding a line break would add a DNS line of its own to the config text, so
        // makeConfig must throw on it.
        JSONObject injected = answer(server.getPublicKey().toBase64(), "127.0.0.1:51820\nDNS = 9.9.9.9");
        assertThrows(Exception.class, () -> MainActivity.makeConfig(injected, key));

        String text = MainActivity.makeConfig(answer(server.getPublicKey().toBase64(), "127.0.0.1:51820"), key);
        // Parsing the result with Config shows that the text is well-formed wg-quick text with a
        // valid private key.
        Config config = Config.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        assertEquals(device.getPrivateKey(), config.getPrivateKey());
        // Finding port 51820 under the server's public key shows that the key and the endpoint
        // landed in the same peer section.
        assertEquals(51820, config.getPeers().get(server.getPublicKey()).getPort());
        // The IPv4 and IPv6 answers are joined with a comma on one Address line, and the DNS line
        // follows directly.
        assertTrue(text.contains("Address = 10.8.0.2/32, fd00::2/128\nDNS = 1.1.1.1\n"));
    }

    @Test public void buyOpensThePurchasePageAndAsksForTheCodeOnReturn() throws Exception {
        ActivityController<MainActivity> controller = launch();
        click(controller.get(), "خرید اشتراک");
        // Takes the intent the tap started, which must be a VIEW of the purchase page.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://vendor.example/nova/", opened.getDataString());
        // Pausing, stopping and recreating, as on return from the page, must bring up the prompt
        // for the bought code.
        controller.pause().stop().recreate();
        assertEquals("کد خریداری‌شده را وارد کن", status(controller.get()));
    }

    @Test public void buyWithNothingToOpenThePageSaysSo() throws Exception {
        // With checkActivities on, Robolectric throws from startActivity when nothing resolves the
        // intent, so the tap takes the path for a page that cannot open.
        shadowOf(app).checkActivities(true);
        ActivityController<MainActivity> controller = launch();
        click(controller.get(), "خرید اشتراک");
        assertEquals("صفحهٔ خرید باز نشد", status(controller.get()));
        // A pause and resume must keep the failure message and not replace it with the prompt for
        // the bought code.
        controller.pause().resume();
        assertEquals("صفحهٔ خرید باز نشد", status(controller.get()));
    }

    @Test public void aboutShowsVersionLicenceAndPrivacy() throws Exception {
        click(launch().get(), "درباره و حریم خصوصی");
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The title joins the app name and its version name.
        assertEquals("نوا VPN — 0.3.1", dialog.getTitle().toString());
        String text = dialog.getMessage().toString();
        assertTrue(text.contains("Apache 2.0") && text.contains("DNS") && text.contains("LICENSE-2.0"));
    }

    /**
     * Taps the change-code button, confirms with the dialog's positive button, then settles so
     * that the work the confirmation starts can finish.
     */
    private void confirmChange(Activity activity) throws Exception {
        click(activity, "تغییر کد فعال‌سازی");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test public void changeCodeWipesTheStoreOnlyWhileTheTunnelIsDown() throws Exception {
        activated(new KeyPair().getPublicKey().toBase64(), 51820);
        Activity activity = launch().get();
        String config = Vault.read(app).getString("config");
        // Sets the backend UP directly with the stored config, skipping the connect flow and its
        // consent request.
        NovaApp.backend.setState(NovaApp.tunnel, Tunnel.State.UP,
                Config.parse(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8))));
        confirmChange(activity);
        // While the tunnel is UP, the change is refused and the stored config stays exactly as it
        // was.
        assertEquals("ابتدا اتصال را قطع کن", status(activity));
        assertEquals(config, Vault.read(app).getString("config"));

        NovaApp.backend.setState(NovaApp.tunnel, Tunnel.State.DOWN, null);
        // Once the tunnel is DOWN, the same confirmation empties the store: Vault.read gives an
        // object with no keys, and the code field shows again.
        confirmChange(activity);
        assertEquals("کد جدید را وارد کن", status(activity));
        assertEquals(0, Vault.read(app).length());
        assertEquals(View.VISIBLE, ((View) field(activity, "code")).getVisibility());
    }
}
