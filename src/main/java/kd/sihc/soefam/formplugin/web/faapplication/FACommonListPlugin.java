/*
 * Pins the person photo and person name columns of the list by marking them fixed once the parent
 * plugin has built the column set.
 */
package kd.sihc.soefam.formplugin.web.faapplication;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;

public class FACommonListPlugin extends HRDynamicListBasePlugin {

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        // To pin another column, add its key here; each key is looked up on the list and marked
        // fixed.
        List<String> fixedColumnList = new ArrayList<>(10);
        fixedColumnList.add("person.headsculpture");
        fixedColumnList.add("person.name");
        fixedColumnList.forEach(column -> {
            args.getListColumn(column).setFixed(true);
        });
    }
}
