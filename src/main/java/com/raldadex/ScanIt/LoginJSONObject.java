/*
 * Gson target for the login reply: the auth token and the user name.
 */
package com.raldadex.ScanIt;

class LoginJSONObject {
    String Token;
    String User;

    LoginJSONObject() {
    }
}
