/*
 * Stand-in for the app's backend server: its in-memory state, shared by the endpoints of one
 * StandInServer. Users (by e-mail and by the device's registration id) and the tokens it issues;
 * contact groups with their members and the contacts and lists shared in them.
 */
package standin.server;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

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

    /** A contact group; its owner is one of its members. Times are UTC, "yyyy-MM-dd'T'HH:mm:ss.SSS". */
    static class ContactGroup {
        final long id;
        final long ownerId;
        final String name;
        final String createdAt;
        String updatedAt;
        final Set<Long> memberIds = new LinkedHashSet<Long>();
        final List<GroupShare> sharedContacts = new ArrayList<GroupShare>();
        final List<GroupShare> sharedLists = new ArrayList<GroupShare>();

        ContactGroup(long id, long ownerId, String name) {
            this.id = id;
            this.ownerId = ownerId;
            this.name = name;
            this.createdAt = now();
            this.updatedAt = createdAt;
            memberIds.add(ownerId);
        }
    }

    /** A contact or list (by its server id) that a member shared in a group. */
    static class GroupShare {
        final long resourceId;
        final long sharedBy;
        final String sharedTime = now();

        GroupShare(long resourceId, long sharedBy) {
            this.resourceId = resourceId;
            this.sharedBy = sharedBy;
        }
    }

    private final Map<Long, ContactGroup> groups = new LinkedHashMap<Long, ContactGroup>();
    private long lastGroupId;

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    synchronized User userById(long id) {
        for (User user : usersByEmail.values()) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    synchronized ContactGroup addGroup(long ownerId, String name) {
        ContactGroup group = new ContactGroup(++lastGroupId, ownerId, name);
        groups.put(group.id, group);
        return group;
    }

    synchronized ContactGroup group(long id) {
        return groups.get(id);
    }

    synchronized List<Long> groupIdsOf(long userId) {
        List<Long> ids = new ArrayList<Long>();
        for (ContactGroup group : groups.values()) {
            if (group.memberIds.contains(userId)) {
                ids.add(group.id);
            }
        }
        return ids;
    }

    /**
     * Adds the known users among the ids to the group's members, or takes the ids out of them;
     * the ids then in (or out of) the group are returned.
     */
    synchronized List<Long> changeMembers(ContactGroup group, List<Long> userIds, boolean add) {
        List<Long> changed = new ArrayList<Long>();
        for (long userId : userIds) {
            if (add && userById(userId) != null) {
                group.memberIds.add(userId);
                changed.add(userId);
            } else if (!add && group.memberIds.remove(userId)) {
                changed.add(userId);
            }
        }
        group.updatedAt = now();
        return changed;
    }

    synchronized void share(ContactGroup group, List<GroupShare> shared, long senderId, List<Long> resourceIds) {
        for (long resourceId : resourceIds) {
            shared.add(new GroupShare(resourceId, senderId));
        }
        group.updatedAt = now();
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
