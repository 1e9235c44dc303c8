package testing;

import ij.process.ImageProcessor;

public class Images {

	/** Sets the w x h rectangle at (x,y) of ip to value and returns ip */
	public static <P extends ImageProcessor> P fill(P ip, int value, int x, int y, int w, int h) {
		ip.setValue(value);
		ip.setRoi(x, y, w, h);
		ip.fill();
		ip.resetRoi();
		return ip;
	}
}
