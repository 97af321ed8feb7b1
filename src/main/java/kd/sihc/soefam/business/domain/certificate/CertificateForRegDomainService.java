package kd.sihc.soefam.business.domain.certificate;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * The foreign-affairs record cards shown in a record layout: the layout keeps the numbers of the cards
 * still loading in its jsonstr field, as a JSON map.
 */
public class CertificateForRegDomainService {

    /**
     * The loading card takes its number out of the layout's map.
     */
    public void remove(IFormView view, String later) {
        String jsonStr = getJsonStr(view);
        // A layout whose map is unset or empty has no loading cards, so nothing is removed and
        // nothing is written.
        if (jsonStr == null || jsonStr.isEmpty()) {
            return;
        }
        Map<String, Object> map = JSON.parseObject(jsonStr);
        // A number not in the map leaves it unchanged, but the map is still written back.
        map.remove(later);
        view.getParentView().getModel().setValue("jsonstr", JSON.toJSONString(map));
    }

    /**
     * The layout's map of the cards still loading.
     */
    public String getJsonStr(IFormView view) {
        // Read from the parent view, since the layout, not the card, owns jsonstr.
        Object jsonStr = view.getParentView().getModel().getValue("jsonstr");
        return jsonStr == null ? null : jsonStr.toString();
    }
}
