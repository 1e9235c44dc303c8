package binary;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.NewImage;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class Threshold_Image implements PlugInFilter{
	
	@Override
	public int setup(String arg, ImagePlus imp) {
		return PlugInFilter.DOES_8G | PlugInFilter.DOES_16;
		
	}

	@Override
	public void run(ImageProcessor ip) {
		double imgMax = ip.getMax();
		int thresh = -1;
		// Asks again until the threshold lies between 0 and the processor's maximum, or Cancel ends it.
		while( (thresh < 0) ||  (thresh > imgMax )  ){
			thresh = (int) IJ.getNumber(
					"Enter threshold: ", 1);
			if(thresh == Integer.MIN_VALUE) // IJ.getNumber returns Integer.MIN_VALUE on Cancel
				return;
			if (thresh < 0) 
				IJ.error("Please enter a positive number!");
			if(thresh > imgMax)
				IJ.error("Threshold is larger than maximum pixel value in image!");
			
		}
		
		ImagePlus resultImage = applyThreshold(ip, thresh);
		resultImage.show();
	}
	
	/**
	 * Pixels are read as unsigned 16-bit; 8-bit images are converted first, without scaling. Only
	 * values strictly above thresh become 255, e.g. with thresh 100, a value of 100 gives 0 and 101
	 * gives 255.
	 */
	public static ImagePlus applyThreshold(ImageProcessor gray16_IP, int thresh){
		
		short[] inPixels = (short[]) gray16_IP.convertToShort(false).getPixels();
		int width = gray16_IP.getWidth();
		int height = gray16_IP.getHeight();
		
		ImagePlus binImg = NewImage.createByteImage("Thresholded Image", width, height, 1, NewImage.FILL_BLACK);
		ImageProcessor binIP = binImg.getProcessor();
		byte[] outPixels = (byte[]) binIP.getPixels();
		int pos = 0;
		
		for(int y=0; y < height; y++)
			for(int x=0; x < width; x++)
			{
				pos = y*width + x;
				if((inPixels[pos] & 0xffff) > thresh) outPixels[pos] = (byte) 255;
				else outPixels[pos] = (byte) 0;
			}
		
		
		return binImg;
	}
	
}
