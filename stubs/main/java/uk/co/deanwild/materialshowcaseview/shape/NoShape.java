package uk.co.deanwild.materialshowcaseview.shape;

/**
 * Stand-in for the showcase library's "no highlight" shape (see Shape).
 */
public class NoShape implements Shape {
}
