/*
 * Builds a stacked view of every foreign-affairs application linked to one certificate.
 * beforeBindData reads "certId" and "personId" from the "map" custom parameter and queries the
 * applications. It gives each application a "sortdate", sorts them, and for each one creates a
 * flex panel in "forrecflex" and embeds a "soefam_foraffrec" form, passing the application id, the
 * person and a 1-based position. The positions are written to "jsonstr" as JSON; with no
 * applications, the "nodataflex" panel is left visible.
 */
package kd.sihc.soefam.formplugin.web.certificate;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.sihc.soefam.business.domain.onbusabroadapply.OnBusHandInsService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.certificate.CertificateConstants;
import kd.sihc.soefam.common.constants.certificate.CertificateFRecConstants;

/**
 * @Description:外事记录布局表单插件
 */
public class ForAffRecLayoutPlugin extends AbstractFormPlugin implements CertificateConstants, CertificateFRecConstants {
	private static final OnBusHandInsService ON_BUS_HAND_INS_SERVICE = new OnBusHandInsService();

	private static final Log LOG = LogFactory.getLog(ForAffRecLayoutPlugin.class);

	private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE = ServiceFactory.getService(FaApplyQueryService.class);

	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		// The "map" parameter must carry both "certId" and "personId".
		Map<String, Long> map = this.getView().getFormShowParameter().getCustomParam("map");
		Long certId = map.get("certId");
		LOG.info("ForAffRecLayoutPlugin info beforeBindData fail , certId is {} ", certId);
		DynamicObject[] dynamicObjectList = FA_APPLY_QUERY_SERVICE.getFaApplyByCertId(certId);
		List<DynamicObject> dynObjFRec = Arrays.asList(dynamicObjectList);
		for (DynamicObject dynamicObject : dynObjFRec) {
			// 按申请表类型确定排序日期
			if("A".equals(dynamicObject.getString("applyformtype"))) {
				// Type "A" applications sort by planned lend date, all others by planned leave
				// date.
				dynamicObject.set("sortdate", dynamicObject.getDate("planlenddate"));
			} else {
				// This "sortdate" value exists only on the loaded objects and drives the sort
				// below.
				dynamicObject.set("sortdate", dynamicObject.getDate("planleavedate"));
			}
		}
		Long personId = map.get("personId");
		// Newest first; applications without a plan date come last.
		dynObjFRec = dynObjFRec.stream().sorted(Comparator.comparing((DynamicObject obj) -> obj.getDate("sortdate"), Comparator.nullsFirst(Comparator.<Date>naturalOrder())).reversed()).collect(Collectors.toList());
		this.getView().setVisible(Boolean.FALSE, "forrecflex");
		if (dynObjFRec.size() != 0) {
			this.getView().setVisible(Boolean.FALSE, "nodataflex");
			// Pre-incremented before use, so the first embedded form gets position 1; e.g. three
			// applications end up with jsonstr {"1":1,"2":2,"3":3}.
			Integer index = 0;
			HashMap<String, Integer> keyMap = Maps.newHashMapWithExpectedSize(dynObjFRec.size());
			for (DynamicObject dynamicObject : dynObjFRec) {
				String faId = dynamicObject.getString("id");
				FlexPanelAp flexPanelAp = new FlexPanelAp();
				// Each panel is built with the application's id, giving one container per
				// application inside "forrecflex".
				ON_BUS_HAND_INS_SERVICE.buildContainer("forrecflex", this.getView(), dynamicObject.getString("id"), flexPanelAp);
				HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(8);
				// Each embedded form receives showType "1", its application id, the person id and
				// its display position in "later".
				paramMap.put("showType", "1");
				paramMap.put("faid", faId);
				paramMap.put("person", personId);
				paramMap.put("later", ++index);
				ON_BUS_HAND_INS_SERVICE.showOnBusHandInsForm("soefam_foraffrec", this.getView(), flexPanelAp, paramMap);
				keyMap.put(index.toString(),index);
			}
			this.getView().getModel().setValue("jsonstr",JSON.toJSONString(keyMap));
		}
	}

}
