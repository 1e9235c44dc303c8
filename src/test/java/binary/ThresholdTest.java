/*
 * Checks the Otsu, fixed and Niblack thresholding plug-ins and their static methods on small
 * 16-bit and 8-bit images built from one row or a filled background. The plug-in tests drive each
 * plug-in through macro options and inspect the shown image or printed output, while the others
 * call the methods directly.
 */
package binary;

import static org.junit.Assert.assertEquals;
import static testing.Images.fill;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import testing.PlugIns;

public class ThresholdTest {

	/** ip with the given values in its first row */
	static ImageProcessor row(ImageProcessor ip, int... values) {
		for (int x = 0; x < values.length; x++)
			ip.putPixel(x, 0, values[x]);
		return ip;
	}

	@Test
	public void otsuPlugInReportsThreshold() {
		// The Otsu plug-in reports its threshold on standard output, so the stream is swapped for
		// a buffer and restored in finally even if the run throws.
		PrintStream out = System.out;
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		System.setOut(new PrintStream(shown));
		try {
			PlugIns.run(new ImagePlus("two modes", row(new ShortProcessor(4, 1), 10, 20, 200, 210)),
					"binary.CalcThreshold_Otsu", "");
		} finally {
			System.setOut(out);
		}
		assertEquals("Calculated Threshold: 20", shown.toString().trim());
	}

	@Test
	public void otsuPicksGapBetweenTwoModes() {
		// For the modes {10,20} and {200,210}, the expected threshold is 20, the top value of the
		// lower mode; both pixel types must agree.
		assertEquals(20, CalcThreshold_Otsu.calcThreshold(row(new ShortProcessor(6, 1), 10, 20, 10, 200, 210, 210)));
		assertEquals(20, CalcThreshold_Otsu.calcThreshold(row(new ByteProcessor(6, 1), 10, 20, 10, 200, 210, 210)));
	}

	@Test
	public void thresholdImagePlugInMakesBinaryImage() {
		ImagePlus result = PlugIns.run(new ImagePlus("gray", row(new ShortProcessor(3, 1), 5, 150, 151)),
				"binary.Threshold_Image", "enter=150");
		assertEquals("Thresholded Image", result.getTitle());
		// 151 lies above the threshold of 150 and becomes white, while 150 itself stays black.
		assertEquals(255, result.getProcessor().getPixel(2, 0));
		assertEquals(0, result.getProcessor().getPixel(1, 0));
	}

	@Test
	public void thresholdSetsOnlyValuesStrictlyAbove() {
		// 40000 checks that 16-bit values above the 8-bit range still map to 255 rather than
		// wrapping.
		ImageProcessor bin = Threshold_Image.applyThreshold(row(new ShortProcessor(3, 1), 100, 101, 40000), 100).getProcessor();
		assertEquals("0 255 255", bin.getPixel(0, 0) + " " + bin.getPixel(1, 0) + " " + bin.getPixel(2, 0));
		bin = Threshold_Image.applyThreshold(row(new ByteProcessor(3, 1), 100, 101, 200), 100).getProcessor();
		assertEquals("0 255 255", bin.getPixel(0, 0) + " " + bin.getPixel(1, 0) + " " + bin.getPixel(2, 0));
	}

	/** 30x30 at 1000 with a bright 2x2 spot at 3000 at (14,14) */
	static ImageProcessor spot() {
		return fill(fill(new ShortProcessor(30, 30), 1000, 0, 0, 30, 30), 3000, 14, 14, 2, 2);
	}

	@Test
	public void niblackPlugInSetsBrightSpot() {
		ImagePlus result = PlugIns.run(new ImagePlus("spot", spot()), "binary.Threshold_Image_Niblack",
				"k=0.01 window=21 r=-1");
		assertEquals("Niblack Image", result.getTitle());
		assertEquals(255, result.getProcessor().getPixel(14, 14));
		assertEquals(0, result.getProcessor().getPixel(5, 5));
	}

	@Test
	public void niblackLeavesPixelsOutsideMaskAtZero() {
		ImageProcessor mask = new ByteProcessor(30, 30);
		mask.putPixel(14, 14, 255);
		// Both (14,14) and (15,15) lie in the bright spot, but only (14,14) is inside the mask, so
		// (15,15) is expected to stay 0.
		ImageProcessor bin = Threshold_Image_Niblack.applyLocalThresholds(spot(), 21, 0.01, -1, mask).getProcessor();
		assertEquals(255, bin.getPixel(14, 14));
		assertEquals(0, bin.getPixel(15, 15));
	}
}
