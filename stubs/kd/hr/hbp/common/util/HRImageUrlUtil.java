// Stand-in for the HR platform's HRImageUrlUtil: the full url of an image held by the host's file service.
package kd.hr.hbp.common.util;

public class HRImageUrlUtil {

    /** The file service's path prefix of images. */
    public static final String IMAGE_PATH = "/image/download/";

    /** The full url of the image at the path; empty where there is no image. */
    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        return path.startsWith("http") ? path : IMAGE_PATH + path;
    }
}
