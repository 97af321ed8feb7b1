// Stand-in for the host platform's OrmLocaleValue: the stored value of a multi-language text field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue() {
        super(null);
    }
}
