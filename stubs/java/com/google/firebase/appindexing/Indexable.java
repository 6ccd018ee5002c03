// Stand-in for the Firebase App Indexing SDK: an indexable item and its builder.
package com.google.firebase.appindexing;

public interface Indexable {

    class Builder {
        private String mName;
        private String mUrl;
        private String mImage;
        private String mDescription;

        public Builder() {
        }

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setUrl(String url) {
            mUrl = url;
            return this;
        }

        public Builder setImage(String url) {
            mImage = url;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        /**
         * The set fields are dropped; the built item carries none of them.
         */
        public Indexable build() {
            return new Indexable() {
            };
        }
    }
}
