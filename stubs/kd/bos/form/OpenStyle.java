// Stand-in for the host platform's OpenStyle: how a form is opened.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    private StyleCss inlineStyleCss;

    private String targetKey;

    public StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
