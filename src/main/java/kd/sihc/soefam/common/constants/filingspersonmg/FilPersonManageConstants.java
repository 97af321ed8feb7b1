package kd.sihc.soefam.common.constants.filingspersonmg;

/**
 * Keys of the filing person management forms (the boxes and the person's file page implement it; they read no
 * key of it yet).
 */
public interface FilPersonManageConstants {
}
