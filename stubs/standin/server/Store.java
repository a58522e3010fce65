/*
 * Stand-in for the app's backend server: its in-memory state, shared by the endpoints of one
 * StandInServer. Users (by e-mail and by the device's registration id) and the tokens it issues.
 */
package standin.server;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class Store {

    static final int ACCESS_TOKEN_SECONDS = 60 * 60;

    static class User {
        final long id;
        final String email;
        String firstName = "";
        String lastName = "";
        String phone;
        /** null for users made by social sign-up, who can't sign in by password */
        String password;
        String deviceId;
        String registrationId;
        /** the scope of the last token issued, which repull hands on */
        String scope;

        User(long id, String email) {
            this.id = id;
            this.email = email;
        }

        String fullName() {
            return (firstName + " " + lastName).trim();
        }
    }

    static class Token {
        final User user;
        final String accessToken;
        final String refreshToken;
        final String scope;
        final long expiresAt;

        Token(User user, String accessToken, String refreshToken, String scope, long expiresAt) {
            this.user = user;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.scope = scope;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, User> usersByEmail = new HashMap<String, User>();
    private final Map<String, User> usersByRegistrationId = new HashMap<String, User>();
    private final Map<String, Token> tokensByAccess = new HashMap<String, Token>();
    private final Map<String, Token> tokensByRefresh = new HashMap<String, Token>();
    private final SecureRandom random = new SecureRandom();
    private long lastUserId;

    private static String key(String email) {
        return email == null ? null : email.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A new user with the next id, or null when the e-mail is taken.
     */
    synchronized User addUser(String email) {
        if (usersByEmail.containsKey(key(email))) {
            return null;
        }
        User user = new User(++lastUserId, email.trim());
        usersByEmail.put(key(email), user);
        return user;
    }

    synchronized User userByEmail(String email) {
        return usersByEmail.get(key(email));
    }

    synchronized User userByRegistrationId(String registrationId) {
        return registrationId == null ? null : usersByRegistrationId.get(registrationId);
    }

    /**
     * Records the device the user signed in from; empty values keep the ones known.
     */
    synchronized void setDevice(User user, String registrationId, String deviceId) {
        if (registrationId != null && registrationId.length() > 0) {
            usersByRegistrationId.remove(user.registrationId, user);
            user.registrationId = registrationId;
            usersByRegistrationId.put(registrationId, user);
        }
        if (deviceId != null && deviceId.length() > 0) {
            user.deviceId = deviceId;
        }
    }

    synchronized Token issueToken(User user, String scope) {
        Token token = new Token(user, newSecret(), newSecret(), scope,
                System.currentTimeMillis() + ACCESS_TOKEN_SECONDS * 1000L);
        tokensByAccess.put(token.accessToken, token);
        tokensByRefresh.put(token.refreshToken, token);
        user.scope = scope;
        return token;
    }

    /**
     * Trades a refresh token for a new pair, which ends the old pair; null when it is unknown.
     */
    synchronized Token refresh(String refreshToken) {
        Token old = refreshToken == null ? null : tokensByRefresh.remove(refreshToken);
        if (old == null) {
            return null;
        }
        tokensByAccess.remove(old.accessToken);
        return issueToken(old.user, old.scope);
    }

    /**
     * The user of a valid access token, or null when it is unknown or expired.
     */
    synchronized User userOfAccessToken(String accessToken) {
        Token token = accessToken == null ? null : tokensByAccess.get(accessToken);
        if (token == null || token.expiresAt < System.currentTimeMillis()) {
            return null;
        }
        return token.user;
    }

    private String newSecret() {
        return new BigInteger(160, random).toString(16);
    }
}
