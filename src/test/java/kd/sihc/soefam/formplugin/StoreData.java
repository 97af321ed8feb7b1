package kd.sihc.soefam.formplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * Objects that the tests put in the store.
 */
public final class StoreData {

    private StoreData() {
    }

    /** Saves an object of the entity with the given field and value pairs. */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        // The arguments are read as field, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
        // ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    public static Date date(String text) {
        try {
            // The result is midnight of that day in the default time zone.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
