package kd.sihc.soefam.common.constants.ledger;

/**
 * Keys of the foreign-affairs ledger reports.
 */
public interface ForeignLedgerConstants {
}
