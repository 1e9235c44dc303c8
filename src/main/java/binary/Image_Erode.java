/*
 * Binary erosion of an 8-bit image: run asks for the size again until it gets a non-negative
 * number or Cancel. applyMask then builds a new image where a pixel stays white only if every
 * pixel in the square mask around it is white. Pixels within half a mask of the border are skipped
 * and stay black.
 */
package binary;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.NewImage;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class Image_Erode implements PlugInFilter{
	@Override
	
	/**
	 * Accept 8-bit grayscale images
	 */
	public int setup(String arg, ImagePlus imp) {
		return PlugInFilter.DOES_8G;
	
	}

	@Override
	/**
	 * Get masksize and apply mask
	 */
	public void run(ImageProcessor ip) {
		int masksize = -1;
		while(masksize < 0){
			masksize = (int) IJ.getNumber(
					"Enter masksize (3, 5, 7, ...): ", 3);
			if(masksize == Integer.MIN_VALUE) // IJ.getNumber returns Integer.MIN_VALUE on Cancel
				return;
			if (masksize < 0)
				IJ.error("Please enter a positive number!");
			
		}
		
		ImagePlus resultImage = applyMask(ip, masksize);
		resultImage.show();
	}
	
	/**
	 * Apply mask on image
	 */
	public static ImagePlus applyMask(ImageProcessor ip, int masksize){
		
		
		int masksize_2 = masksize/2;
		int width = ip.getWidth(); int height = ip.getHeight();
		
		ImagePlus result = NewImage.createByteImage("Erode",width,height,1,NewImage.FILL_BLACK);
		ImageProcessor resIP = result.getProcessor();
		byte[] inPixels = (byte[]) ip.getPixels();
		byte[] outPixels = (byte[]) resIP.getPixels();
		
		int pos,localPos,sum;
		for(int y = masksize_2; y < height-masksize_2; y++)
			for(int x = masksize_2; x < width-masksize_2; x++)
			{
				pos = y*width + x; sum = 0;
				
				for(int dy = -masksize_2;dy <= masksize_2; dy++)
					for(int dx = -masksize_2; dx <= masksize_2; dx++)
					{
						localPos = (y+dy)*width + (x+dx);
						// Dividing by (byte) 255, which is -1, turns a white byte (-1) into 1 and
						// a black one into 0, so sum counts the white pixels under the mask.
						sum += inPixels[localPos]/(byte) 255;
					}
				// This is the full window area: masksize 3 gives masksize_2 = 1 and needs a sum of
				// 9.
				if( sum == (2*masksize_2 +1)*(2*masksize_2 + 1) ) //Check if mask is one
					outPixels[pos] = (byte) 255;
				else
					outPixels[pos] = (byte) 0;
			}
		
		return result;
	}
	
}
