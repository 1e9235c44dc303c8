package segment;

import static org.junit.Assert.assertEquals;
import static testing.Images.fill;

import datatypes.Region;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

import testing.PlugIns;

public class LabelComponentsTest {

	/** Two white blocks and a diagonal pair that is one 8-connected component */
	static ByteProcessor threeComponents() {
		ByteProcessor ip = fill(fill(new ByteProcessor(12, 8), 255, 1, 1, 3, 3), 255, 7, 1, 4, 2);
		ip.putPixel(2, 6, 255);
		ip.putPixel(3, 5, 255);
		return ip;
	}

	/** Number of colours the Label Image shows beside its background */
	static int colours(String className, ImageProcessor ip) {
		ImagePlus result = PlugIns.run(new ImagePlus("bin", ip), className, "");
		assertEquals("Label Image", result.getTitle());
		Set<Integer> colours = new HashSet<Integer>();
		for (int p : (int[]) result.getProcessor().getPixels())
			colours.add(p);
		return colours.size() - 1;
	}

	@Test
	public void recursivPlugInColoursEachComponent() {
		assertEquals(3, colours("segment.Label_Components_Recursiv", threeComponents()));
		// one region of 510x510 pixels, whose fill goes far deeper than a default thread stack
		assertEquals(1, colours("segment.Label_Components_Recursiv", fill(new ByteProcessor(512, 512), 255, 1, 1, 510, 510)));
	}

	@Test
	public void sequentialPlugInColoursEachComponent() {
		assertEquals(3, colours("segment.Label_Components_Sequential", threeComponents()));
	}

	static Set<Set<Point>> pointSets(Vector<Region> regions) {
		Set<Set<Point>> sets = new HashSet<Set<Point>>();
		for (Region r : regions)
			sets.add(new HashSet<Point>(r.getPoints()));
		return sets;
	}

	@Test
	public void twoPassMergesLabelsAsRecursiveDoes() {
		// A U shape: its two arms get different labels first and meet only at the bottom
		ImageProcessor u = fill(fill(fill(new ByteProcessor(5, 4), 255, 0, 0, 1, 4), 255, 4, 0, 1, 4), 255, 0, 3, 5, 1);
		Vector<Region> regions = Label_Components_Sequential.regionSegmentation(u);
		assertEquals(1, regions.size());
		assertEquals(11, regions.get(0).getArea());

		ImageProcessor noise = new ByteProcessor(40, 40);
		Random random = new Random(7);
		for (int i = 0; i < 40 * 40; i++)
			noise.set(i, random.nextInt(100) < 45 ? 255 : 0);
		assertEquals(pointSets(Label_Components_Recursiv.regionSegmentation(noise)),
				pointSets(Label_Components_Sequential.regionSegmentation(noise)));
	}
}
