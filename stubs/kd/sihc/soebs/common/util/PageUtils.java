// Stand-in for the base-service app's PageUtils: a page id that stays the same for the same page of a parent.
package kd.sihc.soebs.common.util;

public class PageUtils {

    public static String getPageId(String key, String appId, String formId, String parentPageId) {
        return String.join("_", appId, formId, key, parentPageId);
    }
}
