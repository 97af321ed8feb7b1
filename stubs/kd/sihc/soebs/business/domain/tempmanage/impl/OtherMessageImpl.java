// Stand-in for the base-service app's OtherMessageImpl: fills the variables of a plain-text (SMS, system) template.
package kd.sihc.soebs.business.domain.tempmanage.impl;

import java.util.Map;

import kd.sihc.soebs.business.application.service.tempmanage.ITempManageParser;

public class OtherMessageImpl implements ITempManageParser {

    @Override
    public String parseMessage(String template, Map<String, Object> params, Map<String, String> labelVariableMap, Map<String, Object> extParams) {
        if (template == null || !"1".equals(params.get("replaceVar"))) {
            return template;
        }
        String message = template;
        for (Map.Entry<String, String> variable : labelVariableMap.entrySet()) {
            Object value = params.get(variable.getKey());
            message = message.replace("{" + variable.getValue() + "}", value == null ? "" : format(value.toString()));
        }
        return message;
    }

    /** A value as the template's text shows it. */
    protected String format(String value) {
        return value;
    }
}
