package gartero.engine;

/**
 * Names shared by the drawing engine: element shapes, text rotation anchors and sub-panel kinds.
 */
public class JIGConstants {

    /** Shape of a JIGElement; the Text* kinds other than Text take their angle from the panel centre. */
    public enum ElementType {
        Line, Rectangle, RoundRectangle, Circle, UpTriangle, DonwTriangle, Polygon, Brezier, HorizonalTrapezium,
        Text, TextPolarIn, TextPolarOut, TextRayIn, TextRayOut, TextTangent
    }

    /** The point of a text box about which it rotates. */
    public enum Anchor {
        MidLeft, MidRight
    }

    /** Kind of a sub-panel. */
    public enum ComponentType {
        Panel
    }
}
