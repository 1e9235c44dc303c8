package granules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static testing.Images.fill;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import org.junit.Test;

import testing.PlugIns;

public class Granule_DetectorTest {

	/**
	 * Runs the detector on a 40x40 stack whose slice 1 holds granules at 3000 on 1000 and slice 3
	 * a kernel at 5000 on 0 (both the dialogs' defaults), and returns {Final Result, Final Result Mask}.
	 */
	static ImageProcessor[] detect(int[][] granules, int[] kernel) {
		ImageProcessor channel = fill(new ShortProcessor(40, 40), 1000, 0, 0, 40, 40);
		for (int[] g : granules)
			fill(channel, 3000, g[0], g[1], g[2], g[3]);
		ImageStack stack = new ImageStack(40, 40);
		stack.addSlice(channel);
		stack.addSlice(new ShortProcessor(40, 40));
		stack.addSlice(fill(new ShortProcessor(40, 40), 5000, kernel[0], kernel[1], kernel[2], kernel[3]));
		PlugIns.run(new ImagePlus("cells", stack), "granules.Granule_Detector", "none");
		return new ImageProcessor[] {WindowManager.getImage("Final Result").getProcessor(),
				WindowManager.getImage("Final Result Mask").getProcessor()};
	}

	@Test
	public void detectorShowsGranulesInRed() {
		ImageProcessor[] result = detect(new int[][] {{8, 8, 4, 4}}, new int[] {25, 25, 10, 10});
		assertEquals(0xff0000, result[0].getPixel(9, 9) & 0xffffff);
		assertEquals(0, result[1].getPixel(9, 9));
		// elsewhere the channel shows in gray, scaled by 1/16
		assertEquals(0x3e3e3e, result[0].getPixel(30, 5) & 0xffffff);
		assertEquals(255, result[1].getPixel(30, 5));
	}

	@Test
	public void detectorDropsSmallRegionsAndGranulesOnKernel() {
		ImageProcessor[] result = detect(new int[][] {{5, 5, 1, 6}, {10, 5, 1, 5}, {28, 28, 4, 4}},
				new int[] {25, 25, 10, 10});
		ImageProcessor mask = result[1];
		assertEquals("six pixels kept", 0, mask.getPixel(5, 7));
		assertEquals("five pixels dropped", 255, mask.getPixel(10, 7));
		assertEquals("on the kernel dropped", 255, mask.getPixel(29, 29));
	}

	@Test
	public void detectorRefusesRgbStack() {
		ImageStack stack = new ImageStack(40, 40);
		for (int i = 0; i < 3; i++)
			stack.addSlice(new ColorProcessor(40, 40));
		// ImageJ refuses the type, so the detector shows no image at all
		assertNull(PlugIns.run(new ImagePlus("rgb", stack), "granules.Granule_Detector", "none"));
	}
}
