/*
 * Stand-in for Processing's PShape: the shape that PApplet.loadShape returns. The sketch calls
 * none of its members and the stand-in renderer draws nothing, so it holds nothing.
 */
package processing.core;

public class PShape {
}
