/*
 * Redirects person lookups in the list filter: an F7 selection targeting hrpi_personf7query is
 * switched to hrpi_person before it opens, and other entities pass through unchanged.
 */
package kd.sihc.soefam.formplugin.web.common;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;

public class SchemeFilterPersonListPlugin extends HRDynamicListBasePlugin {

    public static final String HRPI_PERSON_F7_QUERY = "hrpi_personf7query";
    public static final String HRPI_PERSON = "hrpi_person";

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String refEntityId = args.getRefEntityId();
        // The comparison is exact, so only this one entity id is replaced.
        if (HRPI_PERSON_F7_QUERY.equals(refEntityId)) {
            args.setRefEntityId(HRPI_PERSON);
        }
    }
}
