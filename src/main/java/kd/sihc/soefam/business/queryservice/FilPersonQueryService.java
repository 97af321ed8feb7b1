package kd.sihc.soefam.business.queryservice;

/**
 * Queries on filing persons.
 */
public class FilPersonQueryService {
}
