/*
 * Binary dilation of an 8-bit image: run asks for a mask size, then applyMask returns a new image
 * where a pixel is white when any pixel in the square mask centred on it is white. Pixels closer
 * than half a mask to an edge are never visited and stay black.
 */
package binary;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.NewImage;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class Image_Dilate implements PlugInFilter{
	@Override
	public int setup(String arg, ImagePlus imp) {
		return PlugInFilter.DOES_8G;
	
	}

	@Override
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
	 * Do Dilation.
	 */
	public static ImagePlus applyMask(ImageProcessor ip, int masksize){
		
		//Help variables
		int width = ip.getWidth(); int height = ip.getHeight();
		// For example, masksize 5 gives 2, a 5x5 window, and an even size of 4 also gives 2.
		int masksize_2 = masksize/2;
		
		ImagePlus result = NewImage.createByteImage("Dilate",width,height,1,NewImage.FILL_BLACK);
		ImageProcessor resIP = result.getProcessor();
		byte[] inPixels = (byte[]) ip.getPixels();
		byte[] outPixels = (byte[]) resIP.getPixels();
		
		int pos,localPos,sum;
		for(int y=masksize_2; y < height-masksize_2; y++)
			for(int x=masksize_2; x < width-masksize_2; x++)
			{
				pos = y*width + x; sum = 0;
				
				for(int dy = -masksize_2;dy <= masksize_2; dy++)
					for(int dx = -masksize_2; dx <= masksize_2; dx++)
					{
						localPos = (y+dy)*width + (x+dx);
						// (byte) 255 is -1, so a white byte (read as -1) adds 1 and a black one
						// adds 0, and sum counts the white pixels in the window.
						sum += inPixels[localPos]/(byte) 255;
					}
				if( sum > 0)
					outPixels[pos] = (byte) 255;
				else
					outPixels[pos] = (byte) 0;
			}
		
		return result;
	}
	
}
