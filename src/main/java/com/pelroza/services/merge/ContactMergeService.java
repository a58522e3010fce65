/*
 * Groups contacts in the local database into clusters of likely duplicates and returns them as
 * JSON to a ResultReceiver passed in the intent. onHandleIntent first sizes a uid-indexed array
 * from the highest contact uid, then builds one cluster per group of contacts sharing a
 * contact_tel modified_value or a contact_email data value, folding a group into an existing
 * cluster when any of its contacts is already assigned. Each cluster is then widened with
 * non-deleted contacts whose full-text name match scores at least 25 under nameScoring, absorbing
 * any cluster those contacts already belong to. Clusters with more than one member are serialized
 * with Gson and sent under "result" with code 1. processedIds and idToCluster are the state shared
 * by makeCluster and the refinement loop.
 */
package com.pelroza.services.merge;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Telephone;
import com.pelroza.models.merge.cluster.Cluster;
import com.pelroza.settings.analytics.ReportingSettings;
import com.pelroza.utils.contact.QueryUtils;
import com.pelroza.utils.db.CursorUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;

/**
 * IntentService runs onHandleIntent on its worker thread, one intent at a time, so the shared
 * fields are not touched concurrently within one instance.
 */
public class ContactMergeService extends IntentService {
    /**
     * Set at the start of onHandleIntent; query and getSimilarFNs read it, so they may only be
     * called after that assignment.
     */
    SQLiteDatabase db;
    /**
     * Static and volatile so another thread can clear it; it is read only by doStuff at the start
     * of each run.
     */
    public static volatile boolean shouldContinue = true;
    Context context;

    // Representative uid of the cluster each contact uid belongs to, 0 if none
    long processedIds[];

    /**
     * Keeps the given context but, unlike the no-argument constructor, does not start reporting.
     */
    public ContactMergeService(Context ctx) {
        super("ContactMergeService");
        context = ctx;
        idToCluster = new HashMap<Long, Cluster>();
    }

    /**
     * Android instantiates services through this no-argument constructor; it also starts reporting
     * for this instance.
     */
    public ContactMergeService() {
        super("ContactMergeService");
        idToCluster = new HashMap<Long, Cluster>();
        ReportingSettings.startReporting(this);
    }

    /**
     * Requests that the service stop once shouldContinue has been cleared elsewhere.
     */
    private void doStuff() {
        if (!shouldContinue) {
            stopSelf();
        }
    }

    @Override
    protected void onHandleIntent(Intent mergeIntent) {
        Log.d("MergeService", "merge service start!");
        doStuff();
        db = BigBangFactory.getInstance(getApplicationContext())
                .getSQLiteDatabase();

        // The highest uid sizes processedIds; with an empty table maxC stays 0 and the array gets
        // length 3. With a highest uid of 120 the length is 123, so indexes up to 122 are valid.
        String maxContactIdQuery = "SELECT uid FROM contact_contact ORDER BY uid DESC LIMIT 1";
        int maxC = 0;
        Cursor maxContactCursor = db.rawQuery(maxContactIdQuery, null);
        if (maxContactCursor.getCount() > 0) {
            maxContactCursor.moveToFirst();
            maxC = maxContactCursor.getInt(0);
            CursorUtils.close(maxContactCursor);

        }
        processedIds = new long[maxC + 3];
        // The lowest uid is used only to bound the reset loop near the end.
        String minContactIdQuery = "SELECT uid FROM contact_contact ORDER BY uid LIMIT 1";
        int minC = 0;
        Cursor minContactCursor = db.rawQuery(minContactIdQuery, null);
        if (minContactCursor.getCount() > 0) {
            minContactCursor.moveToFirst();
            minC = minContactCursor.getInt(0);
            minContactCursor.close();

        }

        // GROUP_CONCAT yields one comma-joined id list per distinct value, e.g. "4,9,12" when
        // three rows share a number, which becomes a single makeCluster call with three ids. A
        // value held by one row still yields a one-member cluster in idToCluster.
        String telQuery = "SELECT GROUP_CONCAT(resourceid) as resIds,modified_value FROM contact_tel GROUP BY modified_value";
        Cursor telCursor = db.rawQuery(telQuery, null);
        if (telCursor != null) {
            telCursor.moveToFirst();
            while (!telCursor.isAfterLast()) {
                String resourceIds = telCursor.getString(telCursor
                        .getColumnIndex("resIds"));
                String[] separatedIds;
                // A one-character string cannot hold a comma, so it is kept whole; longer strings
                // without commas also split into a single element.
                if (resourceIds.length() > 1) {
                    separatedIds = resourceIds.split(",");
                } else {
                    separatedIds = new String[1];
                    separatedIds[0] = resourceIds;
                }
                makeCluster(separatedIds);
                telCursor.moveToNext();
            }
            telCursor.close();
        }

        // Runs after the phone pass, so an email group containing a contact already clustered by
        // phone is folded into that phone cluster by makeCluster.
        String emailQuery = "SELECT GROUP_CONCAT(resourceid) as resIds,data FROM contact_email GROUP BY data";
        Cursor emailCursor = db.rawQuery(emailQuery, null);
        if (emailCursor != null) {
            emailCursor.moveToFirst();
            while (!emailCursor.isAfterLast()) {
                String resourceIds = emailCursor.getString(telCursor
                        .getColumnIndex("resIds"));
                String[] separatedIds;
                if (resourceIds.length() > 1) {
                    separatedIds = resourceIds.split(",");
                } else {
                    separatedIds = new String[1];
                    separatedIds[0] = resourceIds;
                }
                makeCluster(separatedIds);
                emailCursor.moveToNext();
            }
            emailCursor.close();
        }

        // Visits every entry, including clusters whose member sets were cleared by earlier merges;
        // those contribute nothing.
        Iterator<Map.Entry<Long, Cluster>> it = idToCluster.entrySet().iterator();
        Set<Long> members, newmembers;

        while (it.hasNext()) {
            Map.Entry<Long, Cluster> entry = (Map.Entry<Long, Cluster>) it
                    .next();
            long rep = entry.getKey();
            Cluster cluster = entry.getValue();
            // This is the cluster's own member set, so the additions below change the cluster in
            // place.
            members = cluster.getMembersUid();
            Log.d("New Cluster", "No. of members " + members.size());
            // Candidates are collected separately so the members set is not modified while the
            // loop below iterates it.
            newmembers = new TreeSet<Long>();
            for (long resid : members) {
                String qry = "SELECT fn,deleted FROM contact_contact WHERE uid=?";
                String[] selectionArgs = { String.valueOf(resid) };
                Cursor resCursor = db.rawQuery(qry, selectionArgs);
                if (resCursor != null) {
                    resCursor.moveToFirst();
                    String name = resCursor.getString(0);
                    int isdeleted = resCursor.getInt(1);
                    // Deleted members are left in the cluster but are not used to search for more
                    // duplicates.
                    if (isdeleted == 1) {
                        resCursor.close();
                        continue;
                    }
                    Log.d("Cluster Member Name", name);
                    String[] names = name.split(" ");
                    // Prefix full-text search on the whole name; a null cursor means no rows
                    // matched.
                    Cursor nameCursor = getSimilarFNs(name, new String[] {
                            "uid", "fn" });
                    if (nameCursor != null) {
                        nameCursor.moveToFirst();
                        while (!nameCursor.isAfterLast()) {
                            long id = nameCursor.getLong(0);
                            // Each candidate's deleted flag is looked up separately; the name
                            // cursor is advanced before continue so the loop moves past a deleted
                            // candidate.
                            qry = "SELECT deleted FROM contact_contact WHERE uid=?";
                            String[] selectionArgs2 = { String.valueOf(id) };
                            Cursor resCursor2 = db.rawQuery(qry, selectionArgs2);
                            if (resCursor2 != null) {
                                resCursor2.moveToFirst();
                                int deleted = resCursor2.getInt(0);
                                if (deleted == 1) {
                                    nameCursor.moveToNext();
                                    resCursor2.close();
                                    Log.d("ContactMergeService",
                                            "Previously deleted duplicate " + id);
                                    continue;
                                }
                                resCursor2.close();
                            }
                            if (!members.contains(id)) {
                                String dupname = nameCursor.getString(1);
                                Log.d("Cluster Duplicate Name", dupname + id);
                                String[] dupnames = dupname.split(" ");
                                double score = nameScoring(names, dupnames);
                                Log.d("Name Score", "" + score);
                                // Example: "John Smith" against "John Smyth" scores (1 - 0.5) /
                                // 1.5 * 50 = 16.7 and is rejected, while "John Smith" against
                                // "John Smith Jr" scores 50 and is added. id != resid stops a
                                // contact matching itself.
                                if (score >= 25 && id != resid) {
                                    Log.d("Newly Adding", "" + id);
                                    newmembers.add(id);
                                }
                            }
                            nameCursor.moveToNext();
                        }

                        nameCursor.close();
                    }
                    // A second search by first name alone widens the candidates when the name has
                    // several parts; scoring still compares the full names, e.g. "Ann Lee" against
                    // "Ann" compares one part and scores 50.
                    if (names.length > 1 && names[0].length() > 0) {
                        Log.d("Clustering",
                                "Searching by first name " + names[0]);
                        nameCursor = getSimilarFNs(names[0], new String[] {
                                "uid", "fn" });
                        if (nameCursor != null) {
                            nameCursor.moveToFirst();
                            while (!nameCursor.isAfterLast()) {
                                long id = nameCursor.getLong(0);
                                qry = "SELECT deleted FROM contact_contact WHERE uid=?";
                                String[] selectionArgs2 = { String.valueOf(id) };
                                Cursor resCursor2 = db.rawQuery(qry,
                                        selectionArgs2);
                                if (resCursor2 != null) {
                                    resCursor2.moveToFirst();
                                    int deleted = resCursor2.getInt(0);
                                    if (deleted == 1) {
                                        nameCursor.moveToNext();
                                        resCursor2.close();
                                        Log.d("ContactMergeService",
                                                "Previously deleted duplicate "
                                                        + id);
                                        continue;
                                    }
                                    resCursor2.close();
                                }
                                if (!members.contains(id)) {
                                    String dupname = nameCursor.getString(1);
                                    Log.d("Cluster Duplicate Name", dupname
                                            + " " + id);
                                    String[] dupnames = dupname.split(" ");
                                    double score = nameScoring(names, dupnames);
                                    Log.d("Name Score", "" + score);
                                    if (score >= 25 && id != resid) {
                                        Log.d("Newly Adding", "" + id);
                                        newmembers.add(id);
                                    }
                                }
                                nameCursor.moveToNext();
                            }
                            nameCursor.close();
                        }
                    }
                    resCursor.close();
                }
            }

            // A candidate already in another cluster brings that whole cluster along: every member
            // is moved here, re-marked with rep, and the old set is cleared, leaving an empty
            // entry that the size filter later drops.
            for (long nids : newmembers) {
                long whichcluster = processedIds[(int) nids];
                if (whichcluster != 0 && whichcluster != rep) {
                    Cluster oldcluster = idToCluster.get(whichcluster);
                    Set<Long> oldmembers = oldcluster.getMembersUid();
                    for (long rid : oldmembers) {
                        members.add(rid);
                        processedIds[(int) rid] = rep;
                    }
                    oldmembers.clear();
                } else {
                    members.add(nids);
                    processedIds[(int) nids] = rep;
                }
            }
        }

        // Clears the cluster assignment of every uid from the lowest to the highest.
        for (long i = minC; i <= maxC; i++) {
            processedIds[(int) i] = 0;
        }

        // Tells local listeners that clustering finished; the intent carries only the STATUS
        // extra.
        Intent localIntent = new Intent().putExtra("STATUS", "DONE");
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

        // The caller must put a ResultReceiver under "receiver"; sendBundleToReceiver sends to it
        // without a null check.
        ResultReceiver receiver = mergeIntent
                .getParcelableExtra("receiver");

        Bundle bundle = new Bundle();

        try {

            // Cleared first so repeated intents on the same instance do not accumulate clusters;
            // only groups of two or more are reported, which drops singletons and emptied
            // clusters.
            allClusters.clear();
            for (Map.Entry<Long, Cluster> entry : idToCluster.entrySet()) {
                Cluster cl = entry.getValue();
                if (cl.getMembersUid().size() > 1) {
                    allClusters.add(cl);
                }
            }
            Log.d("ContactMergeService",
                    "Size of the cluster " + allClusters.size());
            sendBundleToReceiver(receiver, bundle);

        } catch (Exception e) {
            Log.i(getClass().getName(), "EXCEPTION IN CLUSTER REFINING");
            sendBundleToReceiver(receiver, bundle);
            e.printStackTrace();
        }

        Log.i("MergeService", "merge service stop!");
        stopSelf();
        Log.i("MergeService", "merge service stop!");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Serializes the whole allClusters list, not the bundle argument, and delivers it under
     * "result" with result code 1.
     */
    public void sendBundleToReceiver(ResultReceiver receiver, Bundle bundle) {
        Gson gson = new Gson();

        String allClustersJson = gson.toJson(allClusters);

        Log.i(getClass().getName(),
                "---------------Custom JSON Formatting is below----------------");
        Log.i(getClass().getName(), allClustersJson);
        Log.i(getClass().getName(),
                "--------------------------------------------------------------");

        bundle.putString("result", allClustersJson);
        receiver.send(1, bundle);
    }

    /**
     * Returns the live list, which the next run clears and refills.
     */
    public List<Cluster> getClusters() {
        return allClusters;

    }

    /**
     * Reads every row from the first one, returning Telephone ids in cursor order; a null cursor
     * gives an empty list.
     */
    private List<Long> getPhoneIdFromCursor(Cursor phoneCursor) {
        List<Long> pids = new ArrayList<Long>();
        if (phoneCursor != null) {
            int numPhones = phoneCursor.getCount();
            phoneCursor.moveToFirst();
            for (int i = 0; i < numPhones; i++) {
                Telephone item = Telephone.fromCursor(phoneCursor);
                pids.add(Long.valueOf(item.getId()));
                phoneCursor.moveToNext();
            }
        }
        return pids;

    }

    /**
     * Same as the phone version, for Email rows.
     */
    private List<Long> getEmailIdFromCursor(Cursor emailCursor) {
        List<Long> eids = new ArrayList<Long>();
        if (emailCursor != null) {
            int numEmails = emailCursor.getCount();
            emailCursor.moveToFirst();
            for (int i = 0; i < numEmails; i++) {
                Email item = Email.fromCursor(emailCursor);
                eids.add(Long.valueOf(item.getId()));
                emailCursor.moveToNext();
            }
        }
        return eids;
    }

    /**
     * Expects uid in column 0 and fn in column 1.
     */
    private Contact cursorToContact(Cursor cursor) {
        String fn = cursor.getString(1);
        int uid = cursor.getInt(0);
        Contact contact = new Contact(fn, uid);
        return contact;
    }

    /**
     * Builds a one-member cluster whose representative is the contact's own uid.
     */
    private Cluster makeCluster(Contact contact) {
        long uid = contact.getUid();
        contact.getFn();
        Cluster cluster = new Cluster();
        cluster.setRepresentativeUid(uid);
        cluster.insertAsMember(uid);
        return cluster;

    }

    /**
     * Keyed by the representative uid, which is the first id of the group that created the
     * cluster.
     */
    HashMap<Long, Cluster> idToCluster;

    /**
     * The first id becomes the representative. Unassigned ids join a new cluster until one already
     * assigned is met; then the whole group goes to that existing cluster instead. Example: ids
     * "5,8" with 8 in cluster 3: 5 is first marked 5, then 8 triggers the merge, the second loop
     * moves 5 and 8 into cluster 3, and null is returned.
     */
    private Cluster makeCluster(String[] ids) {

        if (ids.length > 0) {
            boolean isClustered = false;
            long whichCluster = 0;
            Log.d("Make Cluster", "Members value " + ids[0]);
            long rep = Long.parseLong(ids[0]);
            Set<Long> unique = new TreeSet<Long>();
            Cluster cluster = new Cluster();

            for (int i = 0; i < ids.length; i++) {
                long id = Long.parseLong(ids[i]);
                if (!unique.contains(id)) {
                    unique.add(id);
                    // Ids index processedIds directly, so each uid must be below maxC + 3.
                    if (processedIds[(int) id] != 0) {
                        isClustered = true;
                        whichCluster = processedIds[(int) id];
                        Log.d("Make Cluster", "" + whichCluster);
                        break;
                    } else {
                        cluster.insertAsMember(id);
                        processedIds[(int) id] = rep;
                    }
                }
            }

            if (isClustered) {
                Cluster oldcluster = idToCluster.get(whichCluster);
                if (oldcluster == null) {
                    Log.d("Make Cluster", "I am null " + whichCluster);
                }
                for (int i = 0; i < ids.length; i++) {
                    long id = Long.parseLong(ids[i]);
                    long prev = processedIds[(int) id];
                    // Any third cluster touched by this group is folded in too; prev == rep only
                    // marks the tentative entries from the first loop, which need no folding.
                    if (prev != 0 && prev != whichCluster && prev != rep) {
                        Set<Long> prevmembers = idToCluster.get(prev).getMembersUid();
                        for (long rid : prevmembers) {
                            oldcluster.insertAsMember(rid);
                            processedIds[(int) rid] = whichCluster;
                        }
                        prevmembers.clear();
                    }
                    oldcluster.insertAsMember(id);
                    processedIds[(int) id] = whichCluster;
                }
                return null;
            } else {
                idToCluster.put(rep, cluster);
                return cluster;
            }
        } else {
            Log.d("Make Cluster", "No Member");
            return null;
        }
    }

    /**
     * Adds a contact uid together with its phone and email ids to the cluster.
     */
    private void addToCluster(Cluster cluster, long uid, List<Long> eids,
            List<Long> pids) {
        cluster.insertAsMember(uid);
        for (long pid : pids) {
            cluster.insertMemberPhone(pid);
        }
        for (long eid : eids) {
            cluster.insertMemberEmail(eid);
        }
    }

    /**
     * Matches the fn column of FTSContact against the prefix pattern from QueryUtils.prefixMatch.
     */
    public Cursor getSimilarFNs(String query, String[] columns) {
        String selection = "fn MATCH ?";
        String[] selectionArgs = { QueryUtils.prefixMatch(query) };

        return query(selection, selectionArgs, columns);
    }

    /**
     * An empty result is closed and returned as null, so callers only test for null; a returned
     * cursor is already on its first row.
     */
    private Cursor query(String selection, String[] selectionArgs,
            String[] columns) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("FTSContact");

        Cursor cursor = builder.query(db, columns, selection, selectionArgs,
                null, null, null);

        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    private final double weight_name = 50, weight_phone = 100, weight_email = 100;

    /**
     * Pairs a cluster with a numeric score.
     */
    public class ClusterScore {
        public Cluster cluster;
        public double score;

        public ClusterScore(Cluster cl, double s) {
            cluster = cl;
            score = s;
        }
    }

    /**
     * Orders higher scores first, so a PriorityQueue using it polls the largest score.
     */
    private Comparator<ClusterScore> scoreComparator = new Comparator<ClusterScore>() {

        @Override
        public int compare(ClusterScore c1, ClusterScore c2) {
            return (c1.score > c2.score ? -1
                    : (c1.score == c2.score ? 0 : 1));
        }
    };

    public PriorityQueue<ClusterScore> pqscore;
    List<Cluster> allClusters = new ArrayList<Cluster>();

    // Scores positional name-part matches, earlier parts weigh more
    private double nameScoring(String[] names, String[] dupnames) {
        int name_match = 0;
        double consecutiveMatch = 0;
        // Only the first minLength parts are compared position by position; extra parts on either
        // side are ignored.
        double minLength = Math.min(names.length, dupnames.length);
        for (int k = 0; k < minLength; k++) {
            if (names[k].equalsIgnoreCase(dupnames[k])) {
                name_match++;
                // A match at position k adds (m - k) / m and a mismatch subtracts k / m, so a
                // mismatch on the first part costs nothing while later mismatches cost more.
                consecutiveMatch += (minLength - k) / minLength;
            } else
                consecutiveMatch -= (k / minLength);
        }

        // (1 + m) / 2 is the sum of (m - k) / m over all positions, so a full match scores exactly
        // 50. Example with m = 3: 1 + 2/3 + 1/3 = 2 = bestScore. Two-part names that both differ
        // score -0.5 / 1.5 * 50 = -16.7.
        double bestScore = (Double.valueOf(1 + minLength)) / 2;
        return (consecutiveMatch / bestScore) * 50;

    }
}
