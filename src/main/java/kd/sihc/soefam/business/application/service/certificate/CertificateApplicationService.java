package kd.sihc.soefam.business.application.service.certificate;

/**
 * Certificate services that reach other apps.
 */
public class CertificateApplicationService {
}
