package uk.co.deanwild.materialshowcaseview.shape;

/**
 * Stand-in for the showcase library's rectangle around the target (see Shape).
 */
public class RectangleShape implements Shape {
    public final int width;
    public final int height;

    public RectangleShape(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
