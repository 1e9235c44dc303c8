/*
 * Local thresholding of a 16-bit image: run reads k, window size and R from a dialog and calls
 * applyLocalThresholds without a mask, which returns a new 8-bit binary image. For each pixel it
 * takes the mean and variance of a large window. A small fixed window then decides whether the
 * pixel differs enough from its neighbourhood. Only such pixels are compared with a Niblack
 * threshold, and all others become black.
 */
package binary;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.gui.NewImage;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class Threshold_Image_Niblack implements PlugInFilter{
	
	@Override
	/**
	 * Accept 16-bit grayscale images.
	 */
	public int setup(String arg, ImagePlus imp) {
		return PlugInFilter.DOES_16;
	
	}

	@Override
	/**
	 * Apply thresholding
	 */
	public void run(ImageProcessor ip) {
		double k=0.01; double R =-1; int wSize = 51;
		
		GenericDialog paramInput = new GenericDialog("Niblack-Parameters");
		paramInput.addNumericField("k= ", k, 5);
		paramInput.addNumericField("window size=", wSize, 5);
		paramInput.addNumericField("R (-1 disables enhanced Niblack) = ", R, 5);
		paramInput.showDialog();
		if(paramInput.wasCanceled())
			return;
		k = paramInput.getNextNumber();
		wSize = (int) paramInput.getNextNumber();
		R = paramInput.getNextNumber();
		ImagePlus resultImage = applyLocalThresholds(ip,wSize,k,R,null);
		resultImage.show();
	}
	
	
	/**
	 * A non-null mask is indexed like the image, so it needs the same size; pixels where it is
	 * zero are set black and skipped.
	 */
	public static ImagePlus applyLocalThresholds(ImageProcessor ip, int w, double k, double R, ImageProcessor mask){
		
		short[] imgPixels = (short[]) ip.getPixels();
		int width = ip.getWidth();
		int height = ip.getHeight();
		double progress = 0.;
		
		ImagePlus binImg = NewImage.createByteImage("Niblack Image", width,height, 1, NewImage.FILL_BLACK);
		ImageProcessor binIP = binImg.getProcessor();
		byte[] binPixels = (byte[]) binIP.getPixels();
		byte[] maskPixels = new byte[0];
		if(mask != null){
			maskPixels = (byte[]) mask.getPixels();
		}
		int wSize_2 = w/2; //Get half maskSize
		int posLocal = 0, posGlobal = 0;
		IJ.showProgress(0.);
		for(int y=0; y < height; y++)
		{
			if(y%100 == 0) IJ.showProgress(progress+=0.1); //Show progress
			for(int x=0; x < width; x++)
			{
				posGlobal = y*width + x; 
				//If pixel should not be processed continue
				if(mask != null && (maskPixels[posGlobal]&0xff) <= 0){
					 binPixels[posGlobal] = (byte) 0;
					 continue;
				}
				
				// Bounds are clamped to 1 and width-1, and the loops below stop before maxX and
				// maxY, so w 51 at x 10 covers columns 1 to 34.
				int minX = (x - wSize_2 < 1) ? 1 : x - wSize_2;
				int maxX = (x + wSize_2 > width - 1) ? width - 1 : x + wSize_2;
				int minY = (y - wSize_2 < 1) ? 1 : y - wSize_2;
				int maxY = (y + wSize_2 > height - 1) ? height - 1 : y + wSize_2;
				
				
				//Calculate mean
				double mean = 0;
				double var = 0;
				int counter = 0;
				for(int yy = minY; yy < maxY; yy++)
					for(int xx = minX; xx < maxX; xx++){
						posLocal = yy*width + xx;
						mean += imgPixels[posLocal]&0xffff;
						counter++;
					}
				mean /= counter;
				
				//Calculate variance
				for(int yy = minY; yy < maxY; yy++)
					for(int xx = minX; xx < maxX; xx++){
						posLocal = yy*width + xx;
						var += ((imgPixels[posLocal]&0xffff) - mean)*((imgPixels[posLocal]&0xffff) - mean);
						
					}
				var /= counter;
				
				
				//If niblack has to calculate threshold check if pixel is at edge of image
				int maskSize_2 = 7;
				minX = (x - maskSize_2 < 1) ? 1 : x - maskSize_2;
				maxX = (x + maskSize_2 > width - 1) ? width - 1 : x + maskSize_2;
				minY = (y - maskSize_2 < 1) ? 1 : y - maskSize_2;
				maxY = (y + maskSize_2 > height - 1) ? height - 1 : y + maskSize_2;
				
				
				//Calculate mean
				double meanLocal = 0;
				
				counter = 0;
				for(int xx = minX; xx < maxX; xx++)
					for(int yy = minY; yy < maxY; yy++){
						posLocal = yy*width + xx;
						meanLocal += imgPixels[posLocal]&0xffff;
						counter++;
					}
				meanLocal /= counter;
				
				//Check if pixel is at edge of image
				if(Math.abs((imgPixels[posGlobal]&0xffff) - meanLocal) > 350){
					//Calculate threshold
					int t = -1;
					// With R, t = mean + k*mean*(1 - sd/R): mean 1000, sd 200, k 0.01 and R 400
					// give 1005. Without R, the same values give 1000 + 0.01*200 = 1002.
					if(R != -1)
						t = (int) (mean + k*mean*(1-(Math.sqrt(var)/R)));
					else
						t = (int) (mean+k*Math.sqrt(var));
					
					// Values at or above t become white.
					if((imgPixels[posGlobal]&0xffff) < t) binPixels[posGlobal] = (byte) 0;
					else binPixels[posGlobal] = (byte) 255;
				}else binPixels[posGlobal] = (byte) 0;
			}
		}
		
		return binImg;
	}
	
}
