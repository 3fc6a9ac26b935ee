// Stand-in for MaterialShowcaseView 1.x (uk.co.deanwild.materialshowcaseview.ShowcaseConfig):
// settings a MaterialShowcaseSequence gives each of its items (here the delay before each shows).
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {

    private long mDelay = -1;

    public void setDelay(long delay) {
        mDelay = delay;
    }

    long getDelay() {
        return mDelay;
    }
}
