package kd.sihc.soefam.common.constants.certificate;

/**
 * Keys of the foreign-affairs record cards of a certificate.
 */
public interface CertificateFRecConstants {
}
