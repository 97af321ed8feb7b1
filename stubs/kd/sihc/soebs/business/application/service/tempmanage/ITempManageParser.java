// Stand-in for the base-service app's ITempManageParser: fills a message template's variables.
package kd.sihc.soebs.business.application.service.tempmanage;

import java.util.Map;

public interface ITempManageParser {

    /**
     * The template with each variable "{name}" of the label map (field name to variable name) replaced by the
     * field's value in the params, when the params' replaceVar is "1".
     */
    String parseMessage(String template, Map<String, Object> params, Map<String, String> labelVariableMap, Map<String, Object> extParams);
}
