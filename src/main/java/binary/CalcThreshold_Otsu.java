package binary;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class CalcThreshold_Otsu implements PlugInFilter{

	@Override
	/**
	 * Accept 8-bit and 16-bit grayscale images.
	 */
	public int setup(String arg, ImagePlus imp) {
		return PlugInFilter.DOES_8G | PlugInFilter.DOES_16;
		
	}

	@Override
	/**
	 * Calculate and show the Otsu threshold
	 */
	public void run(ImageProcessor ip) {
		int threshold = calcThreshold(ip);
		IJ.showMessage("Calculated Threshold: " + threshold);
	}

	/**
	 * Returns the Otsu threshold t: pixels at or below t form the first class. Pixels are read as
	 * unsigned 16-bit values; 8-bit images are converted to 16-bit first, without scaling.
	 */
	public static int calcThreshold(ImageProcessor ip){
		//Help variables
		int width = ip.getWidth();
		int height = ip.getHeight();
		//Image data
		short[] inPixels = (short[]) ip.convertToShort(false).getPixels();
		//Iteration variables
		int pos = 0, thresh = -1, maxEntry = 0;
		
		//Get maximum
		for(int y=0; y < height; y++)
			for(int x=0; x < width; x++)
			{
				pos = y*width + x;
				if( (inPixels[pos] & 0xffff) > maxEntry)
					maxEntry = (inPixels[pos] & 0xffff);
			}
		// One extra bin so the largest value has its own slot, e.g. a maximum of 255 gives 256
		// bins.
		maxEntry++;
		int [] histo = new int[maxEntry]; //Histogram
		//Build histogram
		for(int y=0; y < height; y++)
			for(int x=0; x < width; x++)
			{
				pos = y*width + x;
				histo[(inPixels[pos] & 0xffff)]++;
			}
		
		//Get normalized histogram
		float sum = 0;
		float[] nHisto = new float[maxEntry]; //Normalized Histogram
		for(int i=0; i < maxEntry; i++) sum += histo[i];
		for (int i=0; i < maxEntry; i++) nHisto[i] = histo[i]/sum;
		
		
		//Calculate total mean
		float mean = 0;
		for (int i=0; i < maxEntry; i++) mean += i * nHisto[i];
		
		//Calculate between class variance for all thresholds
		
		float omega_1;
		float omega_2;
		float mu_1;
		float mu_2;
		float j_max=-1;
		// Tries every t and keeps the one with the largest between-class variance. The strict >
		// keeps the lowest t on ties.
		for( int t = 0; t < maxEntry; t++ ){
			// calculate class probabilities
			omega_1 = 0;
		    for (int i = 0; i <= t ; i++)
		    	omega_1 = omega_1 + nHisto[i];
		    omega_2 = 0;
		    for (int i = t+1; i < maxEntry ; i++)
		    	omega_2 = omega_2 + nHisto[i];
		    
			// calculate class means
			mu_1 =0;
		    // If the lower class is empty, omega_1 is 0 and 0/0 gives NaN, so the comparison below
		    // is false and that t is never chosen.
		    for (int i = 0; i <= t; i++)
		    	mu_1 = mu_1 + (i * nHisto[i]) / omega_1;
		    mu_2 = 0;
		    for (int i = t+1; i < maxEntry ; i++)
		    	mu_2 = mu_2 + (i * nHisto[i]) / omega_2;
		    // calculate between class variance
		    if( (omega_1 * (mu_1 - mean) * (mu_1 - mean) + omega_2 * (mu_2 - mean) * (mu_2 - mean)) > j_max  ){
		    	j_max = (omega_1 * (mu_1 - mean) * (mu_1 - mean) + omega_2 * (mu_2 - mean) * (mu_2 - mean));
		    	thresh = t;
		    }
		}
		
		
		
		return thresh;
	}


}
