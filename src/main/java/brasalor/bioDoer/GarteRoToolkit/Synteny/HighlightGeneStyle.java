package brasalor.bioDoer.GarteRoToolkit.Synteny;

/**
 * How a highlighted gene is marked on its chromosome bar.
 */
public enum HighlightGeneStyle {
    /** One down triangle on the bar. */
    CLASSIC,
    /** A stem line with a triangle at each end. */
    INLINE_BRACKET
}
