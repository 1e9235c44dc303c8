/*
 * Checks that a Region's area and centre of mass follow the pixels added to it.
 */
package datatypes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RegionTest {

	@Test
	public void areaAndCenterOfMassFollowAddedPixels() {
		Region r = new Region();
		r.addPixel(0, 0);
		r.addPixel(2, 0);
		r.addPixel(1, 3);
		assertEquals(3, r.getArea());
		// The centre is the mean: x = (0+2+1)/3 = 1 and y = (0+0+3)/3 = 1.
		assertEquals(1.0f, r.getCenterOfMass_X(), 0.0f);
		assertEquals(1.0f, r.getCenterOfMass_Y(), 0.0f);
	}
}
