// Stand-in for the host platform's AppMetadataCache: an app's info from its metadata (kd.bos.host.FormMeta).
package kd.bos.entity;

import kd.bos.host.FormMeta;

public class AppMetadataCache {

    /** The app of the number: its id is the metadata's "id", the number where its metadata holds none. */
    public static AppInfo getAppInfo(String appNumber) {
        String id = FormMeta.load(appNumber).string("id");
        return new AppInfo(id == null ? appNumber : id, appNumber);
    }
}
