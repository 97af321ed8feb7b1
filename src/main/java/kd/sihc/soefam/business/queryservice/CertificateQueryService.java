package kd.sihc.soefam.business.queryservice;

/**
 * Queries on certificates and their registrations.
 */
public class CertificateQueryService {
}
