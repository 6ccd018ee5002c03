// Stand-in for Realm Java: configuration of a Realm (recorded only; the in-memory stand-in has one store).
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RealmConfiguration {
    private final String mName;
    private final List<Object> mModules;

    private RealmConfiguration(Builder builder) {
        mName = builder.mName;
        mModules = builder.mModules;
    }

    public static class Builder {
        private String mName = "default.realm";
        private final List<Object> mModules = new ArrayList<>();

        public Builder() {
        }

        /**
         * Unlike Realm, a null or empty name is accepted.
         */
        public Builder name(String filename) {
            mName = filename;
            return this;
        }

        /**
         * Unlike Realm, modules are not checked.
         */
        public Builder modules(Object baseModule, Object... additionalModules) {
            mModules.clear();
            mModules.add(baseModule);
            mModules.addAll(Arrays.asList(additionalModules));
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
