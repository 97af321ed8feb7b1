package kd.sihc.soefam.business.application.external.hrmp;

/**
 * Queries on HR person data.
 */
public class HrpiQueryServiceHelper {
}
