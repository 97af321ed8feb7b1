package kd.sihc.soefam.business.formservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Bill numbers from the code rules of the app's entities.
 */
public class CodeRuleService {

    /**
     * The next number of the entity's code rule for the bill, or null where the entity has none.
     */
    public static String getNumber(String entityNumber, DynamicObject bill) {
        return CodeRuleServiceHelper.getNumber(entityNumber, bill, null);
    }

    /**
     * Gives a number that no saved bill took back to the entity's code rule.
     */
    public static void recycleNumber(String entityNumber, String number) {
        // Call this with the same entity number that getNumber used, for a number whose bill was
        // not saved.
        CodeRuleServiceHelper.recycleNumber(entityNumber, null, null, number);
    }
}
