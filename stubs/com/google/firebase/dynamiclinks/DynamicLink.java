// Stand-in for com.google.firebase.dynamiclinks.DynamicLink (Firebase Dynamic Links) in this
// build: the builder makes the short link locally (see FirebaseDynamicLinks).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DynamicLink {

    public static class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;
        private IosParameters iosParameters;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public Builder setIosParameters(IosParameters iosParameters) {
            this.iosParameters = iosParameters;
            return this;
        }

        /**
         * Gives an already finished Task holding a long link made on the device: the prefix plus
         * link, apn, ibi and isi query parameters. The Firebase library instead asks the Dynamic
         * Links service for a shortened URL and completes the task later.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            if (link == null || domainUriPrefix == null) {
                return Tasks.forException(new IllegalStateException("Link and domain prefix are required"));
            }
            Uri.Builder uri = Uri.parse(domainUriPrefix).buildUpon()
                    .appendQueryParameter(FirebaseDynamicLinks.PARAM_LINK, link.toString());
            if (androidParameters != null) uri.appendQueryParameter("apn", androidParameters.packageName);
            if (iosParameters != null) {
                uri.appendQueryParameter("ibi", iosParameters.bundleId);
                if (iosParameters.appStoreId != null) uri.appendQueryParameter("isi", iosParameters.appStoreId);
            }
            Uri shortLink = uri.build();
            ShortDynamicLink result = () -> shortLink;
            return Tasks.forResult(result);
        }
    }

    public static class AndroidParameters {
        final String packageName;

        private AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static class Builder {
            private final String packageName;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName);
            }
        }
    }

    public static class IosParameters {
        final String bundleId;
        final String appStoreId;

        private IosParameters(String bundleId, String appStoreId) {
            this.bundleId = bundleId;
            this.appStoreId = appStoreId;
        }

        public static class Builder {
            private final String bundleId;
            private String appStoreId;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public Builder setAppStoreId(String appStoreId) {
                this.appStoreId = appStoreId;
                return this;
            }

            public IosParameters build() {
                return new IosParameters(bundleId, appStoreId);
            }
        }
    }
}
