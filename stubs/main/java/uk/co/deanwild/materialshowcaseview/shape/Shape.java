package uk.co.deanwild.materialshowcaseview.shape;

/**
 * Stand-in for the showcase library's shape type (the library is served by no registry here): the
 * shape that a showcase gives its target. This stand-in draws no highlight, so it holds nothing.
 */
public interface Shape {
}
