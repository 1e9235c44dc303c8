package granules;

import binary.CalcThreshold_Otsu;
import binary.Image_Dilate;
import binary.Image_Erode;
import binary.Threshold_Image;
import binary.Threshold_Image_Niblack;

import datatypes.Region;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.NewImage;
import ij.plugin.filter.PlugInFilter;
import ij.process.Blitter;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.util.Vector;

import segment.Label_Components_Recursiv;

/**
 * Plugin for the detection of granules
 *
 */

public class Granule_Detector implements PlugInFilter{

	static int maxDiffToMean = 150;
	
	static double progress = 0.0;
	
	//Input image
	private ImagePlus imp;
	private int height, width;
	
	
	int maxLabel;
	private boolean checked[][];

	private float[] meanVals;
	
	private ImagePlus channelImg;
	private ImageProcessor channelIP;
	private short channelPixels [];
	
	private ImagePlus kernelImg;
	private ImageProcessor kernelIP;
	private short kernelPixels[];
	
	private ImagePlus granuleMask;
	private ImageProcessor granuleMaskIP;
	private byte granuleMaskPixels[];
	
	private ImagePlus kernelMask;
	private ImageProcessor kernelMaskIP;
	private byte kernelMaskPixels[];
	

	/**
	 * Initial method to show the plugin in ImageJ
	 * @param arg: No args needed
	 * @param imp: the input image stack
	 * @return DOES_16 (flag telling ImageJ that only 16-bit images are supported)
	 */
	@Override
	public int setup(String arg, ImagePlus imp) {
		// Kept because run() receives a single processor, while both channels are read from the
		// whole stack.
		this.imp = imp;
		return PlugInFilter.DOES_16;
	}

	
	/**
	 * Method containing the algorithm
	 */
	@Override
	public void run(ImageProcessor ip) {
		
		//get dimensions of image
		this.width = ip.getWidth();
		this.height = ip.getHeight();
		
		//get number of slices/channels
		ImageStack st = this.imp.getStack();
		int stackSize = st.getSize();
		
		//Get which channel shall be used
		int channelToProcess = -1;
		// Repeats until a 1-based channel within 1..stackSize is entered. IJ.getNumber returns
		// Integer.MIN_VALUE on cancel, which ends the plugin instead of looping again.
		while(channelToProcess <= 0 || channelToProcess > stackSize) {
			channelToProcess = (int)IJ.getNumber("In welchem Kanal sollen Granules detektiert werden?", 1);
			if(channelToProcess == Integer.MIN_VALUE) {
				IJ.error("Cancel-Button gedrückt - beende Plugin!");
				return;
			}
			if(channelToProcess<=0) {
				IJ.error("Bitte geben Sie eine positive Zahl groesser als 1 fuer den Kanal ein!");
			}
			if(channelToProcess > stackSize) {
				IJ.error("Das Bild enthaelt nur "+stackSize+" Kanaele, bitte geben Sie einen gueltigen Wert ein!");
			}
		}
		
		//get the user specified number of the channel with the Kernel signal and check validity of the input
		int kernelChannel = -1;
		while(kernelChannel <= 0 || kernelChannel > stackSize) {
			kernelChannel = (int)IJ.getNumber("In welchem Kanal sind die Kerne gefärbt?", 3);
			if(kernelChannel == Integer.MIN_VALUE) {
				IJ.error("Cancel-Button gedrückt - beende Plugin!");
				return;
			}
			if(kernelChannel<=0) {
				IJ.error("Bitte geben Sie eine positive Zahl groesser als 1 fuer den Kanal ein!");
			}
			if(kernelChannel > stackSize) {
				IJ.error("Das Bild enthaelt nur "+stackSize+" Kanaele, bitte geben Sie einen gueltigen Wert ein!");
			}
		}
		
		//Extract the selected channel to a separate image
		this.channelIP = st.getProcessor(channelToProcess);
		this.channelImg = new ImagePlus("", channelIP);
		this.channelImg.show("Ausgewählter Kanal");
		// The short[] casts hold because setup accepts only 16-bit images.
		this.channelPixels = (short[])this.channelIP.getPixels();
		
		//Extract the selected kernel channel to a separate image
		this.kernelIP = st.getProcessor(kernelChannel);
		this.kernelImg = new ImagePlus("", kernelIP);
		this.kernelPixels = (short[])this.kernelIP.getPixels();
		
		//Run the granule detection on the Granule channel
		this.granuleMask = detectGranules();
		this.granuleMaskIP = this.granuleMask.getProcessor();
		// The byte[] cast holds because detectGranules builds its mask with createByteImage.
		this.granuleMaskPixels = (byte[])this.granuleMaskIP.getPixels();
		
		
		//Apply global threshold to the Kernel channel
		int threshKernel = CalcThreshold_Otsu.calcThreshold(kernelIP);
		this.kernelMask = Threshold_Image.applyThreshold(kernelIP, threshKernel);
		
		
		//Get Image Processor to work on Mask
		this.kernelMaskIP = this.kernelMask.getProcessor();
		// Inverting turns set kernel pixels (255) into 0, so the AND below clears granule pixels
		// lying on kernel signal and keeps the rest.
		this.kernelMaskIP.invert();
		this.kernelMaskPixels = (byte[])this.kernelMaskIP.getPixels();
		
		
		//Exclude all granules overlapping with the kernel signal channel
		this.granuleMaskIP.copyBits(this.kernelMaskIP, 0, 0, Blitter.AND);
		
		//Get the detected and "cleaned" granules
		System.out.println("Detecting connected components...");
		// granuleMaskIP was ANDed in place above, so labelling sees only granules outside the
		// kernel signal.
		Vector<Region> granuleRegions = Label_Components_Recursiv.regionSegmentation(granuleMaskIP);
	
		//Remove too small detected regions as they are most likely noise that wasn't removed
		Vector<Region> validRegions = new Vector<Region>();
		for(int i=0; i<granuleRegions.size(); i++) {
			// The test is strictly greater than 5, so regions of 1 to 5 pixels are dropped.
			if(granuleRegions.elementAt(i).getArea()>5) {
				validRegions.add(granuleRegions.elementAt(i));
			}
		}
		
		//Create result image
		ImagePlus finalResult = NewImage.createRGBImage("Final Result", width, height, 1, NewImage.FILL_BLACK);
		ImageProcessor finalIP = finalResult.getProcessor();
		int finalPixels [] = (int[])finalIP.getPixels();
		
		ImagePlus finalResultBin = NewImage.createByteImage("Final Result Mask", width, height, 1, NewImage.FILL_BLACK);
		ImageProcessor finalBinIP = finalResultBin.getProcessor();
		byte finalBinPixels [] = (byte[])finalBinIP.getPixels();
		
		int pos=0;
		
		//Initiate final image with grayscale image of channel to process
		for(int y=0; y<height; y++){
			for(int x=0; x<width; x++){
				pos = y*width+x;
				// The mask reads the short as unsigned; the value is then scaled by 1/16 and
				// copied into R, G and B. For example, 1600 gives gray 100, packed as 0x646464.
				int gray = (channelPixels[pos]&0xffff)/16;
				finalPixels[pos] = (gray<<16) + (gray<<8) + gray;
				// The binary result starts at 255 everywhere; granule pixels are set to 0 below.
				finalBinPixels[pos] = (byte)255;
			}
		}
		
		//Add detected regions in red
		for(int i=0; i<validRegions.size(); i++) {
			Region r = validRegions.elementAt(i);
			Vector<Point> points = r.getPoints();
			for(int j=0; j<points.size(); j++) {
				Point p = points.elementAt(j);
				// Overwrites the gray value, so detected pixels show pure red.
				finalIP.putPixel(p.x, p.y, 0x00FF0000);
				finalBinIP.putPixel(p.x, p.y, 0);
			}
		}
		
		//Show result images
		finalResult.show();
		finalResultBin.show();
		

	}
	
	/**
	 * Core method to perform the detection of granules as first step
	 * @return the mask image of the detected granules
	 */
	private ImagePlus detectGranules() {
	
		
		//Parameters for the detection algorithm
		int thresh;
		double k = 0.01;
		int windowSize = 21;
		
		//Get a global threshold for the image using Otsu's method
		thresh = CalcThreshold_Otsu.calcThreshold(this.channelIP);
		ImagePlus noGranules = Threshold_Image.applyThreshold(this.channelIP, thresh);
		ImageProcessor noGranulesIP = noGranules.getProcessor();
		
		//Get local thresholds using Niblack's method to detect structures within the whole cells
		ImagePlus granules = Threshold_Image_Niblack.applyLocalThresholds(this.channelIP, windowSize, k, -1, noGranulesIP);
		ImageProcessor granuleIP = granules.getProcessor();
		
		//Post processing: combine both results
		ImagePlus granuleMask = NewImage.createByteImage("Granule Mask", this.width, this.height, 1, NewImage.FILL_BLACK);
		ImageProcessor maskIP = granuleMask.getProcessor();
		
		// Start from the global threshold result.
		maskIP.copyBits(noGranulesIP, 0, 0, Blitter.COPY);
		// After the AND, a pixel stays set only if both the global and the local threshold set it.
		maskIP.copyBits(granuleIP, 0, 0, Blitter.AND);
		
		//Smooth mask to remove noise structures and ensure a consistent area of the (hopefully correctly) detected regions 
		ImagePlus tempResult = Image_Dilate.applyMask(maskIP, 3);
		// Copied back so that the erosion below works on the dilated mask, not the raw one.
		maskIP.copyBits(tempResult.getProcessor(), 0, 0, Blitter.COPY);
		
		tempResult = Image_Erode.applyMask(maskIP, 3);
		maskIP.copyBits(tempResult.getProcessor(), 0, 0, Blitter.COPY);

		// maskIP belongs to this image, so the last copy into it is what the caller receives.
		return granuleMask;
	}
	
	/**
	 * Method to perform a region growing starting from the detected regions
	 * on gray value criterias
	 * @param granuleRegions
	 * @param regionMeans - mean intensity of every region
	 */
	private void expandRegions(Vector<Region> granuleRegions, float regionMeans[]) {
		
		//Create a binary image to determine which pixels were already checked
		ImagePlus checkImg = NewImage.createByteImage("Check Image", width, height, 1, NewImage.FILL_BLACK);
		ImageProcessor checkIP = checkImg.getProcessor();
		
		//Copy all pixel of the detected regions to the image
		for(int r=0; r<granuleRegions.size(); r++) {
			Vector<Point> regPoints = granuleRegions.get(r).getPoints();
			for(int p=0; p<regPoints.size(); p++) {
				Point pix = regPoints.get(p);
				checkIP.putPixel(pix.x, pix.y, 255);
			}
		}
		
		//Iterate over all regions and grow them if the mean is bigger than a defined threshold
		for(int r=0; r<granuleRegions.size(); r++) {
				
				System.out.println(r + "  - Größe vorher: "+ granuleRegions.get(r).getArea());
				System.out.println(r + "  - Mittel: "+ regionMeans[r]);
			if(regionMeans[r] > 3000) {
				Vector<Point> regPoints = granuleRegions.get(r).getPoints();
				for(int p=0; p<regPoints.size(); p++) {
					
					Point pix = regPoints.get(p);
					checkNeighbors(pix.x, pix.y, regionMeans[r], granuleRegions.get(r), checkIP);
				}
				System.out.println(r + "  - Größe nachher: "+ granuleRegions.get(r).getArea());
			}
		}
		System.out.println("Done!");
	}
	
	/**
	 * Checks whether the difference between the mean of the actual region and the adjacent pixel 
	 * lies within a threshold. If it lies within the neighbours of the pixel are checked too.
	 * @param x, y - coordinates of actual pixel
	 * @param mean - mean intensity of the actual region
	 * @param reg - actual region to grow
	 * @param checkIP - Image Processor of 'check'-Image
	 */
	private void checkNeighbors(int x, int y, float mean, Region reg, ImageProcessor checkIP) {
		checkIP.putPixel(x, y, 255);
		for(int dy=-1; dy<=1; dy++) {
			for(int dx=-1; dx<=1; dx++) {
				if(x+dx >= 0 && x+dx < width && y+dy >= 0 && y+dy < height) {
					if(checkIP.getPixel(dx+x, dy+y)==0) {
						System.out.println("Checking..."+(x+dx)+" , "+(y+dy)+" , "+channelIP.getPixel(x+dx, y+dy));
						if(checkIP.getPixel(dx+x, dy+y)==0 && Math.abs(channelIP.getPixel(x+dx, y+dy)-mean) < maxDiffToMean) {
							System.out.println("Adding pixel...");
							checkIP.putPixel(x+dx, y+dy, 255);
							reg.addPixel(x+dx, y+dy);
							checkNeighbors(x+dx, y+dy, mean, reg, checkIP);
						} else {
							checkIP.putPixel(x+dx, y+dy, 255);
						}
						
					}
				}
			}
		}
		
	}
	
	
	/**
	 * Method to calculate the mean grey value of every region
	 * @param regions detected regions
	 * @param inputIP input Image Processor, where to get the grey values of every pixel
	 * @return array of the region means with the same dimension as the number of detected regions
	 */
	private float[] calcRegionMeans(Vector<Region> regions, ImageProcessor inputIP) {
		
		float means[] = new float[regions.size()];
		
		for(int r=0; r < regions.size(); r++) {
			
			float mean=0;
			int counter=0;
			Vector<Point> pixels = regions.get(r).getPoints();
			for(int p=0; p<pixels.size(); p++) {
				Point pix = pixels.get(p);
				mean += inputIP.getPixel(pix.x,pix.y);
				counter++;
			}
			
			means[r] = mean/counter;
			
		}
		
		return means;
	}

}
