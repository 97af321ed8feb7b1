package kd.sihc.soefam.common.constants.certificate;

/**
 * Keys of the certificate forms.
 */
public interface CertificateConstants {

    /** 证照 */
    String CERTIFICATE = "soefam_certificate";
}
