/*
 * Checks that the dilate and erode plug-ins and their applyMask methods grow or shrink a white
 * square on a black 15x15 image by the amount the mask size implies, measuring the result as the
 * side of the square recovered from its white-pixel count.
 */
package binary;

import static org.junit.Assert.assertEquals;
import static testing.Images.fill;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import org.junit.Test;

import testing.PlugIns;

public class MorphologyTest {

	/** 15x15 black with a white size x size square centred at (7,7) */
	static ByteProcessor square(int size) {
		// For size 5 the square covers 5..9 on both axes; for an even size such as 4 it covers
		// 5..8, one pixel off centre.
		return fill(new ByteProcessor(15, 15), 255, 7 - size / 2, 7 - size / 2, size, size);
	}

	/** Side of the white square in ip, from the white pixels it counts */
	static int side(ImageProcessor ip) {
		// Only a square has an exact root here; an image with no white pixels gives 0.
		return (int) Math.sqrt(ip.getStats().histogram[255]);
	}

	@Test
	public void dilatePlugInGrowsWhite() {
		ImagePlus result = PlugIns.run(new ImagePlus("dot", square(1)), "binary.Image_Dilate", "enter=3");
		assertEquals("Dilate", result.getTitle());
		assertEquals(3, side(result.getProcessor()));
	}

	@Test
	public void erodePlugInShrinksWhite() {
		ImagePlus result = PlugIns.run(new ImagePlus("square", square(5)), "binary.Image_Erode", "enter=3");
		assertEquals("Erode", result.getTitle());
		assertEquals(3, side(result.getProcessor()));
	}

	@Test
	public void maskOfFiveReachesTwoPixels() {
		// A mask of 5 reaches two pixels out, so a 1-pixel dot grows to a 5x5 square, 5x5 erodes
		// to 1x1, and 4x4 erodes away entirely.
		assertEquals(5, side(Image_Dilate.applyMask(square(1), 5).getProcessor()));
		assertEquals(1, side(Image_Erode.applyMask(square(5), 5).getProcessor()));
		assertEquals(0, side(Image_Erode.applyMask(square(4), 5).getProcessor()));
	}
}
