package kd.sihc.soefam.common.constants.certificate;

/**
 * Keys of the certificate out-of-stock registration (its box reads no key of it yet).
 */
public interface CertificateOutRegConstants {
}
