/*
 * Stand-in for the app's backend server: its in-memory state, shared by the endpoints of one
 * StandInServer. Users (by e-mail and by the device's registration id) and the tokens it issues;
 * the rows each user's device pushes (contacts and their rows, tags, lists), the shares between
 * users, and which users each user's contacts turned out to be; contact groups with their members
 * and the contacts and lists shared in them.
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
import java.util.TreeMap;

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
        /** the profile photo, once pushed */
        byte[] photo;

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


    /**
     * A row of a table that a user's device pushed, kept under the device's id for it
     * (local_id): its columns as the device sent them, with the source id, version and revision
     * the server gave it. Rows point at each other by the device's ids (a phone's resourceid is
     * its contact's local id).
     */
    static class Row {
        final User owner;
        final String model;
        final long localId;
        final long sourceId;
        long version = 1;
        long revision;
        boolean deleted;
        JsonObject attributes = new JsonObject();
        /** a contact photo's picture, once uploaded, and the url it is served at */
        byte[] file;
        String url;

        Row(User owner, String model, long localId, long sourceId) {
            this.owner = owner;
            this.model = model;
            this.localId = localId;
            this.sourceId = sourceId;
        }

        /** A column's value as text, "" when it is absent or null. */
        String text(String column) {
            JsonElement value = attributes.get(column);
            return value == null || value.isJsonNull() ? "" : value.getAsString();
        }
    }

    /** A resource (a contact's or list's source id, or a tag's name) that one user shared with another. */
    static class Share {
        final User sender;
        final User recipient;
        final String type;
        final String resourceId;
        boolean pulled;

        Share(User sender, User recipient, String type, String resourceId) {
            this.sender = sender;
            this.recipient = recipient;
            this.type = type;
            this.resourceId = resourceId;
        }
    }

    private final Map<User, Map<String, Map<Long, Row>>> rowsByUser = new HashMap<User, Map<String, Map<Long, Row>>>();
    private final Map<Long, Row> rowsBySourceId = new HashMap<Long, Row>();
    private final List<Share> shares = new ArrayList<Share>();
    private final Map<User, Map<Long, Set<Long>>> connections = new HashMap<User, Map<Long, Set<Long>>>();
    private long lastSourceId;
    private long lastRevision;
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

    synchronized List<User> users() {
        return new ArrayList<User>(usersByEmail.values());
    }

    /**
     * Keeps a row the user's device pushed: a new one gets the next source id and version 1, a
     * known one the next version; either gets the next revision.
     */
    synchronized Row push(User user, String model, long localId, JsonObject attributes, boolean deleted) {
        if (!rowsByUser.containsKey(user)) {
            rowsByUser.put(user, new HashMap<String, Map<Long, Row>>());
        }
        if (!rowsByUser.get(user).containsKey(model)) {
            rowsByUser.get(user).put(model, new TreeMap<Long, Row>());
        }
        Row row = rowsByUser.get(user).get(model).get(localId);
        if (row == null) {
            row = new Row(user, model, localId, ++lastSourceId);
            rowsByUser.get(user).get(model).put(localId, row);
            rowsBySourceId.put(row.sourceId, row);
        } else {
            row.version++;
        }
        row.revision = ++lastRevision;
        row.deleted = deleted;
        row.attributes = attributes.deepCopy();
        row.attributes.addProperty("source_id", row.sourceId);
        row.attributes.addProperty("version", row.version);
        row.attributes.addProperty("revision_number", row.revision);
        if (row.url != null) {
            row.attributes.addProperty("server_url", row.url);
        }
        return row;
    }

    synchronized long lastRevision() {
        return lastRevision;
    }

    synchronized Row rowBySourceId(long sourceId) {
        return rowsBySourceId.get(sourceId);
    }

    /**
     * The user's rows of a model whose column holds the value (all rows when column is null),
     * deleted ones only when asked.
     */
    synchronized List<Row> rows(User user, String model, String column, String value, boolean withDeleted) {
        List<Row> found = new ArrayList<Row>();
        Map<String, Map<Long, Row>> tables = rowsByUser.get(user);
        if (tables != null && tables.containsKey(model)) {
            for (Row row : tables.get(model).values()) {
                if ((withDeleted || !row.deleted) && (column == null || row.text(column).equals(value))) {
                    found.add(row);
                }
            }
        }
        return found;
    }

    /** The user's row of a model under the device's id for it, deleted or not; null when unknown. */
    synchronized Row row(User user, String model, String localId) {
        Map<String, Map<Long, Row>> tables = rowsByUser.get(user);
        try {
            return tables == null || !tables.containsKey(model) ? null : tables.get(model).get(Long.valueOf(localId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    synchronized void share(User sender, User recipient, String type, String resourceId) {
        shares.add(new Share(sender, recipient, type, resourceId));
    }

    /**
     * The shares with the recipient that it hasn't pulled yet; they count as pulled from now on.
     */
    synchronized List<Share> pullShares(User recipient) {
        List<Share> found = new ArrayList<Share>();
        for (Share share : shares) {
            if (share.recipient == recipient && !share.pulled) {
                share.pulled = true;
                found.add(share);
            }
        }
        return found;
    }

    synchronized boolean isSharedWith(String type, String resourceId, User recipient) {
        for (Share share : shares) {
            if (share.recipient == recipient && share.type.equals(type) && share.resourceId.equals(resourceId)) {
                return true;
            }
        }
        return false;
    }

    /** Which users (by id) the user's contacts (by source id) are, as last found. */
    synchronized void setConnections(User user, Map<Long, Set<Long>> found) {
        connections.put(user, found);
    }

    synchronized Map<Long, Set<Long>> connections(User user) {
        return connections.containsKey(user) ? connections.get(user) : new TreeMap<Long, Set<Long>>();
    }

    private String newSecret() {
        return new BigInteger(160, random).toString(16);
    }
}
