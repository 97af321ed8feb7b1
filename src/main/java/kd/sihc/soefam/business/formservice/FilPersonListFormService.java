package kd.sihc.soefam.business.formservice;

/**
 * Form logic of the filing person lists and boxes.
 */
public class FilPersonListFormService {
}
