package kd.sihc.soefam.business.application.service.certificate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Certificate services that reach other apps.
 */
public class CertificateApplicationService {

    /**
     * The card text the OCR service recognises in the image (number, term, signorg, signplace), or null.
     */
    public JSONObject getCertificateInfoByOCR(String entityNumber, String imgPath) {
        // The JSON round trip turns whatever object the service returns into a JSONObject. A null
        // result stays null.
        Object result = DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "recognizeCard", entityNumber, imgPath);
        return result == null ? null : JSON.parseObject(JSON.toJSONString(result));
    }
}
