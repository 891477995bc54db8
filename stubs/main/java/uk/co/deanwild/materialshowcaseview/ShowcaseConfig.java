package uk.co.deanwild.materialshowcaseview;

/**
 * Stand-in for the showcase library's sequence settings (the library is served by no registry
 * here): the delay before each showcase of a sequence.
 */
public class ShowcaseConfig {
    long delay;

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
