// Stand-in for the host platform's OrmLocaleValue: the value of a multi-language field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue(String localeValue) {
        super(localeValue);
    }
}
