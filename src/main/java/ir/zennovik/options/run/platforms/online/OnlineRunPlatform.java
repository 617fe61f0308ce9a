/*
 * Sends code to the panel's run endpoint as JSON of the form {"data": code}, authorised with a
 * bearer token. The token either comes straight from the config or is obtained by logging in with
 * the username and password. Login goes through a per-account cache file that is reused for 30
 * minutes. getToken writes the token into the shared config and callRunApi then reads it from
 * there, so getToken must run first. Both HTTP calls block and use the one OkHttpClient held by
 * the instance.
 */
package ir.zennovik.options.run.platforms.online;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import ir.zennovik.exceptions.UnspecifiedAuthMethodException;
import ir.zennovik.options.run.platforms.ZennovikRunPlatform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Properties;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OnlineRunPlatform extends ZennovikRunPlatform {

    OkHttpClient client = new OkHttpClient();
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    public OnlineRunPlatform(OnlineRunConfig runConfig) {
        super(runConfig);
    }

    @Override
    public void run(String code) throws UnspecifiedAuthMethodException, IOException {
        JsonObject jo = new JsonObject();
        jo.addProperty("data", code);
        // Exactly one method must be set: a token alone, or a username and password with no token.
        // Having both, or neither, throws UnspecifiedAuthMethodException.
        if (getConfig().getUsername() == null && getConfig().getPassword() == null && getConfig().getToken() != null) {
            callRunApi(jo.toString());
        } else if (getConfig().getToken() == null && getConfig().getUsername() != null && getConfig().getPassword() != null) {
            //Get token
            getToken();
            callRunApi(jo.toString());
        } else {
            throw new UnspecifiedAuthMethodException();
        }
    }

    @Override
    public OnlineRunConfig getConfig() {
        // The constructor takes an OnlineRunConfig, so the config is one unless setConfig has
        // since stored a different RunConfig.
        return ((OnlineRunConfig) super.getConfig());
    }

    /**
     * Caches the login token in a properties file under the temp dir's zennovik folder, which only
     * its owner may read. The file is named by the hex MD5 of username plus password, so each
     * account gets its own file.
     */
    private void getToken() throws IOException {
        Properties properties = new Properties();
        String tmpdir = System.getProperty("java.io.tmpdir");
        File directory = new File(tmpdir + "/zennovik");
        // mkdir creates only this last folder and relies on the temp directory already existing.
        if (!directory.exists())
            directory.mkdir();
        // Each pair first clears the permission for everyone and then grants it back to the owner
        // alone.
        directory.setReadable(false, false);
        directory.setReadable(true, true);
        directory.setExecutable(false, false);
        directory.setExecutable(true, true);

        MessageDigest md = null;
        String fileName = "";
        try {
            md = MessageDigest.getInstance("MD5");
            // The name is the MD5 of the username and password joined with no separator, encoded
            // in the platform default charset; the 16-byte digest becomes 32 hex characters.
            byte[] theMD5digest = md.digest((getConfig().getUsername() + getConfig().getPassword()).getBytes());
            fileName = HexFormat.of().formatHex(theMD5digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        File file = new File(directory.getAbsolutePath() + "/" + fileName);
        //Try to get old token
        if (file.exists()) {
            try (FileInputStream fi = new FileInputStream(file)) {
                // loading properties from properties file
                properties.load(fi);
            }
            if (properties.containsKey("token") && properties.containsKey("time")) {
                // A cached token is used only while younger than 1000 * 60 * 30 = 1,800,000 ms,
                // that is 30 minutes, so one stored at time T is reused until T + 1,800,000. An
                // older or incomplete file falls through to a fresh login, which overwrites it.
                if (Long.parseLong(properties.getProperty("time")) + 1000 * 60 * 30 > System.currentTimeMillis()) {
                    getConfig().setToken(properties.getProperty("token"));
                    return;
                }
            }
        }
        JsonObject jo = new JsonObject();
        jo.addProperty("username", getConfig().getUsername());
        jo.addProperty("password", getConfig().getPassword());
        RequestBody body = RequestBody.create(jo.toString(), JSON);
        Request request = new Request.Builder()
                .url(getPanelUrl() + "/api/user/login")
                .addHeader("ClientKey", "YOUR_CLIENT_KEY")
                .post(body)
                .build();

        Response response = client.newCall(request).execute();
        // A failed login stores nothing and throws nothing here, so the token in the config stays
        // as it was.
        if (response.isSuccessful()) {
            JsonObject responseJo = new Gson().fromJson(response.body().string(), JsonObject.class);
            // The response is expected to be a JSON object with a string field named token.
            getConfig().setToken(responseJo.get("token").getAsString());

            try (OutputStream outputStream = new FileOutputStream(file)) {
                properties.setProperty("token", getConfig().getToken());
                // The login's wall-clock milliseconds, which the age check above measures against
                // on a later run.
                properties.setProperty("time", String.valueOf(System.currentTimeMillis()));
                properties.store(outputStream, null);
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        response.close();
    }

    /**
     * The panel's base URL, https://panel.example unless the zennovik.panel system property names
     * another.
     */
    private static String getPanelUrl() {
        return System.getProperty("zennovik.panel", "https://panel.example");
    }

    /**
     * Posts the prepared JSON with the current token as bearer and prints only the HTTP status
     * code; the response body is not read.
     */
    private void callRunApi(String json) throws IOException {
        RequestBody body = RequestBody.create(json, JSON);
        Request request = new Request.Builder()
                .url(getPanelUrl() + "/api/developing/miniapp/test/view")
                .post(body)
                .addHeader("Authorization", "Bearer " + getConfig().getToken())
                .addHeader("ClientKey", "YOUR_CLIENT_KEY")
                .build();

        try (Response response = client.newCall(request).execute()) {
            System.out.println(response.code());
        }
    }
}
