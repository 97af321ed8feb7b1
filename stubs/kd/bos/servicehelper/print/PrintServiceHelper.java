// Stand-in for the host platform's print service: previews bills with a print template; no renderer is rebuilt.
package kd.bos.servicehelper.print;

import java.util.List;
import java.util.stream.Collectors;

public class PrintServiceHelper {

    /** The relative address at which the host's print preview shows the bills printed with the template. */
    public static String getPreviewUrl(String templateId, List<?> pkIds) {
        return "/print/preview?tplid=" + templateId + "&pkids=" + pkIds.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
