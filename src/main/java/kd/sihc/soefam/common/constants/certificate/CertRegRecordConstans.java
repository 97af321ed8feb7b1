package kd.sihc.soefam.common.constants.certificate;

/**
 * Keys of the certificate registration history and its view forms (they read no key of it yet).
 */
public interface CertRegRecordConstans {
}
