// Stand-in for the host platform's QCP: the compare types that QFilter takes.
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";

    public static final String not_equals = "!=";

    public static final String in = "in";

    public static final String not_in = "not in";

    public static final String like = "like";
}
