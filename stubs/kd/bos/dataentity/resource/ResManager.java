// Stand-in for the host platform's ResManager: the given text, formatted with its args.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        // Gives the text as passed; the host translates it by key.
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
