package kd.sihc.soefam.business.application.external;

/**
 * Print templates of the app's forms.
 */
public class PrintTemplateExternalService {
}
