/*
 * Builds a single-screen VPN client interface in code and drives a WireGuard tunnel from it.
 * Activation checks the entered code, creates or reuses a stored private key, and sends the public
 * key to an enrollment endpoint. It then turns the JSON reply into a WireGuard config and saves it
 * through Vault; once a config is stored, the connect button toggles the tunnel held in NovaApp.
 * Blocking work such as Vault writes, HTTP and backend state changes runs on NovaApp.worker and
 * posts results back with runOnUiThread. Meanwhile the busy flag disables the controls, and most
 * click handlers return early. Connecting tries the stored endpoint first and then a local
 * TlsRelay, and needs a fresh handshake and an internet probe before it reports success.
 */
package ir.bellavan.pilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private Button connect, activate, buy;
    private EditText code;
    private TextView status, detail;
    /**
     * purchaseOpened survives recreation through onSaveInstanceState so onResume can prompt for
     * the bought code; busy stays true while a worker job runs.
     */
    private boolean purchaseOpened, busy;
    /**
     * The JSON mirrored to Vault uses the keys "code", "private_key" and "config". Having "config"
     * means the device is activated, and the object starts empty so has() checks work even if
     * Vault.read fails.
     */
    private JSONObject credentials = new JSONObject();
    /**
     * Truncates to whole pixels; for example, 26 dp at density 2.75 gives 71 px.
     */
    private int dp(int v){return (int)(v * getResources().getDisplayMetrics().density);}
    private TextView text(String s,int sp,int color){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(color);t.setGravity(Gravity.CENTER);return t;}

    /**
     * A 1-pixel-wide empty view serves as a vertical gap of the given dp height.
     */
    private void space(LinearLayout root,int height){root.addView(new View(this),new LinearLayout.LayoutParams(1,dp(height)));}

    @Override public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setGravity(Gravity.CENTER_HORIZONTAL);root.setPadding(dp(26),dp(36),dp(26),dp(32));root.setBackgroundColor(Color.rgb(11,18,34));
        ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.addView(root);setContentView(scroll);
        root.addView(text("N O V A",30,Color.rgb(85,230,187)));
        space(root,34);
        status=text("آمادهٔ اتصال",23,Color.WHITE);root.addView(status);
        space(root,10);space(root,28);
        connect=new Button(this);connect.setText("اتصال");connect.setTextSize(23);connect.setTextColor(Color.rgb(11,18,34));GradientDrawable c=new GradientDrawable();c.setColor(Color.rgb(85,230,187));c.setCornerRadius(dp(90));connect.setBackground(c);
        root.addView(connect,new LinearLayout.LayoutParams(dp(172),dp(172)));
        space(root,28);
        buy=new Button(this);buy.setText("خرید اشتراک");buy.setTextColor(Color.rgb(85,230,187));buy.setTextSize(17);GradientDrawable gb=new GradientDrawable();gb.setColor(Color.rgb(22,34,56));gb.setCornerRadius(dp(14));gb.setStroke(dp(1),Color.rgb(85,230,187));buy.setBackground(gb);root.addView(buy,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(56)));
        space(root,12);
        // The flag is set before startActivity so it is already true when onResume runs on return,
        // and it is cleared again if no app can open the link.
        buy.setOnClickListener(v->{if(busy)return;try{purchaseOpened=true;startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://vendor.example/nova/")));}catch(Exception e){purchaseOpened=false;status.setText("صفحهٔ خرید باز نشد");}});
        // The password input type masks the code, and forcing left-to-right keeps the Latin-script
        // code readable whatever the surrounding text direction.
        code=new EditText(this);code.setSingleLine(true);code.setTextColor(Color.WHITE);code.setHintTextColor(Color.GRAY);code.setHint("کد فعال‌سازی");code.setTextDirection(View.TEXT_DIRECTION_LTR);code.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);root.addView(code,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(56)));
        activate=new Button(this);activate.setText("فعال‌سازی و اتصال");root.addView(activate,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(52)));
        Button policy=new Button(this);policy.setText("درباره و حریم خصوصی");root.addView(policy);
        policy.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("نوا VPN — 0.3.1").setMessage("موتور اتصال: WireGuard Android Tunnel (Apache 2.0).\nکلید خصوصی در Android Keystore محافظت می‌شود؛ به سرور ارسال نمی‌شود.\nنوا فهرست سایت‌ها و پرس\u200cوجوهای DNS را ثبت نمی‌کند. کد حساب، کلید عمومی دستگاه، تاریخ انقضا و نوع دستگاه برای مدیریت دسترسی ذخیره می‌شوند.\nاین نسخه ضمانت اتصال یا ظرفیت تجاری ندارد. برای جلوگیری از اینترنت بدون VPN، تنظیمات Always-on و Block connections without VPN اندروید را فعال کنید.\nhttps://www.wireguard.com/\nhttps://www.apache.org/licenses/LICENSE-2.0").setPositiveButton("باشه",null).show());
        // If the read throws, credentials stays the empty object and the screen behaves as not
        // activated.
        try{credentials=Vault.read(this);}catch(Exception e){status.setText("خواندن اطلاعات دستگاه ناموفق بود");}
        if(credentials.has("code"))code.setText(credentials.optString("code"));
        // A stored config means enrollment already succeeded, so entry is hidden; the replace
        // button below is the way back.
        if(credentials.has("config")){code.setVisibility(View.GONE);activate.setVisibility(View.GONE);}
        connect.setOnClickListener(v->toggle());activate.setOnClickListener(v->activate());
        // Clearing also drops "private_key", so the next activation generates a new key pair and
        // sends a different public key.
        Button replace=new Button(this);replace.setText("تغییر کد فعال‌سازی");root.addView(replace);
        // Wiping stored credentials is refused while the tunnel is up.
        replace.setOnClickListener(v->{if(busy)return;new AlertDialog.Builder(this).setTitle("تغییر کد").setMessage("اطلاعات این دستگاه پاک شود؟ برای فعال‌سازی مجدد به کد جدید نیاز داری.").setNegativeButton("انصراف",null).setPositiveButton("ادامه",(d,w)->{busy(true);NovaApp.worker.execute(()->{try{if(NovaApp.backend.getState(NovaApp.tunnel)==Tunnel.State.UP)runOnUiThread(()->{busy(false);status.setText("ابتدا اتصال را قطع کن");});else{Vault.save(this,credentials=new JSONObject());runOnUiThread(()->{busy(false);code.setText("");code.setVisibility(View.VISIBLE);activate.setVisibility(View.VISIBLE);status.setText("کد جدید را وارد کن");});}}catch(Exception e){runOnUiThread(()->{busy(false);status.setText("پاک‌کردن اطلاعات ناموفق بود");});}});}).show();});
        // This is restored before onResume runs, which reads it.
        if(savedInstanceState!=null)purchaseOpened=savedInstanceState.getBoolean("purchaseOpened",false);
    }
    /**
     * Runs after returning from the purchase page and on every resume; refresh then matches the
     * connect label to the backend's real tunnel state.
     */
    @Override protected void onResume(){super.onResume();if(purchaseOpened&&!credentials.has("config")){status.setText("کد خریداری‌شده را وارد کن");code.requestFocus();}refresh();}
    @Override protected void onSaveInstanceState(Bundle out){out.putBoolean("purchaseOpened",purchaseOpened);super.onSaveInstanceState(out);}
    /**
     * Only these four controls are disabled; replace is not, which is why its handler checks the
     * flag itself.
     */
    private void busy(boolean b){busy=b;connect.setEnabled(!b);activate.setEnabled(!b);code.setEnabled(!b);buy.setEnabled(!b);}
    /**
     * Only an UP state changes the status text; any other state just resets the button label.
     */
    private void refresh(){NovaApp.worker.execute(()->{try{Tunnel.State s=NovaApp.backend.getState(NovaApp.tunnel);runOnUiThread(()->{connect.setText(s==Tunnel.State.UP?"قطع اتصال":"اتصال");if(s==Tunnel.State.UP)status.setText("تونل فعال است");});}catch(Exception e){}});}

    // HTTPS only, no redirects, response body capped at 8 KiB.
    private static String request(String endpoint,JSONObject body)throws Exception{
        // Both timeouts are 15 seconds. Because redirects are disabled, a 3xx response reaches the
        // status check below and fails.
        HttpsURLConnection c=(HttpsURLConnection)new URL(endpoint).openConnection();c.setConnectTimeout(15000);c.setReadTimeout(15000);c.setInstanceFollowRedirects(false);
        // A non-null body makes this a JSON POST; a null body leaves the default GET.
        try{if(body!=null){c.setRequestMethod("POST");c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");try(OutputStream o=c.getOutputStream()){o.write(body.toString().getBytes(StandardCharsets.UTF_8));}}
        // Any code other than 200 throws, including other 2xx codes.
        if(c.getResponseCode()!=200)throw new Exception("HTTP "+c.getResponseCode());
        // The size check runs after each read of up to 1024 bytes: exactly 8192 bytes pass, while
        // 8193 throw. The connection is disconnected in finally, even on error.
        try(InputStream input=c.getInputStream();ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[]buffer=new byte[1024];int read;while((read=input.read(buffer))!=-1){output.write(buffer,0,read);if(output.size()>8192)throw new Exception("Response too large");}return output.toString("UTF-8");}}finally{c.disconnect();}}
    /**
     * After trimming, the code must be the fixed prefix followed by exactly 32 letters, digits,
     * underscores or hyphens, so 31 or 33 such characters are rejected.
     */
    private void activate(){if(busy)return;final String c=code.getText().toString().trim();if(!c.matches("NOVA-[A-Za-z0-9_-]{32}")){status.setText("کد فعال‌سازی معتبر وارد کن");return;}busy(true);status.setText("در حال فعال‌سازی…");NovaApp.worker.execute(()->{try{
        // The key is created once and saved with the code before the network call, so retries
        // after a failed enrollment reuse the same key pair.
        if(!credentials.has("private_key"))credentials.put("private_key",new KeyPair().getPrivateKey().toBase64());
        credentials.put("code",c);Vault.save(this,credentials);
        // Only the private key is stored; the public key is rebuilt from it every time.
        String publicKey=new KeyPair(Key.fromBase64(credentials.getString("private_key"))).getPublicKey().toBase64();
        JSONObject req=new JSONObject().put("code",c).put("public_key",publicKey).put("platform","android");
        JSONObject resp=new JSONObject(request("https://vpn.vendor.example/api/enroll",req));
        String config=makeConfig(resp,credentials.getString("private_key"));
        // Parsing validates the generated text, and a parse error jumps to the catch before
        // "config" is saved.
        Config.parse(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
        // toggle() runs after busy(false) because toggle returns immediately while busy is set.
        credentials.put("config",config);Vault.save(this,credentials);runOnUiThread(()->{busy(false);purchaseOpened=false;code.setVisibility(View.GONE);activate.setVisibility(View.GONE);status.setText("دستگاه فعال شد");toggle();});
    }catch(Exception e){runOnUiThread(()->{busy(false);status.setText("فعال‌سازی ناموفق؛ کد و اینترنت را بررسی کن");});}});}
    // Server values containing line breaks are rejected so they cannot inject extra config lines.
    static String makeConfig(JSONObject r,String privateKey)throws Exception{for(String k:new String[]{"address","ipv6","dns","endpoint","server_public_key"})if(r.getString(k).contains("\n")||r.getString(k).contains("\r"))throw new Exception("Invalid configuration");return "[Interface]\nPrivateKey = "+privateKey+"\nAddress = "+r.getString("address")+", "+r.getString("ipv6")+"\nDNS = "+r.getString("dns")+"\nMTU = 1280\n[Peer]\nPublicKey = "+r.getString("server_public_key")+"\nEndpoint = "+r.getString("endpoint")+"\nAllowedIPs = 0.0.0.0/0, ::/0\nPersistentKeepalive = 25\n";}
    /**
     * prepare returns an intent when the user must grant VPN consent; request code 41 must match
     * onActivityResult. A null result means consent already exists.
     */
    private void toggle(){if(busy)return;if(!credentials.has("config")){status.setText("اول دستگاه را فعال کن");return;}Intent i=VpnService.prepare(this);if(i!=null)startActivityForResult(i,41);else changeTunnel();}
    /**
     * If consent is denied, nothing happens and busy was never set.
     */
    @Override protected void onActivityResult(int r,int c,Intent d){super.onActivityResult(r,c,d);if(r==41&&c==RESULT_OK)changeTunnel();}
    /**
     * The current state decides the direction. On any failure the tunnel is forced DOWN and the
     * relay closed, and the exception type chooses which message is shown.
     */
    private void changeTunnel(){busy(true);status.setText("در حال تغییر اتصال…");NovaApp.worker.execute(()->{try{boolean was=NovaApp.backend.getState(NovaApp.tunnel)==Tunnel.State.UP;if(was)NovaApp.backend.setState(NovaApp.tunnel,Tunnel.State.DOWN,null);else connectWithFallback();final String message=was?"اتصال قطع شد":"متصل";runOnUiThread(()->{busy(false);status.setText(message);connect.setText(was?"اتصال":"قطع اتصال");});}catch(Exception e){try{NovaApp.backend.setState(NovaApp.tunnel,Tunnel.State.DOWN,null);}catch(Exception ignored){}NovaApp.closeRelay();String message=e instanceof InternetUnavailable?"تونل برقرار شد، اما اینترنت تأیید نشد":"اتصال ناموفق؛ دوباره امتحان کن";runOnUiThread(()->{busy(false);status.setText(message);connect.setText("اتصال");});}});}

    /**
     * Marks the case where a handshake succeeded but the internet probe did not, so changeTunnel
     * can show a distinct message.
     */
    private static final class InternetUnavailable extends Exception{}

    // First attempt uses the configured endpoint directly; the second routes through a local TLS relay.
    private void connectWithFallback()throws Exception{
        // needInternet is kept across both attempts, so a failed probe on the first attempt still
        // gives InternetUnavailable even if the relay attempt never handshakes.
        String original=credentials.getString("config");boolean needInternet=false;
        for(int attempt=0;attempt<2;attempt++){
            String profile=original;
            if(attempt==1){runOnUiThread(()->status.setText("در حال امتحان مسیر جایگزین…"));NovaApp.relay=new TlsRelay(getApplicationContext(),credentials.getString("code"),new KeyPair(Key.fromBase64(credentials.getString("private_key"))).getPublicKey().toBase64());profile=original.replaceAll("(?m)^Endpoint\\s*=.*$","Endpoint = 127.0.0.1:"+NovaApp.relay.start());}
            // This is recorded before the tunnel comes up, and handshakes are measured against it.
            long started=System.currentTimeMillis();
            try{
                NovaApp.backend.setState(NovaApp.tunnel,Tunnel.State.UP,Config.parse(new ByteArrayInputStream(profile.getBytes(StandardCharsets.UTF_8))));
                // Runs only when a relay has been set, after the tunnel is up.
                if(NovaApp.relay!=null)NovaApp.relay.updateUnderlyingNetwork();
                boolean authenticated=false;
                // Polls once a second for up to 14 seconds. With started at 10000 ms, a handshake
                // at 9500 counts, but one at 8900 does not.
                for(int seconds=0;seconds<14&&!authenticated;seconds++){Thread.sleep(1000);Statistics stats=NovaApp.backend.getStatistics(NovaApp.tunnel);for(Key key:stats.peers())authenticated|=stats.peer(key).latestHandshakeEpochMillis()>=started-1000;}
                if(authenticated){
                    runOnUiThread(()->status.setText("در حال بررسی اینترنت…"));
                    // Returning leaves the tunnel up. A failed probe sets needInternet and falls
                    // through to teardown.
                    if(TunnelProbe.hasInternet(getApplicationContext()))return;needInternet=true;
                }
            }catch(Exception e){if(attempt==1)throw e;}
            // Tears down the tunnel and relay after a missing handshake or failed probe, so the
            // next attempt starts from DOWN.
            NovaApp.backend.setState(NovaApp.tunnel,Tunnel.State.DOWN,null);NovaApp.closeRelay();
        }
        if(needInternet)throw new InternetUnavailable();
        throw new Exception("No authenticated handshake");
    }
}
