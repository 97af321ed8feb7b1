package kd.sihc.soefam.business.application.service.manageorg;

/**
 * Management units and the ranges they look after.
 */
public class ManageOrgApplicationService {
}
