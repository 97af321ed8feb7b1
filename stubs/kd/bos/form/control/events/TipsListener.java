// Stand-in for the host platform's TipsListener: hears a button's tips popup open.
package kd.bos.form.control.events;

public interface TipsListener {

    void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent);

    void afterShowTips(AfterShowTipsEvent afterShowTipsEvent);
}
