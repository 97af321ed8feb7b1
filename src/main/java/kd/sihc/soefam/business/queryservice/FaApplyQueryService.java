package kd.sihc.soefam.business.queryservice;

/**
 * Queries on foreign-affairs applications.
 */
public class FaApplyQueryService {
}
