package brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.venn6;

import brasalor.bioDoer.JJplot2Toolkit.WonderfulVenn.GarteRoCanvasAdapter;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;
import java.util.Map;

import gartero.engine.JIGAction;

/**
 * Renders a six-set Venn diagram onto a GarteRoCanvasAdapter.
 *
 * Shapes are drawn in shape coordinates: two rounded rectangles followed by
 * four polygons whose points come from Venn6ShapeData. Region count labels
 * and set titles are placed at fixed positions in the same coordinate space.
 *
 * Regions are identified by a bitmask value from 1 to 63; mask 0 is not
 * rendered.
 */
public final class Venn6Renderer {
	
	// ---------- Styling ----------
	
	private static final float FILL_ALPHA = 0.32f;
	/**
	 * This width applies only to the four polygons.
	 */
	private static final float STROKE_WIDTH = 1.5f;
	private static final Color STROKE_COLOR = new Color(40, 40, 40);
	
	/**
	 * Index i is set i, A to F, matching the draw order in render. Each colour serves as both the
	 * fill and the stroke of its shape.
	 */
	private static final Color[] FILL_COLORS = new Color[] {
			new Color(229, 136, 166), // A - pink
			new Color(255, 188,   0), // B - yellow/orange
			new Color( 10, 197, 173), // C - teal
			new Color( 63, 170, 226), // D - blue
			Color.RED,                // E
			Color.BLACK               // F
	};

	/**
	 * Only drawSetLabels uses this font. Region counts go through the three-argument drawText.
	 */
	private static final Font SET_LABEL_FONT = new Font("Arial", Font.BOLD, 14);

	// ---------- Region label positions (per-mask) ----------

	/**
	 * Region label positions indexed by mask value (1-63).
	 * Index 0 is unused (mask 0 is not rendered).
	 */
	private static final double[] LABEL_X = new double[64];
	/**
	 * Both tables have 64 slots so that a region's mask can be used directly as its index. Slot 0
	 * stays 0.0.
	 */
	private static final double[] LABEL_Y = new double[64];


	static {
		LABEL_X[1] = 6.315104166666667; LABEL_Y[1] = 3.854166666666666;
		LABEL_X[2] = 37.17447916666667; LABEL_Y[2] = 25.3125;
		LABEL_X[3] = 38.02083333333333; LABEL_Y[3] = 3.5416666666666665;
		LABEL_X[4] = 7.356770833333333; LABEL_Y[4] = 17.447916666666668;
		LABEL_X[5] = 7.356770833333333; LABEL_Y[5] = 10.416666666666666;
		LABEL_X[6] = 39.19270833333333; LABEL_Y[6] = 18.177083333333332;
		LABEL_X[7] = 39.32291666666667; LABEL_Y[7] = 9.895833333333334;
		LABEL_X[8] = 21.419270833333336; LABEL_Y[8] = 23.90625;
		LABEL_X[9] = 22.005208333333336; LABEL_Y[9] = 4.21875;
		LABEL_X[10] = 25.651041666666668; LABEL_Y[10] = 24.114583333333332;
		LABEL_X[11] = 25.651041666666668; LABEL_Y[11] = 4.114583333333334;
		LABEL_X[12] = 13.151041666666666; LABEL_Y[12] = 15.833333333333334;
		LABEL_X[13] = 13.020833333333334; LABEL_Y[13] = 12.604166666666666;
		LABEL_X[14] = 35.15625; LABEL_Y[14] = 15.989583333333336;
		LABEL_X[15] = 35.3515625; LABEL_Y[15] = 12.447916666666668;
		LABEL_X[16] = 17.838541666666664; LABEL_Y[16] = 20.8;
		LABEL_X[17] = 17.903645833333336; LABEL_Y[17] = 8.0;
		LABEL_X[18] = 30.0; LABEL_Y[18] = 20.6;
		LABEL_X[19] = 30.208333333333332; LABEL_Y[19] = 7.760416666666668;
		LABEL_X[20] = 16.927083333333336; LABEL_Y[20] = 19.791666666666668;
		LABEL_X[21] = 17.122395833333336; LABEL_Y[21] = 8.541666666666666;
		LABEL_X[22] = 30.989583333333332; LABEL_Y[22] = 19.479166666666668;
		LABEL_X[23] = 31.380208333333332; LABEL_Y[23] = 8.541666666666666;
		LABEL_X[24] = 23.30517313308302; LABEL_Y[24] = 22.179406850459486;
		LABEL_X[25] = 23.307291666666664; LABEL_Y[25] = 5.989583333333334;
		LABEL_X[26] = 24.674479166666664; LABEL_Y[26] = 22.1875;
		LABEL_X[27] = 24.8046875; LABEL_Y[27] = 5.885416666666667;
		LABEL_X[28] = 14.453125; LABEL_Y[28] = 14.6875;
		LABEL_X[29] = 14.453125; LABEL_Y[29] = 13.489583333333334;
		LABEL_X[30] = 33.52864583333333; LABEL_Y[30] = 14.635416666666666;
		LABEL_X[31] = 33.3984375; LABEL_Y[31] = 13.4375;
		LABEL_X[32] = 20.3125; LABEL_Y[32] = 20.5;
		LABEL_X[33] = 20.31599552572707; LABEL_Y[33] = 8.0;
		LABEL_X[34] = 27.799479166666668; LABEL_Y[34] = 20.4;
		LABEL_X[35] = 28.125; LABEL_Y[35] = 8.020833333333334;
		LABEL_X[36] = 17.057291666666664; LABEL_Y[36] = 17.708333333333332;
		LABEL_X[37] = 16.9921875; LABEL_Y[37] = 10.625;
		LABEL_X[38] = 31.25; LABEL_Y[38] = 17.604166666666668;
		LABEL_X[39] = 31.25; LABEL_Y[39] = 10.572916666666668;
		LABEL_X[40] = 21.414789319983313; LABEL_Y[40] = 20.6;
		LABEL_X[41] = 21.614583333333336; LABEL_Y[41] = 7.604166666666666;
		LABEL_X[42] = 26.888020833333332; LABEL_Y[42] = 20.46875;
		LABEL_X[43] = 26.953125; LABEL_Y[43] = 7.812500000000001;
		LABEL_X[44] = 16.471354166666664; LABEL_Y[44] = 16.458333333333336;
		LABEL_X[45] = 16.341145833333336; LABEL_Y[45] = 11.927083333333332;
		LABEL_X[46] = 31.705729166666668; LABEL_Y[46] = 16.458333333333336;
		LABEL_X[47] = 31.770833333333332; LABEL_Y[47] = 11.71875;
		LABEL_X[48] = 19.654776804338756; LABEL_Y[48] = 19.5;
		LABEL_X[49] = 19.791666666666664; LABEL_Y[49] = 8.90625;
		LABEL_X[50] = 28.450520833333332; LABEL_Y[50] = 19.427083333333332;
		LABEL_X[51] = 28.645833333333332; LABEL_Y[51] = 8.958333333333334;
		LABEL_X[52] = 18.294270833333336; LABEL_Y[52] = 18.28125;
		LABEL_X[53] = 18.5546875; LABEL_Y[53] = 9.947916666666666;
		LABEL_X[54] = 29.817708333333332; LABEL_Y[54] = 18.229166666666664;
		LABEL_X[55] = 29.752604166666668; LABEL_Y[55] = 10.052083333333332;
		LABEL_X[56] = 22.591145833333336; LABEL_Y[56] = 19.21875;
		LABEL_X[57] = 22.4609375; LABEL_Y[57] = 8.958333333333334;
		LABEL_X[58] = 25.455729166666668; LABEL_Y[58] = 19.0625;
		LABEL_X[59] = 25.065104166666668; LABEL_Y[59] = 8.802083333333334;
		LABEL_X[60] = 20.768229166666664; LABEL_Y[60] = 15.781249999999998;
		LABEL_X[61] = 20.703125; LABEL_Y[61] = 12.1875;
		LABEL_X[62] = 27.473958333333332; LABEL_Y[62] = 15.885416666666664;
		LABEL_X[63] = 27.408854166666668; LABEL_Y[63] = 12.34375;
	}
	
	// ---------- Set label positions ----------
	
	private static final double[] TITLE_X = {
		3.4505208333333335,  // A
		44.3359375,          // B
		6.119791666666666,   // C
		20.8984375,          // D
		16.666666666666664,  // E
		20.182291666666664   // F
	};
	/**
	 * Both title tables are indexed by set, A to F, in the same order as FILL_COLORS.
	 */
	private static final double[] TITLE_Y = {
		 2.395833333333333,  // A
		26.770833333333336,  // B
		18.489583333333332,  // C
		25.78125,            // D
		22.864583333333332,  // E
		21.71875             // F
	};

	// ---------- Public API ----------

	/**
	 * Callback interface for attaching actions to region label text items
	 * during rendering.
	 */
	public interface MaskLabelActionFactory {
		/**
		 * Create an action for the region label at ({@code jigX}, {@code jigY}).
		 *
		 * @param mask  Region bitmask (1 to 63).
		 * @param jigX  Label x-position in shape coordinates.
		 * @param jigY  Label y-position in shape coordinates.
		 * @param count Element count for this region (may be 0).
		 * @return the action to attach to this label.
		 */
		JIGAction create(int mask, double jigX, double jigY, int count);
	}

	/**
	 * Render the Venn diagram with static labels only (no actions).
	 *
	 * @param canvas      The canvas adapter to draw into.
	 * @param countsByMask Map from region bitmask (1-63) to element count.
	 *                    Missing entries default to 0.
	 * @throws Exception if a canvas operation fails.
	 */
	public static void render(GarteRoCanvasAdapter canvas, Map<Integer, Integer> countsByMask) throws Exception {
		// Passing a null factory makes every region label plain text.
		render(canvas, countsByMask, null);
	}

	/**
	 * Render the Venn diagram with optional actions on region labels.
	 *
	 * Shapes are drawn first, then the region count labels.
	 *
	 * @param canvas        The canvas adapter to draw into.
	 * @param countsByMask  Map from region bitmask (1-63) to element count.
	 *                     Missing entries default to 0.
	 * @param actionFactory Optional factory to create a JIGAction per
	 *                      region label. Pass null for plain labels.
	 * @throws Exception if a canvas operation fails.
	 */
	public static void render(GarteRoCanvasAdapter canvas, Map<Integer, Integer> countsByMask,
			MaskLabelActionFactory actionFactory) throws Exception {

		// 1. Draw shapes
		canvas.fillAndStrokeRoundRect(
				 0,  0, 48, 14,
				FILL_COLORS[0], FILL_ALPHA, FILL_COLORS[0], 2.0f);

		// Both rounded rectangles use their own fill colour as the stroke, at a fixed width of
		// 2.0f instead of STROKE_WIDTH.
		canvas.fillAndStrokeRoundRect(
				24,  0, 48, 28,
				FILL_COLORS[1], FILL_ALPHA, FILL_COLORS[1], 2.0f);

		{
			// The buffer is sized from shapeCPoints(), but only the count returned by shapeC is
			// kept. Trimming with copyOf keeps unfilled slots, which default to 0.0, from being
			// drawn as extra vertices.
			double[] xsC = new double[Venn6ShapeData.shapeCPoints()];
			double[] ysC = new double[xsC.length];
			int nC = Venn6ShapeData.shapeC(xsC, ysC);
			canvas.fillAndStrokePolygon(
					Arrays.copyOf(xsC, nC), Arrays.copyOf(ysC, nC),
					FILL_COLORS[2], FILL_ALPHA, FILL_COLORS[2], STROKE_WIDTH);
		}

		{
			double[] xsD = new double[Venn6ShapeData.shapeDPoints()];
			double[] ysD = new double[xsD.length];
			int nD = Venn6ShapeData.shapeD(xsD, ysD);
			canvas.fillAndStrokePolygon(
					Arrays.copyOf(xsD, nD), Arrays.copyOf(ysD, nD),
					FILL_COLORS[3], FILL_ALPHA, FILL_COLORS[3], STROKE_WIDTH);
		}

		{
			double[] xsE = new double[Venn6ShapeData.shapeEPoints()];
			double[] ysE = new double[xsE.length];
			int nE = Venn6ShapeData.shapeE(xsE, ysE);
			canvas.fillAndStrokePolygon(
					Arrays.copyOf(xsE, nE), Arrays.copyOf(ysE, nE),
					FILL_COLORS[4], FILL_ALPHA, FILL_COLORS[4], STROKE_WIDTH);
		}

		{
			// Unlike shapes C to E, the return value of shapeF is not used and the arrays go to
			// the canvas whole, so every slot up to shapeFPoints() is drawn as a vertex.
			double[] xsF = new double[Venn6ShapeData.shapeFPoints()];
			double[] ysF = new double[xsF.length];
			Venn6ShapeData.shapeF(xsF, ysF);
			canvas.fillAndStrokePolygon(
					xsF, ysF,
					FILL_COLORS[5], FILL_ALPHA, FILL_COLORS[5], STROKE_WIDTH);
		}

		// 2. Draw region labels (with actions when supplied)
		for (int mask = 1; mask <= 63; mask++) {
			// Masks run from 1 to 63, so index 0 of the label tables is never read. With six sets
			// there are 2^6 - 1 = 63 non-empty regions.
			double x = LABEL_X[mask];
			double y = LABEL_Y[mask];
			// A null map or a missing mask gives 0, and a label is still drawn. Every one of the
			// 63 regions always shows a number.
			int count = countsByMask != null ? countsByMask.getOrDefault(mask, 0) : 0;
			String countStr = String.valueOf(count);

			// If an action factory is supplied, attach the action to the label
			// at the same position as the text.
			if (actionFactory != null) {
				// When a factory is given, it is called once per mask in ascending order, even for
				// regions whose count is 0. The action is placed at the same point as its text.
				JIGAction action = actionFactory.create(mask, x, y, count);
				canvas.drawTextWithAction(x, y, countStr, action);
			} else {
				canvas.drawText(x, y, countStr);
			}
		}
	}

	/**
	 * Draw the set titles using bold text in shape coordinates.
	 *
	 * @param canvas   The canvas adapter to draw into.
	 * @param titles   Array of six title strings (A-F). Elements may be empty
	 *                 strings; null elements are treated as empty.
	 */
	public static void drawSetLabels(GarteRoCanvasAdapter canvas, String[] titles) {
		// If there are fewer than six titles, nothing is drawn at all. Any entries after the sixth
		// are ignored.
		if (titles == null || titles.length < 6) {
			return;
		}
		for (int i = 0; i < 6; i++) {
			// A null title becomes an empty string, so drawText never receives null.
			String text = titles[i] != null ? titles[i] : "";
			canvas.drawText(TITLE_X[i], TITLE_Y[i], text, SET_LABEL_FONT);
		}
	}

	/**
	 * The constructor is private so that the class cannot be instantiated. All members are static.
	 */
	private Venn6Renderer() {
		// utility class
	}
}
