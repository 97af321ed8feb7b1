package kd.sihc.soefam.formplugin.web.certificate.list;

import static kd.sihc.soefam.formplugin.StoreData.save;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * Certificates and their records that the certificate list tests put in the store.
 */
final class CertificateListData {

    private CertificateListData() {
    }

    /**
     * A passport of a new filing person of the name, in the stock and manage status, with the further values (those
     * under "filperson." the filing person's).
     */
    static DynamicObject certificate(String name, String stockStatus, String manageStatus, Object... keyValues) {
        // The filing person is stored first, so any "filperson." values change a stored object and
        // reach the store only through the second save below.
        DynamicObject filPerson = save("soefam_filpermanage", "person", save("hrpi_person", "name", name));
        DynamicObject certificate = BusinessDataServiceHelper.newDynamicObject("soefam_certificate");
        // keyValues alternate key and value. An odd length fails on the last key's missing value,
        // and a key that is not a String fails the cast.
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            (key.startsWith("filperson.") ? filPerson : certificate).set(key.replace("filperson.", ""), keyValues[i + 1]);
        }
        // The filing person is saved again before the certificate refers to it, so the
        // "filperson." values are stored with it.
        SaveServiceHelper.save(new DynamicObject[]{filPerson});
        // These four fields are set after the loop, so keyValues can never override the filing
        // person, type or either status.
        certificate.set("filperson", filPerson);
        certificate.set("concerttype", save("soefam_concerttype", "name", "护照"));
        certificate.set("stockstatus", stockStatus);
        certificate.set("managestatus", manageStatus);
        SaveServiceHelper.save(new DynamicObject[]{certificate});
        return certificate;
    }

    /** Opens the certificate menu on the menu item, as the app's navigation does. */
    static FormView openMenu(String activeMenu) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soefam_certificatemenu");
        parameter.setCustomParam("defaultActiveMenu", activeMenu);
        return Host.open(parameter, null);
    }

    /** The page that a menu shows last in its container. */
    static FormView page(FormView menu) {
        // Opening a page in the same container adds a child, so the last child is the page shown
        // now. A menu with no children fails here.
        return menu.getChildren().get(menu.getChildren().size() - 1);
    }

    /** The not-yet-in-stock list, as the certificate menu shows it. */
    static ListView notInStockList() {
        return (ListView) page(openMenu("flexactive0"));
    }

    /** The in-stock list, as the stock-in menu in the certificate menu shows it. */
    static ListView inStockList() {
        // The certificate menu's last page is the stock-in menu, and the stock-in menu's last page
        // is the in-stock list.
        return (ListView) page(page(openMenu("flexactive1")));
    }
}
