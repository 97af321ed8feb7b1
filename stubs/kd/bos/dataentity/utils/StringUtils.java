// Stand-in for the host platform's kd.bos.dataentity.utils.StringUtils: the same helpers as commons-lang3's.
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
