/*
 * Signs a user in against the app server and stores the returned token. The button passes the
 * typed user name and password to LoginUser, which builds '##'-joined key and value strings with a
 * check code cut from a SHA-1, then starts URLLogin. URLLogin posts them and reads the JSON after
 * the '×OK' marker into LoginJSONObject. When that holds a token, it saves the user name and token
 * in CommonClass.settingsUserCustom, where LastPrices reads the token for its 'auth' field.
 * onPostExecute then sets CommonClass.isLogin and closes the activity, or shows a snackbar for the
 * kind of failure.
 */
package com.raldadex.ScanIt;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class Login extends Activity {

    private TextView txtLoginUser;
    private TextView txtLoginPassword;
    private Button btnLogin;
    View mainView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.login);

            mainView = findViewById(R.id.loginViewLayout);

            txtLoginUser = (TextView) findViewById(R.id.txtLoginUser);
            txtLoginPassword = (TextView) findViewById(R.id.txtLoginPassword);
            btnLogin = (Button) findViewById(R.id.btnLogin);

            ButtonLogin();
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * Only attaches the listener. The fields are read at click time, so the request uses whatever
     * text is shown when the button is pressed.
     */
    public void ButtonLogin() {
        try {
            btnLogin.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LoginUser(txtLoginUser.getText().toString(), txtLoginPassword.getText().toString());
                }
            });
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * Keys and values must stay in the same order because URLLogin pairs them by index. The hash
     * input order is user name, password, '1', serial, BSSID. The name and password enter the hash
     * unchanged; '#' is swapped only in the sent values.
     */
    private void LoginUser(String userName, String password) {
        try {
            String transferKeys = "";
            String transferData = "";
            String strHash = "";

            strHash = strHash + userName + password + "1";

            transferKeys = transferKeys + "login" + "##" + "pass" + "##" + "version";
            // A typed '#' travels as \0 until the pairs are built, so "##" parts the values only.
            transferData = transferData + userName.replace("#", "\0") + "##" + password.replace("#", "\0") + "##" + "1";

            transferData = transferData + "##" + CommonClass.deviceSerialNumber;
            strHash = strHash + CommonClass.deviceSerialNumber;

            transferKeys = transferKeys + "##" + "sn";

            transferData = transferData + "##" + CommonClass.deviceWiFiBSSID;
            strHash = strHash + CommonClass.deviceWiFiBSSID;

            transferKeys = transferKeys + "##" + "b";

            String sha1 = CommonClass.sha1(strHash, CommonClass.LoginSeed);
            // The same eight-character cut as the last-prices request (pairs 13–14, 5–6, 19–20,
            // 31–32), here from a digest seeded with LoginSeed.
            sha1 = sha1.substring(13, 15) + sha1.substring(5, 7) + sha1.substring(19, 21) + sha1.substring(31, 33);
            transferKeys = transferKeys + "##" + "c";
            transferData = transferData + "##" + sha1;

            // Statistics are added only when non-empty. Unlike the last-prices request, no auth
            // token is sent.
            String strStatistics = CommonClass.settings.getString("txtStatistics", "");
            if (strStatistics.length() > 0) {
                transferKeys = transferKeys + "##" + "stat";
                transferData = transferData + "##" + strStatistics;
            }

            new URLLogin().execute(transferKeys, transferData);
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * successfulLogin becomes true only after a non-empty token has been stored. resultResponse
     * ends as '×OK', the raw body for other 200 replies, or 'Server'.
     */
    private class URLLogin extends AsyncTask<String, String, Void> {
        String resultResponse = "";
        boolean successfulLogin = false;

        public URLLogin() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected Void doInBackground(String... params) {
            int i = 0;

            if (params[0].length() > 0) {
                String[] keys = params[0].split("##");
                String[] values = params[1].split("##");

                try {
                    BasicHttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                    HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                    HttpClient httpClient = new DefaultHttpClient(httpParameters);
                    HttpPost httpPost = new HttpPost(CommonClass.AppURL);

                    try {
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        for (i = 0; i < keys.length; i++) {
                            // Puts '#' back in place of the \0 placeholder after splitting, so a
                            // password containing '#' or '##' reaches the server as typed.
                            nameValuePairs.add(new BasicNameValuePair(keys[i], values[i].replace("\0", "#")));
                        }
                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                        HttpResponse response = httpClient.execute(httpPost);

                        if (response != null) {
                            if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                                resultResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
                            } else
                                resultResponse = "Server";
                        }

                        if (resultResponse.indexOf("×OK") == 0) {
                            String strJSON = resultResponse.replace("×OK", "");

                            if (strJSON.trim().length() > 0) {
                                Gson gson = new Gson();
                                LoginJSONObject jObj = gson.fromJson(strJSON, LoginJSONObject.class);

                                // A reply without a Token field leaves it null, so length() throws
                                // and the catch reports 'Server'.
                                if (jObj != null && jObj.Token.length() > 0) {
                                    SharedPreferences.Editor settingsEdit = CommonClass.settingsUserCustom.edit();
                                    settingsEdit.putString("settingsUserName", jObj.User);
                                    settingsEdit.putString("settingsUserAuthToken", jObj.Token);
                                    // The preferences are committed before successfulLogin is set,
                                    // so the token is saved before onPostExecute closes the
                                    // activity.
                                    settingsEdit.commit();

                                    successfulLogin = true;
                                }
                            }

                            resultResponse = "×OK";
                        }
                    } catch (Exception ex) {
                        resultResponse = "Server";
                    }
                } catch (Exception ex) {
                    resultResponse = "Server";
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            try {
                // A '×OK' reply that stored no token leaves the activity open and shows no
                // message.
                if (resultResponse.indexOf("×OK") == 0) {
                    resultResponse = resultResponse.replace("×OK", "");

                    if (successfulLogin) {
                        CommonClass.isLogin = true;
                        finish();
                    }
                } else if (resultResponse.contains("Version")) {
                    CommonClass.showSnackbarMessage(getApplicationContext(), mainView, getString(R.string.NoticeOldVersion), getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Warning);
                } else if (resultResponse.contains("Error")) {
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeLoginFailed), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
                } else if (resultResponse.contains("Server")) {
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeBadServer), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
                } else if (resultResponse.contains("Info")) {
                    String strInfo = resultResponse.replace("Info", "").trim();
                    if (strInfo.length() > 0)
                        CommonClass.showSnackbarMessage(mainView, strInfo, getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Info);
                }

                // Hides the keyboard after every handled reply, including success, where finish()
                // has already been called.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
            } catch (Exception ex) {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
            }
        }
    }
}
