/*
 * Handles the confirm operation of four box forms and tells them apart by the entity name of each
 * confirmed object. A single box is itself the source of values, while a batch box gives one
 * source per row of its entry. Both kinds go through one helper, which loads the referenced filing
 * person record, writes the status code, copies the date and explanation under the same field
 * names, stamps the modify time and saves the record. Filing writes the recorded status with
 * regdate and regexp; terminating writes the cancelled status with secregdate and secregexp.
 */
package kd.sihc.soefam.opplugin.filingsperson;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.sihc.soefam.common.constants.filingsperson.FilPersonListConstants;
import kd.sihc.soefam.common.enums.FilingStatusEnum;

/**
 * The confirm operation of the filing and terminating boxes (single and batch): sets on each filing person record
 * its filing status with the box's date and explanation.
 */
public class FilingsBoxOpPlugin extends AbstractOperationServicePlugIn implements FilPersonListConstants {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (!"confirm".equals(e.getOperationKey())) {
            return;
        }
        // A single confirm may carry boxes of different forms, so the form is chosen per object
        // and not once for the whole operation.
        for (DynamicObject box : e.getDataEntities()) {
            switch (box.getDataEntityType().getName()) {
                // 备案：已备案
                case "soefam_filingsbox":
                    // The box is wrapped in a one-element list so that single and batch boxes
                    // share the helper. On a single box the person reference is the
                    // filingspersonbase field.
                    file(Collections.singletonList(box), "filingspersonbase", FilingStatusEnum.RECORDED, "regdate", "regexp");
                    break;
                case "soefam_batfilingsbox":
                    file(box.getDynamicObjectCollection("entryentity"), "filingper", FilingStatusEnum.RECORDED, "regdate", "regexp");
                    break;
                // 解除备案：已解除备案
                case "soefam_secfilingsbox":
                    file(Collections.singletonList(box), "filingspersonbase", FilingStatusEnum.CANCEL_FILING, "secregdate",
                            "secregexp");
                    break;
                case "soefam_batsecfilingsbox":
                    file(box.getDynamicObjectCollection("entryentity"), "filingper", FilingStatusEnum.CANCEL_FILING,
                            "secregdate", "secregexp");
                    break;
                default:
                    break;
            }
        }
    }

    /** Each source (the box, or a row of the batch box) names its record in the person field and holds the values. */
    private static void file(List<DynamicObject> sources, String personField, FilingStatusEnum status, String dateField,
                             String expField) {
        for (DynamicObject source : sources) {
            // The reference id is read as personField + ".id", for example filingper.id on a batch
            // row. A row whose reference loads nothing is skipped, and the rest of the batch goes
            // on.
            DynamicObject filPerson = BusinessDataServiceHelper.loadSingle(source.getLong(personField + ".id"), FILPERMANAGE);
            if (filPerson == null) {
                continue;
            }
            filPerson.set("filingstatus", status.code);
            // The date and explanation fields have the same names on the source and on the record,
            // so one field name serves for both the read and the write.
            filPerson.set(dateField, source.get(dateField));
            filPerson.set(expField, source.get(expField));
            filPerson.set("modifytime", new Date());
            // Each record is saved on its own, so a batch of three rows makes three loads and
            // three saves.
            SaveServiceHelper.save(new DynamicObject[]{filPerson});
        }
    }
}
