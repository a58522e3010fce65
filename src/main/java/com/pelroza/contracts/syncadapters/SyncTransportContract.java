/*
 * Names the keys of a sync payload as nested classes. The top level holds max_revision and
 * change_sets. Each change set holds models. A model item holds create, update and delete sections
 * plus attributes. The attributes carry version, revision number, source id and local id.
 * Connection holds the bindings key.
 */
package com.pelroza.contracts.syncadapters;

public class SyncTransportContract {

    public final static String MAX_REVISION = "max_revision";
    public final static String CHANGE_SETS = "change_sets";

    public static class SyncChangeSet {
        public static final String MODELS = "models";

        public static class SyncChangeSetModelItem {
            public static final String CREATE = "create";
            public static final String UPDATE = "update";
            public static final String DELETE = "delete";
            public static final String ATTRIBUTES = "attributes";

            public static class SyncModelAttributes {
                public static String VERSION = "version";
                public static String REVISION_NUMBER = "revision_number";
                public static String SOURCE_ID = "source_id";
                public static String LOCAL_ID = "local_id";
            }
        }
    }

    public static class Connection {
        public static final String KEY_BINDINGS = "bindings";

        public static class Binding {
            /**
             * Bindings are read by position, and these two indexes give the slot of each id in a
             * binding.
             */
            public static final int RESOURCE_SOURCE_ID_INDEX = 0;
            public static final int USER_SOURCE_ID_INDEX = 1;

        }
    }


}
