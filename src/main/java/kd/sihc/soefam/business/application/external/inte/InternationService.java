package kd.sihc.soefam.business.application.external.inte;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.inte.InteServiceHelper;

/**
 * The platform's internationalisation settings.
 */
public class InternationService {

    /**
     * The current user's date format, or null where none is set.
     */
    public static String getDateFormat() {
        // Needs a request context with a current user.
        return InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId());
    }
}
